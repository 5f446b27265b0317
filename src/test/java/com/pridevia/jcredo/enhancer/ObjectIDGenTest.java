package com.pridevia.jcredo.enhancer;

import static org.junit.Assert.assertEquals;

import com.pridevia.jcredo.enhancer.util.ObjectIDGen;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The object-id generator, run in a child JVM in a directory holding cheffotest.xml (test/), which
 * names Order (id class genclass) and Event (id class EventKey).
 */
public class ObjectIDGenTest {
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static final String PKG = "com.pridevia.jcredo.enhancer.test.";
	private static String output;
	private static ClassLoader generated;

	@BeforeClass
	public static void generate() throws Exception {
		File pc = tmp.newFolder("pc");
		EnhancerSamples.compile("test", pc);
		EnhancerSamples.copy("test/cheffotest.xml", new File(tmp.getRoot(), "cheffotest.xml"));
		File classes = tmp.newFolder("classes");
		output = EnhancerSamples.java(tmp.getRoot(), pc + File.pathSeparator + classes, ObjectIDGen.class.getName());
		generated = EnhancerSamples.loader(classes);
	}

	/** main round-trips a new genclass through toString and the String constructor. */
	@Test
	public void mainGeneratesIdClassThatRoundTrips() throws Exception {
		// the last lines: the id, the id read back from it, whether the two are equal, the time taken
		String[] lines = output.trim().split("\\R");
		assertEquals(output, "true", lines[lines.length - 2]);
		assertEquals(lines[lines.length - 4], lines[lines.length - 3]);
		assertEquals(PKG + "genclass", generated.loadClass(PKG + "genclass").getName());
	}

	/**
	 * A String key holding the delimiter and escaper, or ending with the escaper, a Date and an
	 * Integer key read back as written.
	 */
	@Test
	public void keysRoundTrip() throws Exception {
		Class<?> gen = generated.loadClass(PKG + "genclass");
		Object id = gen.newInstance();
		gen.getField("number").setInt(id, -5);
		gen.getField("name").set(id, "a|b\\|c\\");
		assertRoundTrip(id);
		gen.getField("name").set(id, "a\\");
		assertRoundTrip(id);
		Class<?> event = generated.loadClass(PKG + "EventKey");
		id = event.newInstance();
		event.getField("at").set(id, new Date(1700000000123L));
		event.getField("room").set(id, 12);
		assertRoundTrip(id);
	}

	private static void assertRoundTrip(Object id) throws Exception {
		Object back = id.getClass().getConstructor(String.class).newInstance(id.toString());
		for (Field f : id.getClass().getFields())
			assertEquals(f.getName(), f.get(id), f.get(back));
	}
}
