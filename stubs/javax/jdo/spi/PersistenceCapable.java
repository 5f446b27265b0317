/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo.spi;

import javax.jdo.PersistenceManager;

/**
 * Unlike the JDO interface, this stub declares none of the byte flag constants, such as READ_OK or
 * LOAD_REQUIRED.
 */
public interface PersistenceCapable {
	PersistenceManager jdoGetPersistenceManager();

	void jdoReplaceStateManager(StateManager sm);

	void jdoProvideField(int fieldNumber);

	void jdoProvideFields(int[] fieldNumbers);

	void jdoReplaceField(int fieldNumber);

	void jdoReplaceFields(int[] fieldNumbers);

	void jdoReplaceFlags();

	void jdoCopyFields(Object other, int[] fieldNumbers);

	void jdoMakeDirty(String fieldName);

	Object jdoGetObjectId();

	Object jdoGetTransactionalObjectId();

	boolean jdoIsDirty();

	boolean jdoIsTransactional();

	boolean jdoIsPersistent();

	boolean jdoIsNew();

	boolean jdoIsDeleted();

	PersistenceCapable jdoNewInstance(StateManager sm);

	PersistenceCapable jdoNewInstance(StateManager sm, Object oid);

	Object jdoNewObjectIdInstance();

	Object jdoNewObjectIdInstance(String str);

	void jdoCopyKeyFieldsToObjectId(Object oid);

	void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fm, Object oid);

	void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fm, Object oid);

	/**
	 * Supplies the values of key fields, by absolute field number.
	 */
	interface ObjectIdFieldSupplier {
		boolean fetchBooleanField(int fieldNumber);

		char fetchCharField(int fieldNumber);

		byte fetchByteField(int fieldNumber);

		short fetchShortField(int fieldNumber);

		int fetchIntField(int fieldNumber);

		long fetchLongField(int fieldNumber);

		float fetchFloatField(int fieldNumber);

		double fetchDoubleField(int fieldNumber);

		String fetchStringField(int fieldNumber);

		Object fetchObjectField(int fieldNumber);
	}

	/**
	 * Receives the values of key fields, by absolute field number.
	 */
	interface ObjectIdFieldConsumer {
		void storeBooleanField(int fieldNumber, boolean value);

		void storeCharField(int fieldNumber, char value);

		void storeByteField(int fieldNumber, byte value);

		void storeShortField(int fieldNumber, short value);

		void storeIntField(int fieldNumber, int value);

		void storeLongField(int fieldNumber, long value);

		void storeFloatField(int fieldNumber, float value);

		void storeDoubleField(int fieldNumber, double value);

		void storeStringField(int fieldNumber, String value);

		void storeObjectField(int fieldNumber, Object value);
	}

	interface ObjectIdFieldManager extends ObjectIdFieldSupplier, ObjectIdFieldConsumer {
	}
}
