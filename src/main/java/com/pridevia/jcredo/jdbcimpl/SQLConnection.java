package com.pridevia.jcredo.jdbcimpl;

import com.pridevia.jcredo.core.CloseSupport;

import java.sql.Connection;

/**
 * A common interface for database connection. 
 */
public interface SQLConnection extends Connection, CloseSupport { }
