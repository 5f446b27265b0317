/*
 * Reader's helpers reach Item's fields directly rather than through methods. main stores a Vip and
 * then opens a second PersistenceManager and transaction. There it loads the Vip by id, evicts it,
 * reads name, sets count to 3 and calls promote before committing. A third PersistenceManager then
 * loads the same id, and main prints the name read earlier beside the reloaded fields.
 */
package com.pridevia.jcredo.enhancer.sample;

import com.pridevia.jcredo.runtime.RuntimeTestSupport;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/** Persistence aware, not persistent: reads and writes Item's fields directly. */
public class Reader {
	public static String describe(Item i) {
		return i.name + ":" + i.count;
	}

	public static void rename(Item i, String name) {
		i.name = name;
	}

	/** Stores a Vip; through Vip references reads and changes it hollow, then prints it reloaded. */
	public static void main(String[] args) {
		PersistenceManagerFactory pmf = RuntimeTestSupport.factory("vip");
		Vip v = new Vip();
		v.code = new Integer(1);
		v.name = "Ann";
		Object id = RuntimeTestSupport.store(pmf.getPersistenceManager(), v);
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		// With validate false, getObjectById returns the instance without first checking the
		// datastore.
		v = (Vip) pm.getObjectById(id, false);
		pm.evict(v);
		// The name is read before promote runs, so read holds "Ann".
		String read = v.name;
		v.count = 3;
		v.promote();
		pm.currentTransaction().commit();
		// A fresh PersistenceManager loads the committed state. If the changes were stored, the
		// output is "read Ann, reloaded Ann! 3 1".
		Item i = (Item) pmf.getPersistenceManager().getObjectById(id, false);
		System.out.println("read " + read + ", reloaded " + i.name + " " + i.count + " " + ((Vip) i).level);
	}
}
