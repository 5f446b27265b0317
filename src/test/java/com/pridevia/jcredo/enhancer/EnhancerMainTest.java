/*
 * Compiles the sample sources once into classes, then runs Main with the sample metadata and
 * Reader named as an extra class, writing the enhanced classes to out. Most tests load out through
 * a class loader that has no application class path, so the JDO API and runtime classes are their
 * own copies. They then drive the enhanced code by reflection, with dynamic proxies standing in
 * for the StateManager and the key-field consumer and supplier. Other tests run Main again with
 * their own metadata and destination folders, run Reader in a child JVM, or exercise
 * WeakOrderedSet, which orders the enhancers.
 */
package com.pridevia.jcredo.enhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridevia.jcredo.enhancer.model.EnhancerConfiguration;
import com.pridevia.jcredo.enhancer.wc.WeakComparable;
import com.pridevia.jcredo.enhancer.wc.WeakOrderedSet;
import com.pridevia.jcredo.logging.JcredoLogManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jdo.spi.JDOImplHelper;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line enhancer, Main, on the samples of sample/ (Item persistent, Reader aware). */
public class EnhancerMainTest {
	/**
	 * One temporary folder is shared by the whole class and deleted after the last test.
	 */
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static final String PKG = "com.pridevia.jcredo.enhancer.sample.";
	/**
	 * classes holds the compiled samples before enhancement; out holds what Main writes.
	 */
	private static File classes, out;

	@BeforeClass
	public static void enhance() throws Exception {
		classes = tmp.newFolder("classes");
		out = new File(tmp.getRoot(), "out");
		EnhancerSamples.compile("sample", classes);
		File jdo = new File(tmp.getRoot(), "sample.jdo");
		EnhancerSamples.copy("sample/sample.jdo.txt", jdo);
		// The arguments are the source path, the destination, the metadata file, and Reader named
		// as a class to enhance although the metadata does not list it.
		Main.main(new String[] { "-sourcepath", classes.getPath(), "-d", out.getPath(), jdo.getPath(), PKG + "Reader" });
	}

	/**
	 * Loads the written classes (ItemKey, not written, from the source path) beside a copy of the
	 * JDO API and the runtime of their own: other tests' factories manage every class registered
	 * with their JDOImplHelper.
	 */
	private static ClassLoader isolated() throws Exception {
		// The folder or jar that holds the JDO API on the test's own class path.
		URL jdo = JDOImplHelper.class.getProtectionDomain().getCodeSource().getLocation();
		// The parent is the system loader's parent, so nothing comes from the application class
		// path; out comes before classes, so the enhanced Item wins over the plain one.
		return new URLClassLoader(new URL[] { out.toURI().toURL(), classes.toURI().toURL(), jdo }, ClassLoader.getSystemClassLoader().getParent());
	}

	@Test
	public void enhancesPersistentAndAwareClasses() throws Exception {
		ClassLoader loader = isolated();
		// Initializing Item runs its static initializer; the getFieldNames lookup below depends on
		// Item being registered with this loader's JDOImplHelper.
		Class<?> item = Class.forName(PKG + "Item", true, loader);
		Class<?> reader = loader.loadClass(PKG + "Reader");
		Class<?> pc = loader.loadClass("javax.jdo.spi.PersistenceCapable");
		Class<?> helper = loader.loadClass("javax.jdo.spi.JDOImplHelper");
		assertTrue(pc.isAssignableFrom(item));
		// Reader is enhanced as aware only, so its field accesses change but it does not implement
		// PersistenceCapable.
		assertFalse(pc.isAssignableFrom(reader));
		assertEquals(Arrays.asList("code", "count", "name"),
				Arrays.asList((String[]) helper.getMethod("getFieldNames", Class.class).invoke(helper.getMethod("getInstance").invoke(null), item)));

		// a managed Item: Reader's field accesses reach the state manager
		final List<String> calls = new ArrayList<>();
		Class<?> smType = loader.loadClass("javax.jdo.spi.StateManager");
		// Records each StateManager call and answers by return type: "sm" for String, 7 for int, 1
		// for byte, false for boolean, and null otherwise.
		Object sm = Proxy.newProxyInstance(loader, new Class[] { smType }, (p, m, a) -> {
			calls.add(m.getName());
			Class<?> r = m.getReturnType();
			return r == String.class ? "sm" : r == int.class ? (Object) 7 : r == byte.class ? (Object) (byte) 1 : r == boolean.class ? (Object) false : null;
		});
		// jdoNewInstance on a fresh Item returns an instance managed by the proxy.
		Object managed = pc.getMethod("jdoNewInstance", smType).invoke(item.newInstance(), sm);
		// "sm:7" shows that describe read Item's String and int fields through the state manager,
		// not from the fields.
		assertEquals("sm:7", reader.getMethod("describe", item).invoke(null, managed));
		reader.getMethod("rename", item, String.class).invoke(null, managed, "x");
		// rename's assignment became a setStringField call on the state manager.
		assertTrue(calls.toString(), calls.contains("setStringField"));
	}

	/**
	 * Item's fields reached through Vip references, in Reader and in Vip's own method, load and
	 * store on HSQLDB (Reader.main, in a child JVM, with the metadata as package.jdo).
	 */
	@Test
	public void mediatesFieldsReachedThroughSubclass() throws Exception {
		// Placed as package.jdo in the package folder under out, where the child JVM looks for the
		// metadata.
		EnhancerSamples.copy("sample/sample.jdo.txt", new File(out, "com/pridevia/jcredo/enhancer/sample/package.jdo"));
		// Runs Reader.main with out ahead of classes on the class path and returns the JVM's
		// output.
		String log = EnhancerSamples.java(tmp.getRoot(), out + File.pathSeparator + classes, PKG + "Reader");
		assertTrue(log, log.contains("read Ann, reloaded Ann! 3 1"));
	}

	/** An Integer key field goes through storeObjectField and fetchObjectField, which take Object. */
	@Test
	public void copiesObjectKeyFields() throws Exception {
		ClassLoader loader = isolated();
		Class<?> pc = loader.loadClass("javax.jdo.spi.PersistenceCapable");
		Class<?> consumer = loader.loadClass("javax.jdo.spi.PersistenceCapable$ObjectIdFieldConsumer");
		Class<?> supplier = loader.loadClass("javax.jdo.spi.PersistenceCapable$ObjectIdFieldSupplier");
		final List<String> calls = new ArrayList<>();
		// One proxy serves both interfaces: fetch methods return 9, others return null, and each
		// call is logged with its arguments.
		Object fields = Proxy.newProxyInstance(loader, new Class[] { consumer, supplier }, (p, m, a) -> {
			calls.add(m.getName() + Arrays.asList(a));
			return m.getName().startsWith("fetch") ? (Object) 9 : null;
		});
		Object item = loader.loadClass(PKG + "Item").newInstance();
		Object oid = pc.getMethod("jdoNewObjectIdInstance", String.class).invoke(item, "5");
		// Copying from the id built from "5" stores 5 into field 0 through storeObjectField.
		pc.getMethod("jdoCopyKeyFieldsFromObjectId", consumer, Object.class).invoke(item, fields, oid);
		oid = pc.getMethod("jdoNewObjectIdInstance").invoke(item);
		// Copying into a fresh id fetches 9 through fetchObjectField, so the id's string form
		// becomes "9".
		pc.getMethod("jdoCopyKeyFieldsToObjectId", supplier, Object.class).invoke(item, fields, oid);
		assertEquals("[storeObjectField[0, 5], fetchObjectField[0]]", calls.toString());
		assertEquals("9", oid.toString());
	}

	/** Vip enhanced on its own, its persistence-capable superclass Item read already enhanced. */
	@Test
	public void enhancesSubclassOfAnAlreadyEnhancedClass() throws Exception {
		File jdo = new File(tmp.getRoot(), "vip.jdo");
		// Metadata naming only Vip, with Item as its persistence-capable superclass.
		Files.write(jdo.toPath(), ("<jdo><package name=\"com.pridevia.jcredo.enhancer.sample\"><class name=\"Vip\""
				+ " persistence-capable-superclass=\"" + PKG + "Item\"/></package></jdo>").getBytes("UTF-8"));
		File item = tmp.newFolder("item");
		new File(item, "com/pridevia/jcredo/enhancer/sample").mkdirs();
		// Only the enhanced Item.class goes into the item folder; listing item before classes on
		// the source path makes Main read the enhanced Item.
		Files.copy(new File(out, "com/pridevia/jcredo/enhancer/sample/Item.class").toPath(), new File(item, "com/pridevia/jcredo/enhancer/sample/Item.class").toPath());
		File dest = new File(tmp.getRoot(), "vip");
		Main.main(new String[] { "-sourcepath", item + File.pathSeparator + classes, "-d", dest.getPath(), jdo.getPath() });
		URL jdoApi = JDOImplHelper.class.getProtectionDomain().getCodeSource().getLocation();
		// Loads dest, the enhanced Item, the remaining samples and the JDO API, again with no
		// application class path.
		ClassLoader loader = new URLClassLoader(new URL[] { dest.toURI().toURL(), item.toURI().toURL(), classes.toURI().toURL(), jdoApi }, ClassLoader.getSystemClassLoader().getParent());
		assertTrue(loader.loadClass("javax.jdo.spi.PersistenceCapable").isAssignableFrom(Class.forName(PKG + "Vip", true, loader)));
	}

	/** A class that the .jdo names and the source path lacks is logged by name; nothing is written. */
	@Test
	public void reportsMissingClass() throws Exception {
		File jdo = new File(tmp.getRoot(), "missing.jdo");
		Files.write(jdo.toPath(), "<jdo><package name=\"com.pridevia.jcredo.enhancer.sample\"><class name=\"Nowhere\"/></package></jdo>".getBytes("UTF-8"));
		File dest = new File(tmp.getRoot(), "missing");
		final List<String> severe = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				if (r.getLevel() == Level.SEVERE)
					severe.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = JcredoLogManager.getLogger(EnhancerConfiguration.class);
		// The handler is removed in finally, so other tests' logging never reaches this list.
		logger.addHandler(handler);
		try {
			Main.main(new String[] { "-sourcepath", classes.getPath(), "-d", dest.getPath(), jdo.getPath() });
		} finally {
			logger.removeHandler(handler);
		}
		assertTrue(severe.toString(), severe.toString().contains("Class not found: " + PKG + "Nowhere"));
		// No class was found, so the destination folder is never created.
		assertFalse(dest.exists());
	}

	/** Ordered only within its group, as the enhancers' classes are within their hierarchy. */
	static class Ranked implements WeakComparable {
		final int group, rank;

		Ranked(int group, int rank) {
			this.group = group;
			this.rank = rank;
		}

		public int weakCompareTo(Object other) {
			Ranked r = (Ranked) other;
			// Ranked values of different groups are not comparable; within a group the result is
			// the rank difference, so rank 1 against rank 3 gives -2.
			return r.group != group ? INVALID : rank - r.rank;
		}
	}

	/** A group emptied by remove leaves the set that orders the enhancers. */
	@Test
	public void weakOrderedSetDropsAnEmptiedGroup() {
		WeakOrderedSet set = new WeakOrderedSet();
		Ranked a = new Ranked(0, 1), b = new Ranked(1, 1), c = new Ranked(2, 1);
		// Each element is alone in its own group.
		set.addAll(Arrays.asList(a, b, c));
		set.remove(b);
		// After b's group is emptied, a and c remain in insertion order.
		assertEquals(Arrays.asList(a, c), new ArrayList(set));
		assertTrue(set.isLast(c));
		set.remove(a);
		set.remove(c);
		assertTrue(set.isEmpty());
		// After every group is emptied the set is empty, and add of b returns true.
		assertTrue(set.add(b));
	}
}
