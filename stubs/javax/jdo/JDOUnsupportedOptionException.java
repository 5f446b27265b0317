/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo;

public class JDOUnsupportedOptionException extends JDOUserException {
	public JDOUnsupportedOptionException() {
	}

	public JDOUnsupportedOptionException(String msg) {
		super(msg);
	}

	public JDOUnsupportedOptionException(String msg, Throwable nested) {
		super(msg, nested);
	}
}
