/*
 * A persistent model with one field of each Date, set, list and map type that the tracked-field
 * tests change in place. The collection fields start empty and have only getters, so they can only
 * be changed through the objects those getters return. name is set only by the constructor, and
 * when starts out null.
 */
package com.pridevia.jcredo.hara.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class Holder {
	private String name;
	/**
	 * The Date is kept by reference, so one passed to setWhen stays shared with the caller.
	 */
	private Date when;
	private HashSet hashSet = new HashSet();
	private TreeSet treeSet = new TreeSet();
	private LinkedHashSet linkedHashSet = new LinkedHashSet();
	private ArrayList arrayList = new ArrayList();
	private Vector vector = new Vector();
	private LinkedList linkedList = new LinkedList();
	private HashMap hashMap = new HashMap();
	private TreeMap treeMap = new TreeMap();
	private Hashtable hashtable = new Hashtable();

	public Holder() {
	}

	public Holder(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Date getWhen() {
		return when;
	}

	public void setWhen(Date when) {
		this.when = when;
	}

	public HashSet getHashSet() {
		return hashSet;
	}

	public TreeSet getTreeSet() {
		return treeSet;
	}

	public LinkedHashSet getLinkedHashSet() {
		return linkedHashSet;
	}

	public ArrayList getArrayList() {
		return arrayList;
	}

	public Vector getVector() {
		return vector;
	}

	public LinkedList getLinkedList() {
		return linkedList;
	}

	public HashMap getHashMap() {
		return hashMap;
	}

	public TreeMap getTreeMap() {
		return treeMap;
	}

	public Hashtable getHashtable() {
		return hashtable;
	}
}
