/*
 * Chooses, builds and initializes the configured sequencer, then delegates each generateKey call
 * to it. init resolves the class name, SysTimeIDSequencer when none is given, through
 * ClassResolver, instantiates it with the first declared constructor taking as many parameters as
 * there are arguments, and calls init on it when it implements SequencerInit. Failures surface as
 * JDOFatalUserException, and init must succeed before generateKey, which otherwise has no
 * sequencer to call.
 */
package com.pridevia.jcredo.datastore;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.ClassResolver;
import com.pridevia.jcredo.core.IDSequencer;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.sql.ConnectionProvider;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jdo.JDOFatalUserException;

/**
 * Factory for sequencer and sequencer wrapper
 */
public class IDSequencerFactory implements IDSequencer {

    public static final String SYSTIME_SEQUENCER = "SysTimeIDSequencer";
    public static final String DB_SEQUENCER = "DBSequencer";

    /**
     * Short names of the sequencer classes known here, including the two exposed as constants.
     */
    public static final Set AVAIL_SEQUENCERS_SHORTCLASSNAMES = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
        SYSTIME_SEQUENCER, "HighLowIDSequencer",
        "SingleEntityIDSequencer", DB_SEQUENCER})));

    private String sequencerName = SYSTIME_SEQUENCER;
    private IDSequencer sequencer;

    /**
     * Inizializza questa factory
     */
    public void init(String impl, Object[] args, ConnectionProvider connectionProvider,
                     DBDictionary dict) {
        // A null args array is treated as empty, which selects a no-argument constructor.
        if (args == null)
            args = new Object[0];
        if (impl != null)
            this.sequencerName = impl;
        try {
            sequencer = (IDSequencer)newSequencerInstance(args);
            if (sequencer instanceof SequencerInit)
                ((SequencerInit)sequencer).init(connectionProvider, dict);
        } catch (Exception e) {
            // Exceptions thrown by newSequencerInstance itself are caught here too and rewrapped,
            // so callers always see this single message.
            throw new JDOFatalUserException("Sequencer init failed", e, new Object[] {impl, args});
        }
    }

    /**
     * Instantiates the configured sequencer with the first declared constructor
     * whose parameter count matches the given arguments.
     */
    private Object newSequencerInstance(Object[] args) {
        ClassResolver resolver = new ClassResolver();
        resolver.init(null, this);
        Class c = resolver.forName(sequencerName);
        Constructor[] ctrs = c.getDeclaredConstructors();
        // Matching is by count only, in declaration order; e.g. HighLowIDSequencer with one
        // argument picks its int constructor, and an argument of the wrong type makes newInstance
        // fail.
        for (int i = 0; i < ctrs.length; i++)
            if (ctrs[i].getParameterTypes().length == args.length)
                try {
                    return ctrs[i].newInstance(args);
                } catch (Exception e) {
                    throw new JDOFatalUserException("Cannot init Sequencer", e);
                }
        throw new JDOFatalUserException("Matching sequencer not found", new Object[] {
            sequencerName, args});
    }

    public IDSequencer getSequencer() {
        return sequencer;
    }

    /**
     * {@inheritDoc}
     */
    public long generateKey(ClassMetaData classMetaData, Object connectionProvider) {
        return getSequencer().generateKey(classMetaData, connectionProvider);
    }

}
