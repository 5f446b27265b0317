/*
 * Implements the JDO ObjectIdFieldManager callbacks, which copy field values between an object id
 * and a persistent instance. Every store and fetch method, for each primitive type, String and
 * Object, throws JDOFatalInternalException with a message naming that method. Any caller that
 * hands this manager to such a copy therefore fails on the first field touched. No state is kept,
 * and neither the field number nor the value is ever read.
 */
package com.pridevia.jcredo.util;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.spi.PersistenceCapable;

public class FieldManager implements PersistenceCapable.ObjectIdFieldManager
{
	/**
	 * Store methods discard their arguments and fail before any side effect, so a failed call
	 * leaves the caller's object id unchanged.
	 */
	public void storeBooleanField(int fieldNumber, boolean value)
	{
		throw new JDOFatalInternalException(
		"Method storeBooleanField() not yet implemented."
		);
	}
	
	public void storeCharField(int fieldNumber, char value)
	{
		throw new JDOFatalInternalException(
		"Method storeCharField() not yet implemented."
		);
	}
	
	public void storeByteField(int fieldNumber, byte value)
	{
		throw new JDOFatalInternalException(
		"Method storeByteField() not yet implemented."
		);
	}
	
	public void storeShortField(int fieldNumber, short value)
	{
		throw new JDOFatalInternalException(
		"Method storeShortField() not yet implemented."
		);
	}
	
	public void storeIntField(int fieldNumber, int value)
	{
		throw new JDOFatalInternalException(
		"Method storeIntField() not yet implemented."
		);
	}
	
	public void storeLongField(int fieldNumber, long value)
	{
		throw new JDOFatalInternalException(
		"Method storeLongField() not yet implemented."
		);
	}
	
	public void storeFloatField(int fieldNumber, float value)
	{
		throw new JDOFatalInternalException(
		"Method storeFloatField() not yet implemented."
		);
	}
	
	public void storeDoubleField(int fieldNumber, double value)
	{
		throw new JDOFatalInternalException(
		"Method storeDoubleField() not yet implemented."
		);
	}
	
	public void storeStringField(int fieldNumber, String value)
	{
		throw new JDOFatalInternalException(
		"Method storeStringField() not yet implemented."
		);
	}
	
	/**
	 * Object values, including nested id components, get the same failure as primitives, so there
	 * is no type for which storing succeeds.
	 */
	public void storeObjectField(int fieldNumber, Object value)
	{
		throw new JDOFatalInternalException(
		"Method storeObjectField() not yet implemented."
		);
	}
	
	/**
	 * Fetch methods never return normally; their return types exist only to match the interface.
	 */
	public boolean fetchBooleanField(int fieldNumber)
	{
		throw new JDOFatalInternalException(
		"Method fetchBooleanField() not yet implemented."
		);
	}
	
	public char fetchCharField(int fieldNumber)
	{
		throw new JDOFatalInternalException(
		"Method fetchCharField() not yet implemented."
		);
	}
	
	public byte fetchByteField(int fieldNumber)
	{
		throw new JDOFatalInternalException(
		"Method fetchByteField() not yet implemented."
		);
	}
	
	public short fetchShortField(int fieldNumber)
	{
		throw new JDOFatalInternalException(
		"Method fetchShortField() not yet implemented."
		);
	}
	
	public int fetchIntField(int fieldNumber)
	{
		throw new JDOFatalInternalException(
		"Method fetchIntField() not yet implemented."
		);
	}
	
	public long fetchLongField(int fieldNumber)
	{
		throw new JDOFatalInternalException(
		"Method fetchLongField() not yet implemented."
		);
	}
	
	public float fetchFloatField(int fieldNumber)
	{
		throw new JDOFatalInternalException(
		"Method fetchFloatField() not yet implemented."
		);
	}
	
	public double fetchDoubleField(int fieldNumber)
	{
		throw new JDOFatalInternalException(
		"Method fetchDoubleField() not yet implemented."
		);
	}
	
	public String fetchStringField(int fieldNumber)
	{
		throw new JDOFatalInternalException(
		"Method fetchStringField() not yet implemented."
		);
	}
	
	/**
	 * Callers that fetch Object-typed fields also get JDOFatalInternalException, not a null that
	 * could be mistaken for an unset field.
	 */
	public Object fetchObjectField(int fieldNumber)
	{
		throw new JDOFatalInternalException(
		"Method fetchObjectField() not yet implemented."
		);
	}
	
}
