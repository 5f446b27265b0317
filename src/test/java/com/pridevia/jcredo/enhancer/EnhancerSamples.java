/*
 * Helpers shared by the enhancer tests: they compile sample sources kept as test resources, copy
 * resources out, build class loaders over directories, and run a main class in a child JVM while
 * capturing its output. Resource names are resolved relative to this class's package, so "sample"
 * and "test" are directories beside it.
 */
package com.pridevia.jcredo.enhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * The enhancer tests' sample classes are test resources (sample/, test/), compiled here into a
 * temporary directory, so that the build's own enhancement of target/test-classes leaves them alone.
 */
final class EnhancerSamples {
	private EnhancerSamples() {
	}

	/** Compiles the .java resources of the directory (beside this class) into out, as Java 8. */
	static void compile(String dir, File out) throws Exception {
		// Only files ending in .java are compiled, so resources such as the .jdo.txt and .xml
		// files are left out.
		File[] sources = resource(dir).listFiles((d, n) -> n.endsWith(".java"));
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null);
		// --release 8 compiles against the Java 8 API and class format; the assertion fails the
		// test on any compile error, whose diagnostics go to System.err because no writer or
		// listener is given.
		assertTrue(javac.getTask(null, fm, null, Arrays.asList("--release", "8", "-d", out.getPath()), null,
				fm.getJavaFileObjectsFromFiles(Arrays.asList(sources))).call());
		fm.close();
	}

	static File resource(String name) throws Exception {
		// The resource URL is turned into a File, which works only while resources are plain
		// directories; a URI inside a jar cannot be made into a File.
		return new File(EnhancerSamples.class.getResource(name).toURI());
	}

	static void copy(String name, File to) throws Exception {
		// Missing parent directories are created so a resource can be copied into a package path,
		// and an existing target is overwritten.
		to.getParentFile().mkdirs();
		try (InputStream in = EnhancerSamples.class.getResourceAsStream(name)) {
			Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** A fresh loader over the directories, so that their classes are loaded from there. */
	static ClassLoader loader(File... dirs) throws Exception {
		URL[] urls = new URL[dirs.length];
		for (int i = 0; i < dirs.length; i++)
			urls[i] = dirs[i].toURI().toURL();
		// Parent-first delegation applies: a class on the test class path is taken from there, and
		// any other class is taken from dirs.
		return new URLClassLoader(urls, EnhancerSamples.class.getClassLoader());
	}

	/**
	 * Runs a main class in a child JVM on the test class path (and extra), in the working
	 * directory dir; returns its output after checking that it exited normally.
	 */
	static String java(File dir, String extra, String... args) throws Exception {
		// The child uses the running JVM's java binary and the same class path, with extra
		// appended after a separator.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path") + File.pathSeparator + extra));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout so that only one stream has to be read.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so a child that writes a lot cannot stall
		// on a full pipe; if the exit code is not 0, the output becomes the assertion message.
		String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// The loop stops at end of stream, where read returns -1; with a non-empty buffer a
		// blocking read never returns 0, so testing for > 0 is enough.
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}
}
