package com.pridevia.jcredo.datastore;

import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.sql.ConnectionProvider;

import java.sql.SQLException;

/**
 * Optional interface responsible for initializing an ID sequencer.
 */
public interface SequencerInit {
    /**
     * Initializes the ID sequencer.
     */
    void init(ConnectionProvider connProvider, DBDictionary dbdict) throws SQLException;

}
