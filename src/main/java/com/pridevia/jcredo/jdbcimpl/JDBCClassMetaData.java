/*
 * Class metadata for the JDBC backend, holding a ClassMapper and an optional ID sequencer.
 * afterProcessClass creates the sequencer from class extensions and a mapper bound to the
 * factory's schema, then runs the superclass step. Later, primaryMap initializes the mapper's
 * tables and records the primary key column type, while map only makes sure the mapper is
 * initialized. Calling map before the mapper exists throws a fatal internal exception.
 */
package com.pridevia.jcredo.jdbcimpl;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.ClassMetaDataImpl;
import com.pridevia.jcredo.core.ClassResolver;
import com.pridevia.jcredo.core.IDKey;
import com.pridevia.jcredo.core.IDSequencer;
import com.pridevia.jcredo.metadata.MetaClass;
import com.pridevia.jcredo.orm.ClassMapper;
import com.pridevia.jcredo.sql.Schema;

import java.sql.SQLException;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;

public final class JDBCClassMetaData extends ClassMetaDataImpl {
    private ClassMapper mapper;
    private IDSequencer sequencer;

    /**
     * Stays -1 until primaryMap reads the primary key column type from the mapper.
     */
    private byte desiredIdentityType = -1;

    public JDBCClassMetaData(Object source, Class cls ) {
        super(source,cls);
    }

    public ClassMapper getMapper() {
        return mapper;
    }

    protected void primaryMap() {
        mapper.initializeTables();
        desiredIdentityType = mapper.getPrimaryKeyColumnType();
    }

    protected void map() {
        if (mapper == null)
            throw new JDOFatalInternalException("ClassMetaData for class "+getName()+" not ready for mapping");
        mapper.ensureInitialized();
    }



    protected void createMapper(Ctx ctx) throws SQLException {
        JDBCPersistenceManagerFactory jdbcFactory = (JDBCPersistenceManagerFactory)ctx.getFactory();
        // The "schema" extension chooses the schema; when that extension is absent, null is passed
        // to getSchema.
        Schema schema = jdbcFactory.getSchema(getStringExtension("schema",null));
        mapper = new ClassMapper(this,jdbcFactory,schema);
    }


    /**
     * Shared by every class that uses pk-auto-generate; it returns temporary unique keys from
     * IDKey.
     */
    private static IDSequencer tempSequencer = new IDSequencer()  {
        public final long generateKey(ClassMetaData cls, Object pc) {
            return IDKey.nextTempUnique();
        }
    };

    /**
     * pk-auto-generate takes precedence over id-sequencer, and with neither, null is returned. A
     * named sequencer class is resolved relative to this class and must implement IDSequencer, or
     * a fatal user exception is thrown.
     */
    protected IDSequencer createSequencer() {
        if (this.getBooleanExtension("pk-auto-generate",false)) {
            this.setAutoGenerate(this);
            return tempSequencer;
        }
        String sequencerClassName = getStringExtension("id-sequencer",null);
        if (sequencerClassName != null) {
            ClassResolver resolver = new ClassResolver();
            resolver.init(null,getClazz());
            Object created = resolver.createObject(sequencerClassName);
            if (!(created instanceof IDSequencer))
                throw new JDOFatalUserException("Invalid sequencer class, doesn't implement IDSequencer",sequencerClassName);
            return (IDSequencer)created;
        }
        return null;
    }

    protected void afterProcessClass(Ctx ctx, MetaClass mc) throws SQLException  {
        // The sequencer and mapper both exist before super.afterProcessClass runs.
        this.sequencer =  createSequencer();
        createMapper(ctx);
        super.afterProcessClass(ctx,mc);
    }


    public IDSequencer getSequencer() {
        return this.sequencer;
    }

    public byte getDesiredDSIdentityType() {
        return desiredIdentityType;
    }
}
