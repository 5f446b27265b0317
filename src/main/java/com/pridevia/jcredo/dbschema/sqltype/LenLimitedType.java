/*
 * Wraps another SQLType and caps the length it may take. The limit is checked once at construction
 * when the wrapped type is a LenType, and again on every setLength call. All other queries and
 * formatting calls pass straight to the wrapped type. A preferred flag can be set by a chaining
 * call, and the wrapped type is exposed through WrapperType.
 */
package com.pridevia.jcredo.dbschema.sqltype;

public class LenLimitedType
implements SQLType,
WrapperType {
    private SQLType type;
    protected int upLimit;
    private boolean preferred;

    /**
     * Uses the type's current length as the cap, so later setLength calls may keep or lower it but
     * never raise it; for example, a type of length 20 rejects setLength(21).
     */
    public LenLimitedType(LenType type) {
        this(type, type.getLength());
    }

    public LenLimitedType(SQLType type, int upLimit) {
        // Only LenType instances are checked here; any other type is stored whatever its getLength
        // returns.
        if (type instanceof LenType && type.getLength() > upLimit) {
            throw new IllegalArgumentException(new StringBuffer("Can't construct LenLimitedType. The passed SQLType has length(").append(type.getLength()).append(") GT than the limit(").append(upLimit).append(")").toString());
        }
        this.type = type;
        this.upLimit = upLimit;
    }

    @Override
    public SQLType getUnderlyingType() {
        return this.type;
    }

    public int getUpLimit() {
        return this.upLimit;
    }

    /**
     * Reports false whatever the wrapped type reports.
     */
    @Override
    public boolean isPKDisabledOnDefault() {
        return false;
    }

    public SQLType setPreferred() {
        this.preferred = true;
        return this;
    }

    public boolean isPreferred() {
        return this.preferred;
    }

    @Override
    public int hashCode() {
        return this.type.hashCode();
    }

    @Override
    public boolean hasLength() {
        return this.type.hasLength();
    }

    @Override
    public boolean hasScale() {
        return this.type.hasScale();
    }

    /**
     * A length equal to the limit is accepted, there is no lower bound, and this class puts no
     * limit on scale.
     */
    @Override
    public void setLength(int lenght) {
        if (lenght > this.upLimit) {
            throw new IllegalArgumentException(new StringBuffer("Length(").append(lenght).append(") GT than the limit(").append(this.upLimit).append(")").toString());
        }
        this.type.setLength(lenght);
    }

    @Override
    public void setScale(int scale) {
        this.type.setScale(scale);
    }

    @Override
    public int getLength() {
        return this.type.getLength();
    }

    @Override
    public int getScale() {
        return this.type.getScale();
    }

    @Override
    public int getSQLTypeConst() {
        return this.type.getSQLTypeConst();
    }

    @Override
    public String getRawName() {
        return this.type.getRawName();
    }

    @Override
    public String getFormattedName() {
        return this.type.getFormattedName();
    }

    @Override
    public String getFormattedName(int length) {
        return this.type.getFormattedName(length);
    }

    @Override
    public String getFormattedName(int length, int scale) {
        return this.type.getFormattedName(length, scale);
    }
}
