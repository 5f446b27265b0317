/*
 * Checks in-place enhancement by the Ant task. Sample classes are compiled into a temporary tree,
 * with their metadata copied in as package.jdo. A build file declaring the task is then written,
 * and Ant runs it in a child JVM whose output must report success.
 */
package com.pridevia.jcredo.enhancer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.jdo.spi.PersistenceCapable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Ant task com.pridevia.jcredo.ant.Enhancer, run by Ant in a child JVM (the task clears the
 * JDOImplHelper registry of the JVM it runs in).
 */
public class AntEnhancerTaskTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * With its one source path entry and no destination, the task enhances in place the classes of
	 * the .jdo found there; it analyzes by default, so the aware Reader is enhanced too, and as
	 * overwrite is false each replaced class is kept as Name.class~pjc.
	 */
	@Test
	public void enhancesInPlace() throws Exception {
		File classes = tmp.newFolder("classes");
		EnhancerSamples.compile("sample", classes);
		File pkg = new File(classes, "com/pridevia/jcredo/enhancer/sample");
		EnhancerSamples.copy("sample/sample.jdo.txt", new File(pkg, "package.jdo"));
		// Reader is read before the build so its backup can later be compared byte for byte with
		// the unenhanced class.
		byte[] reader = Files.readAllBytes(new File(pkg, "Reader.class").toPath());
		Files.write(new File(tmp.getRoot(), "build.xml").toPath(), ("<project default=\"enhance\">"
				+ "<taskdef name=\"jdoenhance\" classname=\"com.pridevia.jcredo.ant.Enhancer\"/>"
				+ "<target name=\"enhance\"><jdoenhance sourcepath=\"classes\"/></target></project>").getBytes("UTF-8"));

		// The child JVM works in the temporary root, so the relative sourcepath "classes" in
		// build.xml resolves to the compiled tree; the empty extra adds no class path entry of its
		// own.
		String log = EnhancerSamples.java(tmp.getRoot(), "", "org.apache.tools.ant.Main");
		assertTrue(log, log.contains("BUILD SUCCESSFUL"));
		assertArrayEquals(reader, Files.readAllBytes(new File(pkg, "Reader.class~pjc").toPath()));
		// Item is loaded without initializing it, through a new loader over the classes directory,
		// so the enhanced class file on disk is what gets checked.
		assertTrue(PersistenceCapable.class.isAssignableFrom(
				Class.forName("com.pridevia.jcredo.enhancer.sample.Item", false, EnhancerSamples.loader(classes))));
	}
}
