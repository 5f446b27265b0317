/*
 * Type with a length, formatted as the raw name followed by the length in parentheses. The current
 * form is cached and rebuilt by makeName whenever the length changes, and the scale operations
 * throw.
 */
package com.pridevia.jcredo.dbschema.sqltype;

public class LenType
extends AbsType {
    protected int len;
    private String readyName;

    public LenType(int typeConst, String rawName, int length) {
        super(typeConst, rawName);
        this.len = length;
        this.makeName();
    }

    /**
     * Subclasses override this to change the cached format; the constructor and setLength call it,
     * so any new setter of formatting state must call it too.
     */
    protected void makeName() {
        this.readyName = new StringBuilder(String.valueOf(this.rawName)).append("(").append(this.len).append(")").toString();
    }

    @Override
    public String getFormattedName() {
        return this.readyName;
    }

    /**
     * Builds from the argument without touching the stored length: for "VARCHAR" with length 20,
     * getFormattedName(5) gives "VARCHAR(5)" while getFormattedName() stays "VARCHAR(20)".
     */
    @Override
    public String getFormattedName(int len) {
        return new StringBuilder(String.valueOf(this.rawName)).append("(").append(len).append(")").toString();
    }

    @Override
    public String getFormattedName(int len, int scale) {
        throw new UnsupportedOperationException(new StringBuilder("Method getFormattedName(int len, int scale) is not supported in class ").append(this.getClass().getName()).toString());
    }

    @Override
    public void setLength(int len) {
        this.len = len;
        this.makeName();
    }

    @Override
    public int getLength() {
        return this.len;
    }

    @Override
    public void setScale(int scale) {
        throw new UnsupportedOperationException(new StringBuilder("Method setScale(int scale) is not supported in class ").append(this.getClass().getName()).toString());
    }

    @Override
    public int getScale() {
        throw new UnsupportedOperationException(new StringBuilder("Method getScale() is not supported in class ").append(this.getClass().getName()).toString());
    }
}
