package com.pridevia.jcredo.excp;

import javax.jdo.JDOUserException;

/**
 * If developer tries to invoke an operation for which there is no sense in
 * the current state of the object (instance), this exception will be thrown.
 */
public class InvalidAction extends JDOUserException {

    /**
     * Carries only the fixed message, with no failed object.
     */
    public InvalidAction() {
        super("Requested state transition is invalid");
    }
}
