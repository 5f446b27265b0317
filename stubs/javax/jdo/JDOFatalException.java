/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo;

public class JDOFatalException extends JDOException {
	public JDOFatalException() {
	}

	public JDOFatalException(String msg) {
		super(msg);
	}

	public JDOFatalException(String msg, Throwable nested) {
		super(msg, nested);
	}

	public JDOFatalException(String msg, Throwable[] nested) {
		super(msg, nested);
	}

	public JDOFatalException(String msg, Object failedObject) {
		super(msg, failedObject);
	}

	public JDOFatalException(String msg, Throwable nested, Object failedObject) {
		super(msg, nested, failedObject);
	}
}
