package com.pridevia.jcredo.dbschema.naming;

import com.pridevia.jcredo.dbschema.DBDictionary;

/**
 * Making UNIQUE names out of database objects. Database objects live in schema and have a unique name in the schema.
 * Name generator translates names given by jcredo into names acceptable by database.
 *
 */
public interface NameGenerator {
	
	/**
	 * No case changing
	 */
	int LC_TYPE_NORMAL = 0;
	
	int LC_TYPE_ALL_CAPS =1; 
	
	int LC_TYPE_ALL_SMALL =2;
	/**
	 * Upper bound of the case types
	 */
	int LAST_LC_TYPE = 3; 
	
	/**
	 * The result is never longer than maxLength. init must be called first.
	 */
	String generateName(NameOrigin nameOrigin, int maxLength);

	void init(DBDictionary dictionary);

}
