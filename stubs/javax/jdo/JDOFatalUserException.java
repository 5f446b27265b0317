/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo;

public class JDOFatalUserException extends JDOFatalException {
	public JDOFatalUserException(String msg) {
		super(msg);
	}

	public JDOFatalUserException(String msg, Throwable nested) {
		super(msg, nested);
	}

	public JDOFatalUserException(String msg, Throwable[] nested) {
		super(msg, nested);
	}

	public JDOFatalUserException(String msg, Object failedObject) {
		super(msg, failedObject);
	}

	public JDOFatalUserException(String msg, Throwable nested, Object failedObject) {
		super(msg, nested, failedObject);
	}
}
