/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The root of the JDO exceptions: a message, nested exceptions and the object that failed.
 */
public class JDOException extends RuntimeException {
	private final Throwable[] nested;
	private final transient Object failed;

	public JDOException() {
		this(null, (Throwable[]) null, null);
	}

	public JDOException(String msg) {
		this(msg, (Throwable[]) null, null);
	}

	public JDOException(String msg, Throwable nested) {
		this(msg, new Throwable[] { nested }, null);
	}

	public JDOException(String msg, Throwable[] nested) {
		this(msg, nested, null);
	}

	public JDOException(String msg, Object failedObject) {
		this(msg, (Throwable[]) null, failedObject);
	}

	public JDOException(String msg, Throwable nested, Object failedObject) {
		this(msg, new Throwable[] { nested }, failedObject);
	}

	public JDOException(String msg, Throwable[] nested, Object failedObject) {
		super(msg);
		this.nested = nested;
		this.failed = failedObject;
	}

	public Throwable getCause() {
		return (nested == null || nested.length == 0) ? null : nested[0];
	}

	public Object getFailedObject() {
		return failed;
	}

	public Throwable[] getNestedExceptions() {
		return nested;
	}

	public void printStackTrace(PrintStream s) {
		printStackTrace(new PrintWriter(s, true));
	}

	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (nested != null) {
			for (int i = 1; i < nested.length; i++) {
				if (nested[i] != null) {
					s.println("NestedThrowable:");
					nested[i].printStackTrace(s);
				}
			}
		}
	}
}
