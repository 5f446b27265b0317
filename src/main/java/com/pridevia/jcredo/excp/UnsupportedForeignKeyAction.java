/*
 * Fatal user error for a foreign key whose update or delete action is unsupported; the key is kept
 * as the failed object.
 */
package com.pridevia.jcredo.excp;

import com.pridevia.jcredo.sql.ForeignKey;

import javax.jdo.JDOFatalUserException;

public class UnsupportedForeignKeyAction extends JDOFatalUserException {

    public UnsupportedForeignKeyAction(ForeignKey foreignkey) {
        // An unnamed key reads as NOT_AVAILABLE with no table; a named key fk1 reads as name=fk1
        // of table followed by the primary table's full name.
        super("Unsupported (UPDATE/DELETE) action specified for foreign key name="
                + (foreignkey.getName() == null ?
                        "NOT_AVAILABLE" :
                        foreignkey.getName() +
                                " of table "+foreignkey.getPrimaryTable().getFullName()),
                foreignkey);
    }
}
