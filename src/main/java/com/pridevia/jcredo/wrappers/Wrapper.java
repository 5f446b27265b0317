/*
 * Contract for tracked values: init binds one to an owner's field, newInstance makes a fresh one,
 * and getJavaObject returns a plain copy.
 */
package com.pridevia.jcredo.wrappers;

public interface Wrapper {
	public Object getPersistanceCapableOwner();
	public String getPersistanceCapableField();
	public void init(PersistenceInfo info,Object wrappedObject);
	public void kill();
	public Wrapper newInstance();
	public Object getJavaObject();
	public CollectionTracker getCollectionTracker();
	public Object clone();
}
