/*
 * Type with no length or scale, whose formatted name is just the raw name. getLength and getScale
 * report 0, so formatting calls that pass those zeros succeed. Non-zero values and both setters
 * throw UnsupportedOperationException.
 */
package com.pridevia.jcredo.dbschema.sqltype;

public class LiteralType
extends AbsType {
    public LiteralType(int typeConst, String rawName) {
        super(typeConst, rawName);
    }

    @Override
    public String getFormattedName() {
        return this.rawName;
    }

    @Override
    public String getFormattedName(int len) {
        // A length of 0, which is what getLength returns, is treated as no length, so callers can
        // format any SQLType uniformly by passing its own length.
        if (len == 0) {
            return this.getFormattedName();
        }
        throw new UnsupportedOperationException(new StringBuilder("Method getFormattedName(int len) is not supported in class ").append(this.getClass().getName()).toString());
    }

    @Override
    public String getFormattedName(int len, int scale) {
        // Both values must be 0; getFormattedName(0, 2) still throws.
        if (len == 0 && scale == 0) {
            return this.getFormattedName();
        }
        throw new UnsupportedOperationException(new StringBuilder("Method getFormattedName(int len, int scale) is not supported in class ").append(this.getClass().getName()).toString());
    }

    @Override
    public void setLength(int len) {
        throw new UnsupportedOperationException(new StringBuilder("Method setLength(int len) is not supported in class ").append(this.getClass().getName()).toString());
    }

    @Override
    public void setScale(int scale) {
        throw new UnsupportedOperationException(new StringBuilder("Method setScale(int scale) is not supported in class ").append(this.getClass().getName()).toString());
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public int getScale() {
        return 0;
    }
}
