/*
 * Serves as the base for expressions over a collection or map path. Subclasses bind to their query
 * node and supply an isEmpty check. isCollectionFilter decides from a node's post-order nodes
 * whether that node is treated as a collection.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.query.QueryNode;
import com.pridevia.jcredo.sql.SQLSession;

import java.util.Collection;
import java.util.Iterator;

import javax.jdo.JDOUserException;

abstract class CollectionOrMapExpression extends Expression {


    CollectionOrMapExpression(SQLSession context) {
        super(context);
    }

    abstract CollectionOrMapExpression setNode(QueryNode node);

    abstract BooleanExpression isEmptyCheck();

    protected static final void throwIsEmptyError() {
        throw new JDOUserException("isEmpty can be applied on Collectoin or Map only");
    }

    /**
     * Scans in order and stops at the first code that decides the case: 40 gives false, while 20,
     * 24 or 39 give true. An empty list, or one with none of these codes, gives false.
     */
    static final boolean isCollectionFilter(Collection childNodes) {
        for (Iterator i = childNodes.iterator(); i.hasNext();) {
            switch (((QueryNode) i.next()).getType()) {
                case 40: {
                    return false;
                }
                case 20:
                case 24:
                case 39: {
                    return true;
                }

            }
        }
        return false;
    }

}
