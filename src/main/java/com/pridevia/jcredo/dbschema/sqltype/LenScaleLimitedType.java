/*
 * Adds a cap on scale to the length cap. The parent constructor checks the length first, then this
 * constructor checks the scale of a LenScaleType, and setScale rejects any value above
 * upScaleLimit before delegating.
 */
package com.pridevia.jcredo.dbschema.sqltype;

public class LenScaleLimitedType
extends LenLimitedType
implements SQLType {
    /**
     * Holds the same object passed to the parent, since the parent's field is private.
     */
    private SQLType type;
    private int upScaleLimit;

    public LenScaleLimitedType(SQLType type, int upLimit, int upScaleLimit) {
        super(type, upLimit);
        if (type instanceof LenScaleType && type.getScale() > upScaleLimit) {
            throw new IllegalArgumentException(new StringBuffer("Can't construct LenScaleLimitedType. The passed SQLType has scale(").append(type.getScale()).append(") GT than the limit(").append(upScaleLimit).append(")").toString());
        }
        this.type = type;
        this.upScaleLimit = upScaleLimit;
    }

    public int getUpScaleLimit() {
        return this.upScaleLimit;
    }

    @Override
    public void setScale(int scale) {
        if (scale > this.upScaleLimit) {
            throw new IllegalArgumentException(new StringBuffer("Scale(").append(scale).append(") GT than the limit(").append(this.upScaleLimit).append(")").toString());
        }
        this.type.setScale(scale);
    }
}
