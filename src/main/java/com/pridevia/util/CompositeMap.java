/*
 * Map view over several maps searched in array order. get, containsKey and remove act on the first
 * map that holds the key, so earlier maps shadow later ones. entrySet joins every map's entry set
 * as a CompositeCollection, built once and not filtered for shadowed keys.
 */
package com.pridevia.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class CompositeMap extends AbstractMap implements Cloneable{

	private final Map[] maps;

	public CompositeMap(Map[] maps){
		this.maps=maps;
	}
	
	public CompositeMap(Map m0,Map m1,Map m2,Map m3){
		maps=nonNullMaps(m0,m1,m2,m3);
	}
	
	private static final Map[] nonNullMaps(Map m0,Map m1,Map m2,Map m3){
		ArrayList list=new ArrayList(4);
		if (m0!=null)list.add(m0);
		if (m1!=null)list.add(m1);
		if (m2!=null)list.add(m2);
		if (m3!=null)list.add(m3);
		return (Map[])list.toArray(new Map[list.size()]);
	}
	
	private transient Set entries;
	
	public final Set entrySet(){
		if (entries==null){
			Collection[] colls=new Collection[maps.length];
			for (int i=0;i<colls.length;i++)
				colls[i]=maps[i].entrySet();
			entries=new CopositeEntrySet(colls);
		}
		return entries;
	}

	public final Object get(Object key){
		for (int i=0;i<maps.length;i++){
			// Testing containsKey first lets a key mapped to null in an earlier map still shadow
			// the later maps.
			if (maps[i].containsKey(key))
				return maps[i].get(key);
		}
		return null;
	}
	
	public final boolean containsKey(Object key){
		for (int i=0;i<maps.length;i++){
			if (maps[i].containsKey(key))
				return true;
		}
		return false;
	}
	public final Object remove(Object key){
		for (int i=0;i<maps.length;i++){
			if (maps[i].containsKey(key))
				return maps[i].remove(key);
		}
		return null;
	}
	
	public final Object clone(){
		try{
			// Object.clone is shallow, so the copy shares the maps array and any cached entry set.
			return super.clone();
		}catch(CloneNotSupportedException err){
			throw new InternalError();
		}
	}
	
	static class CopositeEntrySet extends CompositeCollection implements Set{
		CopositeEntrySet(Collection[] colls){
			super(colls);
		}
	}
}
