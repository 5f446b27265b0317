package com.pridevia.jcredo.excp;

import javax.jdo.JDOUserException;

/**
 * If operation is performed at a different PersistenceManager than it
 * should, this exception will be thrown. For example:
 * <pre>
 * PersistenceManager pm1 = pmf.getPersistenceManager(), pm2 = pmf.getPersistenceManager();
 * pm1.currentTransaction().begin();
 * pm2.currentTransaction().begin();
 * //...
 * pm1.retrieve(instanceToBeRetrievedIntoPM2);
 * // InvalidPersistenceManagerException
 * </pre>
 */
public class InvalidPersistenceManagerException extends JDOUserException {

  /**
   * The message is always the fixed text InvalidPersistenceManager. The instance that was used
   * with the wrong manager becomes the failed object.
   */
  public InvalidPersistenceManagerException(Object offending) {
    super("InvalidPersistenceManager", offending);
  }

}
