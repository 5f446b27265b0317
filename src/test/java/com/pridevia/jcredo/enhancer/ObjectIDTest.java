/*
 * Runs the ObjectID template's main with System.out redirected into a buffer, and passes when the
 * trimmed output ends with true.
 */
package com.pridevia.jcredo.enhancer;

import static org.junit.Assert.assertTrue;

import com.pridevia.jcredo.enhancer.templates.ObjectID;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The application-identity template's own program. */
public class ObjectIDTest {
	/** main round-trips an id through toString and the String constructor and prints the result last. */
	@Test
	public void mainRoundTrips() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ObjectID.main(new String[0]);
		} finally {
			// System.out is restored in finally so that a failing main does not leave later tests
			// printing into the buffer.
			System.setOut(stdout);
		}
		assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").trim().endsWith("true"));
	}
}
