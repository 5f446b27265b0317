/*
 * Callback run for an indexed entry of a builder within a session; NO_OP does nothing.
 */
package com.pridevia.jcredo.sql;

public interface EntryHandler {

        static final EntryHandler NO_OP = new EntryHandler() {
            public final void handle(final BaseSqlBuilder queryBuilder, final int i, final SQLSession context) {
            }
        };

        void handle(BaseSqlBuilder queryBuilder, int i, SQLSession session);

    }
