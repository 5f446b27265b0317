/*
 * java.sql.Time bound to a persistent field that marks the field's info dirty on every setTime.
 * All six deprecated field setters throw UnsupportedOperationException, and init copies the
 * starting millisecond value without marking it. Copies and serialized forms are plain Time
 * objects, and the collection tracker is null.
 */
package com.pridevia.jcredo.wrappers;

import java.io.ObjectStreamException;
import java.sql.Time;
import java.util.Date;

class WrappedTime extends Time implements Wrapper
{
    PersistenceInfo owner;
    
    public WrappedTime() {
        // Time has no no-argument constructor, so an unbound instance starts at time 0 until init
        // copies the real value.
        super(0L);
    }
    
    public WrappedTime(final long date) {
        super(date);
    }
    
    private final void unsupported() {
        throw new UnsupportedOperationException("deprecated");
    }
    
    public final Object getPersistanceCapableOwner() {
        return this.owner.owner;
    }
    
    public final String getPersistanceCapableField() {
        return this.owner.fieldName;
    }
    
    public final void init(final PersistenceInfo owner, final Object original) {
        this.owner = owner;
        // Any java.util.Date is accepted as the original, since only its millisecond value is
        // copied; super.setTime avoids the dirty mark.
        super.setTime(((Date)original).getTime());
    }
    
    public final void setYear(final int year) {
        this.unsupported();
    }
    
    public final void setMonth(final int month) {
        this.unsupported();
    }
    
    public final void setDate(final int date) {
        this.unsupported();
    }
    
    public final void setHours(final int hours) {
        this.unsupported();
    }
    
    public final void setMinutes(final int minutes) {
        this.unsupported();
    }
    
    public final void setSeconds(final int seconds) {
        this.unsupported();
    }
    
    public final void setTime(final long time) {
        super.setTime(time);
        // Needs the info bound by init, because it marks the owner dirty.
        this.owner.markDirty();
    }
    
    public final Object getJavaObject() {
        return new Time(this.getTime());
    }
    
    protected final Object writeReplace() throws ObjectStreamException {
        return this.getJavaObject();
    }
    
    public final CollectionTracker getCollectionTracker() {
        return null;
    }
    
    public final void kill() {
        this.owner.clear();
    }
    
    public final Wrapper newInstance() {
        return new WrappedTime();
    }
}
