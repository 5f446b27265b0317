/*
 * Adds a scale to LenType and formats names as raw(len,scale), caching the current form.
 */
package com.pridevia.jcredo.dbschema.sqltype;

public class LenScaleType
extends LenType {
    private int scale;
    private String readyName;

    public LenScaleType(int typeConst, String rawName, int length, int scale) {
        super(typeConst, rawName, length);
        this.scale = scale;
        // The superclass constructor already ran this overridden makeName while scale was still 0,
        // so the name is rebuilt here; for "DECIMAL", 10, 2 it goes from "DECIMAL(10,0)" to
        // "DECIMAL(10,2)".
        this.makeName();
    }

    @Override
    protected void makeName() {
        this.readyName = new StringBuilder(String.valueOf(this.rawName)).append("(").append(this.len).append(",").append(this.scale).append(")").toString();
    }

    @Override
    public String getFormattedName() {
        return this.readyName;
    }

    @Override
    public String getFormattedName(int len) {
        // Formats with scale 0; for example, getFormattedName(8) gives "DECIMAL(8,0)".
        return this.getFormattedName(len, 0);
    }

    @Override
    public String getFormattedName(int len, int scale) {
        return new StringBuilder(String.valueOf(this.rawName)).append("(").append(len).append(",").append(scale).append(")").toString();
    }

    @Override
    public void setScale(int scale) {
        this.scale = scale;
        this.makeName();
    }

    @Override
    public int getScale() {
        return this.scale;
    }
}
