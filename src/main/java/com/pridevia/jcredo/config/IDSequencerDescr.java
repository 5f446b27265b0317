/*
 * Describes the ID sequencer to use: its class short name, increment step, cluster id and optional
 * table name, with defaults of "SysTimeIDSequencer", 20 and 0. The setters ignore input they
 * cannot use rather than failing.
 */
package com.pridevia.jcredo.config;

import com.pridevia.jcredo.datastore.IDSequencerFactory;
import com.pridevia.util.IntegerProvider;

/**
 * Holds sequencing - desription; sequencing class, inc step & cluster id.
 */
public class IDSequencerDescr {
    String className = "SysTimeIDSequencer";

    Integer incStep, clusterID;

    String tableName;

    public IDSequencerDescr() {
        //field init
        setIncStep(20);
        setClusterID(0);
    }

    final void setClassname(String className) {
        if (className != null && className.length() > 0) {
            // A name missing from IDSequencerFactory's list is dropped silently, and the previous
            // name is kept.
            if (IDSequencerFactory.AVAIL_SEQUENCERS_SHORTCLASSNAMES.contains(className)) {
                this.className = className;
            }
        }
    }

    final void setIncStep(int incStep) {
        // Steps below 1 are raised to 1, so both 0 and -5 store 1.
        this.incStep = IntegerProvider.get(Math.max(1, incStep));
    }

    final void setClusterID(int clusterID) {
        this.clusterID = IntegerProvider.get(clusterID);
    }

    final void setTableName(String tableName) {
        if (tableName != null && tableName.length() > 0) {
            this.tableName = tableName;
        }
    }
}
