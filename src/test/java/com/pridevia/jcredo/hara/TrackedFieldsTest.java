/*
 * Each test writes a Holder through pmf and changes its Date, collection and map fields in place,
 * either in a later transaction or after a flush. It then opens a second factory, reader, on the
 * same properties with the factory cache turned off, and reads the Holder back by its id string,
 * so every value comes from the database. props is changed by the tests, and close shuts both
 * factories. letters builds the expected lists.
 */
package com.pridevia.jcredo.hara;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Test;

import com.pridevia.jcredo.hara.model.Holder;
import com.pridevia.jcredo.pub.JCredoPersistenceManager;
import com.pridevia.jcredo.runtime.RuntimeTestSupport;

/**
 * Date, collection and map fields of a persistent object are replaced by tracked wrappers: changes
 * made in place mark the owner dirty and reach the database on commit.
 */
public class TrackedFieldsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets fresh properties and a fresh
	 * factory.
	 */
	private final Properties props = RuntimeTestSupport.properties("tracked");
	private final PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(props);
	/**
	 * Set only when a test opens its read-back factory, so close checks it for null.
	 */
	private PersistenceManagerFactory reader;

	@After
	public void close() {
		pmf.close();
		if (reader != null)
			reader.close();
	}

	private static HashSet set(String[] s) {
		// A plain HashSet to compare against the tracked sets, whose equals compares contents.
		return new HashSet(Arrays.asList(s));
	}

	/** Long enough that a few changes are written one by one rather than by rewriting the list. */
	private static List letters(String first, char from, char to) {
		// For example, letters("B", 'c', 'n') gives B followed by c through n, 13 elements in all.
		List l = new ArrayList();
		if (first != null)
			l.add(first);
		for (char c = from; c <= to; c++)
			l.add(String.valueOf(c));
		return l;
	}

	@Test
	public void changesMadeInPlaceAreCommittedAndReadBack() {
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Holder h = new Holder("h");
		h.setWhen(new Date(1000));
		h.getHashSet().addAll(Arrays.asList(new String[] { "a", "b" }));
		h.getTreeSet().addAll(Arrays.asList(new String[] { "a", "b" }));
		h.getLinkedHashSet().addAll(Arrays.asList(new String[] { "a", "b" }));
		// Twelve elements, a through l.
		h.getArrayList().addAll(letters(null, 'a', 'l'));
		h.getVector().addAll(letters(null, 'a', 'l'));
		h.getLinkedList().addAll(letters(null, 'a', 'l'));
		h.getHashMap().put("k1", "v1");
		h.getHashMap().put("k2", "v2");
		h.getTreeMap().put("a", Integer.valueOf(1));
		h.getTreeMap().put("b", Integer.valueOf(2));
		h.getHashtable().put("x", "1");
		pm.makePersistent(h);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(h);
		pm.close();

		pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		h = (Holder) pm.getObjectById(id, true);
		// The Date is changed through setTime only, with no setter call on Holder.
		h.getWhen().setTime(2000);
		h.getHashSet().remove("a");
		h.getHashSet().add("c");
		h.getTreeSet().add("c");
		h.getTreeSet().remove("b");
		h.getLinkedHashSet().remove("a");
		h.getLinkedHashSet().add("c");
		// ArrayList trace: a..l, then set(1) gives a,B,c..l, adding m and n gives a,B,c..n,
		// removing a gives B,c..n, which is letters("B", 'c', 'n').
		h.getArrayList().set(1, "B");
		h.getArrayList().addAll(Arrays.asList(new String[] { "m", "n" }));
		h.getArrayList().remove("a");
		// Vector trace: A,b..l, then adding m gives letters("A", 'b', 'm').
		h.getVector().set(0, "A");
		h.getVector().add("m");
		// LinkedList trace: z,a..l, then removing b and polling the last l leaves z,a,c..k.
		h.getLinkedList().addFirst("z");
		h.getLinkedList().remove("b");
		assertEquals("l", h.getLinkedList().pollLast());
		h.getHashMap().put("k1", "V1");
		h.getHashMap().remove("k2");
		h.getTreeMap().put("b", Integer.valueOf(20));
		h.getTreeMap().put("c", Integer.valueOf(3));
		// A removal made through the entry-set iterator must also mark the owner dirty.
		for (Iterator it = h.getTreeMap().entrySet().iterator(); it.hasNext();)
			if ("a".equals(((java.util.Map.Entry) it.next()).getKey()))
				it.remove();
		h.getHashtable().put("y", "2");
		h.getHashtable().remove("x");
		pm.currentTransaction().commit();
		pm.close();

		// a second factory on the same database, so nothing comes from the first one's cache
		props.setProperty("com.pridevia.jcredo.config.core.UsePMFCache", "false");
		// Built after the property change, so this factory reads without the first factory's
		// cache.
		reader = JDOHelper.getPersistenceManagerFactory(props);
		pm = reader.getPersistenceManager();
		// The id is rebuilt from its string form through the reader's own manager.
		h = (Holder) pm.getObjectById(pm.newObjectIdInstance(Holder.class, id.toString()), true);
		assertEquals(2000, h.getWhen().getTime());
		assertEquals(set(new String[] { "b", "c" }), h.getHashSet());
		// TreeSet's toArray is sorted, so this checks the order a, c as well as the contents.
		assertEquals(Arrays.asList(new String[] { "a", "c" }), Arrays.asList(h.getTreeSet().toArray()));
		assertEquals(set(new String[] { "b", "c" }), h.getLinkedHashSet());
		assertEquals(letters("B", 'c', 'n'), h.getArrayList());
		List v = letters("A", 'b', 'm');
		assertEquals(v, h.getVector());
		List ll = letters("z", 'a', 'l');
		ll.remove("b");
		ll.remove("l");
		assertEquals(ll, h.getLinkedList());
		// peek checks that z is still at the head of the list.
		assertEquals("z", h.getLinkedList().peek());
		HashMap hm = new HashMap();
		hm.put("k1", "V1");
		assertEquals(hm, h.getHashMap());
		TreeMap tm = new TreeMap();
		tm.put("b", Integer.valueOf(20));
		tm.put("c", Integer.valueOf(3));
		assertEquals(tm, h.getTreeMap());
		Hashtable ht = new Hashtable();
		ht.put("y", "2");
		assertEquals(ht, h.getHashtable());
		pm.close();
	}

	/** A list changed again after a flush is written as it stands, for a new and a stored owner. */
	@Test
	public void changesAfterAFlushAreCommitted() {
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Holder h = new Holder("h");
		h.getArrayList().addAll(letters(null, 'a', 'l'));
		// Trace: a..l is flushed, m is added and flushed, and c is removed before the commit. In
		// the next transaction n is added and flushed, and d is removed before the commit, so a..n
		// without c and d is expected.
		pm.makePersistent(h);
		((JCredoPersistenceManager) pm).flushAll();
		h.getArrayList().add("m");
		((JCredoPersistenceManager) pm).flushAll();
		h.getArrayList().remove("c");
		pm.currentTransaction().commit();
		pm.currentTransaction().begin();
		h.getArrayList().add("n");
		((JCredoPersistenceManager) pm).flushAll();
		h.getArrayList().remove("d");
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(h);
		pm.close();

		props.setProperty("com.pridevia.jcredo.config.core.UsePMFCache", "false");
		reader = JDOHelper.getPersistenceManagerFactory(props);
		pm = reader.getPersistenceManager();
		h = (Holder) pm.getObjectById(pm.newObjectIdInstance(Holder.class, id.toString()), true);
		List l = letters(null, 'a', 'n');
		l.removeAll(Arrays.asList(new String[] { "c", "d" }));
		assertEquals(l, h.getArrayList());
		pm.close();
	}
}
