/*
 * Base for SQL statement builders: it tracks the tables a statement uses, each with an alias, plus
 * an owner object, while subclasses produce the text through buildStatement(). reset() clears both
 * so the builder can be reused. Equality is by identity.
 */
package com.pridevia.jcredo.sql;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SqlStatementBuilder {
    //////////////////////////////////////////////////////
    // members
    protected Map attributes;
    private Object owner;

    /////////////////////////////////////////////////
    // constructor
    public SqlStatementBuilder() {
        super();
        // Maps each table to its alias in registration order, so tableIterator() yields tables as
        // they were registered.
        attributes = new LinkedHashMap(4);
    }

    public void reset() {
        attributes.clear();
        owner = null;
    }

    public final void setOwner(final Object obj) {
        owner = obj;
    }

    public final Object getOwner2() {
        return owner;
    }

    public abstract Buf buildStatement();

    private final String nextTableAlias() {
        // Builds the alias from the count before insertion: the first table gets t1, the second
        // t2.
        return String.valueOf(new StringBuffer("t").append(attributes.size() + 1));
    }

    public final SqlStatementBuilder registerTable(final Table table) {
        // Registering the same table again keeps its first alias. With usesAliases() false, the
        // empty alias is still stored and still counts toward later numbering.
        if (!attributes.containsKey(table)) {
            String alias = "";
            if (usesAliases())
                alias = nextTableAlias();

            attributes.put(table, alias);
        }
        return this;
    }

    protected Iterator tableIterator() {
        return attributes.keySet().iterator();
    }

    protected String aliasFor(final Table table) {
        return (String) attributes.get(table);
    }

    protected boolean usesAliases() {
        return true;
    }

    public final boolean equals(final Object obj) {
        return obj == this;
    }

    public final int hashCode() {
        return super.hashCode();
    }
}
