/*
 * Wraps a SQLException raised during flushing as a JDO data store error with a fixed message.
 */
package com.pridevia.jcredo.excp;

import java.sql.SQLException;

import javax.jdo.JDODataStoreException;

public class FlushFailedException extends JDODataStoreException {

    public FlushFailedException(SQLException sqlexception) {
        super("Flush failed", sqlexception);
    }
}
