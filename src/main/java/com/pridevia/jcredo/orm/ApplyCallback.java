/*
 * Callback contract: implementations apply their work to a SQLSession.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.sql.SQLSession;

public interface ApplyCallback {
    void applyTo(SQLSession session);
}
