package com.pridevia.jcredo.datastore;

import com.pridevia.jcredo.sql.SQLSession;

/**
 * High/low ID sequencer that uses a single sequence, keyed by this sequencer's
 * class name, for all persistent classes.
 *
 * @see HighLowIDSequencer
 */
class SingleEntityIDSequencer extends HighLowIDSequencer {
    /**
     * Taken from the runtime class, so a subclass gets its own sequence key.
     */
    private final String className = getClass().getName();

    SingleEntityIDSequencer() {
        super();
    }

    SingleEntityIDSequencer(int blockSize) {
        super(blockSize);
    }

    SingleEntityIDSequencer(int blockSize, String seqTableName) {
        super(blockSize, seqTableName);
    }

    /**
     * Ignores the session, so every persistent class shares one sequence.
     */
    protected String getClassName(SQLSession conn) {
        return className;
    }
}
