/*
 * Chooses and builds the tracking wrapper for a persistent field's Date, collection or map. A map
 * from JDK classes and interfaces to prototype wrappers is built once. createWrapper finds the
 * prototype for a class and asks it for a fresh instance, which is then bound with init to the
 * owner and field name. The static helpers let wrappers check element types against the declared
 * classes and mark the owner's field dirty through JDOHelper.
 */
package com.pridevia.jcredo.wrappers;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.util.ObjectCopy;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;

public class WrapperHelper {
	protected WrapperHelper() {}
	public final static WrapperHelper instance = new WrapperHelper();
	private final Map wrapperFactories = buildFactories();
	/**
	 * Static fields initialize in textual order, so instance and its factory map are built before
	 * this line. The Class fields below have no initializers, so the values cached during
	 * buildFactories are kept.
	 */
	public final static Class wrapperClass = WrapperHelper.wrapperInterfaceClass == null ? (WrapperHelper.wrapperInterfaceClass = loadClass("com.pridevia.jcredo.wrappers.Wrapper")) : WrapperHelper.wrapperInterfaceClass;
	
	static Class wrapperInterfaceClass;
	static Class dateClass;
	static Class timeClass;
	static Class hashSetClass;
	static Class setClass;
	static Class collectionClass;
	static Class abstractCollectionClass;
	static Class linkedHashSetClass;
	static Class treeSetClass;
	static Class sortedSetClass;
	static Class mapClass;
	static Class abstractMapClass;
	static Class hashMapClass;
	static Class treeMapClass;
	static Class sortedMapClass;
	static Class hashtableClass;
	static Class dictionaryClass;
	static Class listClass;
	static Class linkedListClass;
	static Class arrayListClass;
	static Class vectorClass;
	/**
	 * Registers one prototype per family under both interface and concrete keys; e.g. Set,
	 * Collection and AbstractCollection all share the HashSet prototype. The prototypes are used
	 * only through newInstance.
	 */
	private final Map buildFactories() {
		HashMap map = new HashMap(29);
		TrackedHashSet hset = new TrackedHashSet();
		TrackedTreeSet tset = new TrackedTreeSet();
		TrackedHashMap hmap = new TrackedHashMap();
		TrackedTreeMap tmap = new TrackedTreeMap();
		TrackedLinkedList llist = new TrackedLinkedList();
		map.put(dateClass==null?(dateClass=loadClass("java.util.Date")):dateClass,new WrappedDate());
		map.put(timeClass==null?(timeClass=loadClass("java.sql.Time")):timeClass,new WrappedTime());
		map.put(hashSetClass==null?(hashSetClass=loadClass("java.util.HashSet")):hashSetClass,hset);
		map.put(setClass==null?(setClass=loadClass("java.util.Set")):setClass,hset);
		map.put(collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass,hset);
		map.put(abstractCollectionClass==null?(abstractCollectionClass=loadClass("java.util.AbstractCollection")):abstractCollectionClass,hset);
		map.put(linkedHashSetClass==null?(linkedHashSetClass=loadClass("java.util.LinkedHashSet")):linkedHashSetClass,new TrackedLinkedHashSet());
		map.put(treeSetClass==null?(treeSetClass=loadClass("java.util.TreeSet")):treeSetClass,tset);
		map.put(sortedSetClass==null?(sortedSetClass=loadClass("java.util.SortedSet")):sortedSetClass,tset);
		map.put(mapClass==null?(mapClass=loadClass("java.util.Map")):mapClass,hmap);
		map.put(abstractMapClass==null?(abstractMapClass=loadClass("java.util.AbstractMap")):abstractMapClass,hmap);
		map.put(hashMapClass==null?(hashMapClass=loadClass("java.util.HashMap")):hashMapClass,hmap);
		map.put(treeMapClass==null?(treeMapClass=loadClass("java.util.TreeMap")):treeMapClass,tmap);
		map.put(sortedMapClass==null?(sortedMapClass=loadClass("java.util.SortedMap")):sortedMapClass,tmap);
		map.put(hashtableClass==null?(hashtableClass=loadClass("java.util.Hashtable")):hashtableClass,new TrackedHashtable());
		map.put(dictionaryClass==null?(dictionaryClass=loadClass("java.util.Dictionary")):dictionaryClass,new TrackedHashtable());
		map.put(listClass==null?(listClass=loadClass("java.util.List")):listClass,llist);
		map.put(linkedListClass==null?(linkedListClass=loadClass("java.util.LinkedList")):linkedListClass,llist);
		map.put(arrayListClass==null?(arrayListClass=loadClass("java.util.ArrayList")):arrayListClass,new TrackedArrayList());
		map.put(vectorClass==null?(vectorClass=loadClass("java.util.Vector")):vectorClass,new TrackedVector());
		return map;
	}
	public final static void makeDirty(PersistenceInfo info) {
		makeDirtyField(info.owner,info.fieldName);
	}
	private static final void makeDirtyField(Object owner,String fieldName) {
		// Without an owner or a field name, nothing is marked.
		if (owner != null && fieldName != null) {
			JDOHelper.makeDirty(owner,fieldName);
		}
	}
	static final void checkCollectionType(Object elem,CollectionInfo info) {checkType(elem,info.elementClass);}
	static final void checkMapTypes(Object key,Object val,MapInfo info) {
		checkType(val,info.valueClass);
		checkType(key,info.elementClass);
	}
	private static final void checkType(Object obj,Class cls) {
		// A null value or an undeclared class always passes. Otherwise the runtime class must be
		// assignable, so an Integer passes for Number and a String raises JDOUserException.
		if (obj == null || cls == null) return;
		if (!cls.isAssignableFrom(obj.getClass()))
			throw new JDOUserException("cannot cast "+obj.getClass()+" to "+cls);
	}
	/**
	 * removeAll (contained true) and retainAll of the tracked lists: their own skip remove(int),
	 * so the elements go through the list's iterator to be tracked.
	 */
	static final boolean removeMatching(Collection list,Collection c,boolean contained) {
		// With contained true, each element found in c is removed; with false, only those elements
		// are kept. E.g. [a, b, c] with {b} and false drops a and c and returns true.
		boolean changed = false;
		for (Iterator it = list.iterator(); it.hasNext();) {
			if (c.contains(it.next()) == contained) {
				it.remove();
				changed = true;
			}
		}
		return changed;
	}
	/**
	 * A TrackedTreeSet class resolves to TreeSet: its own lookup misses, the walk moves to
	 * TreeSet, which is not a Wrapper, and the lookup after the loop finds the prototype. A class
	 * that is not a Wrapper is looked up exactly once, so an unregistered subclass of ArrayList is
	 * rejected.
	 */
	private final Wrapper createWrapper(Class cls) {
		Wrapper wrapper = null;
		//walk up the superclass chain only while cls is itself a wrapper type
		while(wrapperClass.isAssignableFrom(cls) && wrapper == null) {
			wrapper = (Wrapper)wrapperFactories.get(cls);
			cls = cls.getSuperclass();
		}
		if (cls!= null && wrapper == null) wrapper = (Wrapper)wrapperFactories.get(cls);
		if (wrapper == null) throw new JDOUnsupportedOptionException("Cannot create wrapper for: " + cls);
		try {
			// The prototype itself is never returned; any failure in newInstance becomes a
			// JDOFatalInternalException.
			return wrapper.newInstance();
		} catch (Exception e) {
			throw new JDOFatalInternalException("Instance creation failed for: " + wrapper,e);
		}
	}
	public final Object getJavaObject(Object combo) {
		// Wrappers give their own plain copy; anything else goes through ObjectCopy.
		if (combo instanceof Wrapper) return ((Wrapper)combo).getJavaObject();
		else return ObjectCopy.copy(combo);
	}
	public final Date createDate(Date date,Object owner,String fieldName) {
		if (date == null) return null;
		// Any Date subclass is first replaced by a plain Date with the same millisecond time, so
		// the wrapper always comes from the Date key.
		if (date.getClass() != (dateClass==null?(dateClass=loadClass("java.util.Date")):dateClass)) {
			date = new Date(date.getTime());
		}
		Wrapper wrapper = createWrapper(date.getClass());
		wrapper.init(new PersistenceInfo(owner,fieldName),date);
		return (Date)wrapper;
	}
	public final Collection createCollection(Collection col,Object owner,FieldMetaData field,Comparator comp) {
		// The field's declared class, not the runtime class of col, picks the wrapper.
		return createCollectionWrapper(col,owner,field.getName(),field.getCollectionElement(),comp,field.getClazz());
	}
	private final Collection createCollectionWrapper(Collection col,Object owner,String fieldName,Class elemClass,Comparator comp,Class clazz) {
		Wrapper wrapper = createWrapper(clazz);
		wrapper.init(new CollectionInfo(owner,fieldName,elemClass,comp),col);
		return (Collection)wrapper;
	}
	public final Map createMap(Map map,Object owner,FieldMetaData field,Comparator comp) {
		return createMapWrapper(map,owner,field.getName(),field.getCollectionElement(),comp,field.getClazz(),field.getMapKey());
	}
	private final Map createMapWrapper(Map map,Object owner,String fieldName,Class valueClass,Comparator comp,Class clazz,Class keyClass) {
		Wrapper wrapper = createWrapper(clazz);
		wrapper.init(new MapInfo(owner,fieldName,keyClass,comp,valueClass),map);
		return (Map)wrapper;
	}
	/**
	 * A missing class becomes NoClassDefFoundError, an Error that escapes buildFactories and
	 * aborts building the helper.
	 */
	static final Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
