/*
 * Joins the List contract with size-known and close operations.
 */
package com.pridevia.jdbc;

import java.util.List;

public interface ResultSetList extends List, 
                                       SizedCloseableCollection {

}
