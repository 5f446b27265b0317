/*
 * Converts any throwable into an SQLException. An SQLException passes through unchanged; anything
 * else is wrapped with an optional message prefix, a fixed SQLState and the throwable as cause.
 * Class initialization also creates the logger that subclasses share.
 */
package com.pridevia.jcredo.hara;

import com.pridevia.jcredo.logging.JcredoLogManager;

import java.sql.SQLException;
import java.util.logging.Logger;

class SqlExceptionSupport
{

    SqlExceptionSupport()
    {
    }

    protected static final SQLException toSqlException(final Throwable tw)
    {
        // With no prefix, the message is tw's own.
        return wrapException(tw, null);
    }

    protected static final SQLException wrapException(final Throwable tw, final String message)
    {
        // An SQLException is returned as is, keeping its own message and state.
        if(tw instanceof SQLException)
            return (SQLException)tw;
        final SQLException sqle;
        // With a prefix, "Read failed" and a cause message "timeout" give "Read failed timeout"; a
        // cause without a message gives "Read failed null". tw must not be null, since getMessage
        // is called on it.
        if(message != null)
            sqle = new SQLException((new StringBuilder(String.valueOf(message))).append(" ").append(tw.getMessage()).toString(), "Unexpected exception");
        else
            sqle = new SQLException(tw.getMessage(), "Unexpected exception");
        // The original throwable stays reachable through getCause().
        sqle.initCause(tw);
        return sqle;
    }

    /**
     * Used as the SQLState of every wrapped exception.
     */
    public static final String UNEXPECTED_MESSAGE = "Unexpected exception";
    static Class cachedClass;
    protected static final Logger logger;

    // the logger is named after this class, which is looked up by name
    static
    {
        // cachedClass is still null at this point, so the lookup by name always runs once.
        logger = JcredoLogManager.getLogger(cachedClass != null ? cachedClass : (cachedClass = loadClass("com.pridevia.jcredo.hara.SqlExceptionSupport")));
    }

    // load class
    static final Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            // A missing class surfaces as an Error, which fails the static initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
