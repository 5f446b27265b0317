/*
 * Base for SQL column type descriptors, built from a JDBC-style type constant and a raw name that
 * must pass a character check in the constructor. Equality and hashing use the type constant
 * alone. Subclasses supply formatting and the handling of length and scale, and the primary-key
 * flag is set through a chaining call.
 */
package com.pridevia.jcredo.dbschema.sqltype;

public abstract class AbsType implements SQLType {
    private int typeConst = 1111;
    protected String rawName;
    private boolean pkDisabled;

    public AbsType(int typeConst, String rawName) {
        // The check runs before any field is assigned, so a rejected name leaves no half-built
        // object; for example "DOUBLE PRECISION" passes, while "VARCHAR(10)" fails on the
        // parenthesis.
        if (!this.checkRawName(rawName)) {
            throw new IllegalArgumentException("Invalid raw name for SQLType " + this.getClass().getName());
        }
        this.typeConst = typeConst;
        this.rawName = rawName;
    }

    /**
     * Returns this so the call can be chained onto a constructor expression.
     */
    public AbsType disablePKOnDefault() {
        this.pkDisabled = true;
        return this;
    }

    public boolean isPKDisabledOnDefault() {
        return this.pkDisabled;
    }

    @Override
    public int hashCode() {
        return this.typeConst;
    }

    /**
     * Two types with the same constant are equal even when their raw names differ, which keeps
     * equals consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof AbsType) {
            return this.typeConst == ((AbsType)o).typeConst;
        }
        return false;
    }

    @Override
    public String getRawName() {
        return this.rawName;
    }

    @Override
    public int getSQLTypeConst() {
        return this.typeConst;
    }

    @Override
    public boolean hasLength() {
        return false;
    }

    @Override
    public boolean hasScale() {
        return false;
    }

    /**
     * Null or empty names fail; otherwise the loop stops at the first character that is not an
     * ASCII letter, digit, underscore or space, and that last test is the result.
     */
    private boolean checkRawName(String rawName) {
        if (rawName != null && rawName.length() > 0) {
            char symb;
            boolean valid = true;
            for (int i = 0; i < rawName.length(); ++i) {
                valid = (symb = rawName.charAt(i)) >= 'A' && symb <= 'Z' || symb >= 'a' && symb <= 'z' || symb >= '0' && symb <= '9' || symb == '_' || symb == ' ';
                if (valid) continue;
                break;
            }
            return valid;
        }
        return false;
    }

    @Override
    public abstract String getFormattedName(int len, int scale);

    @Override
    public abstract String getFormattedName(int len);

    @Override
    public abstract String getFormattedName();

    @Override
    public abstract int getScale();

    @Override
    public abstract int getLength();

    @Override
    public abstract void setScale(int scale);

    @Override
    public abstract void setLength(int len);
}
