/*
 * Serializable descriptor of a persistent object's id, made of the class name and the id's string
 * form and written as "class:id".
 */
package com.pridevia.jcredo.orm;

import java.io.Serializable;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOHelper;

final class ObjectIDDescr implements Serializable {
	static final long serialVersionUID = -2829239944348273102L;
	final String clazz;
	final String asString;

	ObjectIDDescr(Object obj) {
		Object oid = JDOHelper.getObjectId(obj);
		clazz = obj.getClass().getName();
		asString = oid.toString();
	}

	ObjectIDDescr(String desc) {
		int i = desc.indexOf(':');
		// The first colon splits the string, so a colon inside the id survives: "a:b:c" gives
		// class "a" and id "b:c". A result below 1 rejects both a missing colon and an empty class
		// name.
		if (i < 1) {
			throw new JDODataStoreException("Invalid oid descriptor: " + desc,
					desc);
		}
		clazz = desc.substring(0, i);
		asString = desc.substring(i + 1, desc.length());
	}

	public final String toString() {
		return clazz + ':' + asString;
	}
}
