/*
 * Field manager that keeps one scratch slot per value type. Each store method ignores fieldID and
 * overwrites the slot for its type, and the matching fetch returns that slot. Strings and objects
 * share one slot that its fetch empties, while primitive slots keep their value across fetches.
 */
package com.pridevia.jcredo.util;

/**
 * Field manager holding one value per type; fetching the object value clears it.
 */
public class TemporaryFM extends FieldManager {

	// one stored value per field type
	private boolean	storedBoolean;
	private char		storedChar;
	private byte		storedByte;
	private short		storedShort;
	private int			storedInt;
	private long		storedLong;
	private float		storedFloat;
	private double		storedDouble;
	/**
	 * Shared by String and Object stores, so storing a String and then an Object overwrites the
	 * String.
	 */
	private Object	storedObject;

	public final void storeBooleanField(int fieldID,boolean value) {
		this.storedBoolean=value;
	}

	public final void storeCharField(int fieldID,char value) {
		this.storedChar=value;
	}

	public final void storeByteField(int fieldID,byte value) {
		this.storedByte=value;
	}

	public final void storeShortField(int fieldID,short value) {
		this.storedShort=value;
	}

	/**
	 * For example, storeIntField(3,7) then storeIntField(5,9) makes fetchIntField(3) return 9,
	 * because fieldID plays no part.
	 */
	public final void storeIntField(int fieldID,int value) {
		this.storedInt=value;
	}

	public final void storeLongField(int fieldID,long value) {
		this.storedLong=value;
	}

	public final void storeFloatField(int fieldID,float value) {
		this.storedFloat=value;
	}

	public final void storeDoubleField(int fieldID,double value) {
		this.storedDouble=value;
	}

	public final void storeStringField(int fieldID,String value) {
		this.storedObject=value;
	}

	public void storeObjectField(int fieldID,Object value) {
		this.storedObject=value;
	}

	public final boolean fetchBooleanField(int fieldID) {
		return this.storedBoolean;
	}

	public final char fetchCharField(int fieldID) {
		return this.storedChar;
	}

	public final byte fetchByteField(int fieldID) {
		return this.storedByte;
	}

	public final short fetchShortField(int fieldID) {
		return this.storedShort;
	}

	public final int fetchIntField(int fieldID) {
		return this.storedInt;
	}

	public final long fetchLongField(int fieldID) {
		return this.storedLong;
	}

	public final float fetchFloatField(int fieldID) {
		return this.storedFloat;
	}

	public final double fetchDoubleField(int fieldID) {
		return this.storedDouble;
	}

	public final String fetchStringField(int fieldID) {
		// Fetching clears the slot as fetchObjectField does; the cast throws ClassCastException if
		// a non-String object was stored.
		return (String)fetchObjectField(fieldID);
	}

	public final Object fetchObjectField(int fieldID) {
		Object s=this.storedObject;
		// A second fetch without a new store returns null, and the slot no longer keeps the object
		// reachable.
		this.storedObject=null;		// released after one fetch
		return s;
	}
}
