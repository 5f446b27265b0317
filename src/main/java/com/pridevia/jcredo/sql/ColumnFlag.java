/*
 * Pairs a column with its sort direction; a true flag means ascending.
 */
package com.pridevia.jcredo.sql;

public class ColumnFlag {
    final Column column;
    final boolean ascending;

    public ColumnFlag(final Column column, final boolean flag) {
        super();
        this.column = column;
        ascending = flag;
    }

}
