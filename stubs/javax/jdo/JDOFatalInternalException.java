/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo;

public class JDOFatalInternalException extends JDOFatalException {
	public JDOFatalInternalException() {
	}

	public JDOFatalInternalException(String msg) {
		super(msg);
	}

	public JDOFatalInternalException(String msg, Throwable nested) {
		super(msg, nested);
	}

	public JDOFatalInternalException(String msg, Throwable[] nested) {
		super(msg, nested);
	}
}
