/*
 * Gives each persistent class a numeric class ID that is stored in a database table with CUID,
 * CLASSID and CLASSNAME columns, and caches the mapping in memory by ID and by name. The
 * constructor defines the table from configuration; when the name is configured as none there is
 * no table and IDs fall back to the class hash. init must then run to open a session, create the
 * table if it is absent and load all rows. getClassId looks up a class by name; on a miss it
 * re-reads the row by name, or else inserts a row with a fresh CUID and retries when the insert
 * fails. Free CUIDs are chosen from a set of used values and a running maximum.
 */
package com.pridevia.jcredo.jdbcimpl;

import com.pridevia.jcredo.core.ClassIDRegister;
import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.JcredoExtension;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.dbschema.ResultSetGetter;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ConnectionProvider;
import com.pridevia.jcredo.sql.DeleteStatement;
import com.pridevia.jcredo.sql.QueryRequest;
import com.pridevia.jcredo.sql.ResultSetFactory;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.SqlConnectionManager;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.jcredo.sql.UpdateEntry;
import com.pridevia.jdbc.ResultSetList;
import com.pridevia.jdbc.RowObjectFactory;
import com.pridevia.util.IntegerProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.jdo.JDOFatalException;

public class ClassIDHandler  extends ClassIDRegister {
    private final DBDictionary dictionary;
    private final JcredoPersistenceManagerFactory factory;


    /**
     * Null when no class ID table is configured, which is what hasNoTable checks.
     */
    private Table classIdTable;
    private Column cuidColumn;
    private Column classIdColumn;
    private Column classNameColumn;

    private SQLSession session;

    private Map descriptorsById;
    private Map descriptorsByName;

    /**
     * Holds CUIDs loaded from the table or handed out here, including those whose insert failed.
     * Together with maxId, the highest such value, this set drives nextFreeId.
     */
    private Set usedIds;
    private int maxId;

    /**
     * Upper bound for CUIDs, which are shifted into the class ID starting at bit 48.
     */
    private static final int MAX_ID = 0xFFFF;

    private java.util.Random random;

    private static class ClassIDDescr {
        String className;
        Long classId;
        Integer cuid;
    }

    ClassIDHandler(JcredoPersistenceManagerFactory factory,DBDictionary dd) {
        this.dictionary = dd;
        this.factory = factory;

        descriptorsById = new HashMap(32);
        descriptorsByName = new HashMap(32);
        usedIds = new HashSet(32);
        maxId = -1;

        defineTable();
    }


    /**
     * Any error while closing is ignored, including a null session when init skipped setup.
     */
    protected void close()  {
        try {
            session.getExecutor().close2();
        }
        catch (Exception x) {
        }
    }

    private boolean hasNoTable() {
        return classIdTable == null;
    }

    /**
     * Without a table the ID is the class hash. Otherwise it comes from a cached descriptor or a
     * newly registered one, which needs the session that init creates.
     */
    public Object getClassId(ClassMetaData  meta) throws SQLException {
        if (hasNoTable())
            return new Long(meta.getHash());
        ClassIDDescr descr = (ClassIDDescr)descriptorsByName.get(meta.getName());
        if (descr == null)
            descr = registerClass(meta);
        return descr.classId;
    }

    /**
     * The map is keyed by Long, so a Number of another type, such as an Integer, finds nothing and
     * yields null.
     */
    public String getClassName(Number classId) {
        ClassIDDescr descr = (ClassIDDescr)descriptorsById.get(classId);
        if (descr == null)
            return null;
        return descr.className;
    }

    public Collection getRegisteredClassNames() {
        return new ArrayList(descriptorsByName.keySet());
    }

    /**
     * Deletes the row that matches both the CUID and the class ID, then commits. It does nothing
     * for a class missing from the name cache, which is always the case when there is no table.
     */
    public void remove(String className) throws SQLException {
        ClassIDDescr descr = (ClassIDDescr)descriptorsByName.get(className);
        if (descr != null) {
            session.getExecutor().reset();
            try {
                DeleteStatement delSts = session.newCollectionSet();
                delSts.addColumnValue(cuidColumn,descr.cuid);
                delSts.addColumnValue(this.classIdColumn,descr.classId);
                session.addPending(delSts,null);
                session.flushAll();
                session.getExecutor().commit2();
            }
            finally {
                session.getExecutor().close2();
            }
        }
    }

    private ClassIDDescr registerClass(ClassMetaData meta) throws SQLException {
        ClassIDDescr  result = new ClassIDDescr();
        result.className = meta.getName();
        // Takes the low 32 bits of the class hash and puts the low byte of the hierarchy level in
        // bits 56-63; the CUID is ORed in at bit 48 below. For example, hash 0x12345678, level 2
        // and CUID 3 give 0x0203000012345678.
        long baseId = ((0xFFFFFFFFL) & meta.getHash()) | ((0xFF & (long)meta.getHierarchyLevel())<<56);
        SQLException ex = null;
        session.getExecutor().reset();
        try {
            // check repetition
            ResultSetList lst;
            {
                // check existing information
                QueryRequest qr = newQuery();
                // Another factory may already have registered this class, so the table is first
                // queried by class name. The first matching row, if any, is cached and returned
                // without inserting anything.
                qr.addColumnValue(classNameColumn,result.className);
                qr.setSimple(false);
                session.executeQuery(qr);
                lst = ResultSetFactory.query(session,-1,new CIDCreator());
                try {
                    for (Iterator it = lst.iterator();it.hasNext();) {
                        ClassIDDescr found = (ClassIDDescr)it.next();
                        addDescriptor(found);
                        return found;
                    }
                }
                finally {
                    lst.close();
                }
            }
            // Makes up to 11 insert attempts. Each failed attempt is rolled back, and its CUID
            // stays marked as used. For example, with maxId 4 the first attempt tries 5; if that
            // fails, the retry tries 16 (5 + 11) unless 16 is taken.
            for (int i=0;i < 11;i++)  {
                ex = null;
                try {
                    result.cuid = nextFreeId(result.cuid);
                    result.classId = new Long(baseId | (((long)result.cuid.intValue()) << 48));
                    {
                        UpdateEntry ue = session.newFieldSet();
                        ue.addColumn(cuidColumn,result.cuid);
                        ue.addColumn(classIdColumn,result.classId);
                        ue.addColumn(classNameColumn,result.className);
                        session.addPending(ue,null);
                    }
                    session.flushAll();
                    session.getExecutor().commit2();
                    break;
                }
                catch (SQLException x) {
                    ex = x;
                    session.getExecutor().rollback2();
                }
            }
            // ex is reset at the start of each attempt and a success breaks out of the loop, so ex
            // is non-null only when every attempt failed.
            if (ex != null)
                throw ex;
            addDescriptor(result);
            return result;
        }
        finally {
            // Runs on every exit, including the early return of an existing row.
            session.getExecutor().close2();
        }
    }


    /**
     * Without a table this returns early and leaves the session null.
     */
    public void init(ConnectionProvider provider) throws SQLException {
        if (hasNoTable())
            return;

        SqlConnectionManager connMan = new SqlConnectionManager(provider,dictionary);
        session =  new SQLSession(null,dictionary);
        session.setExecutor(connMan);
        prepareTable();
    }

    private void prepareTable() throws SQLException {
        ensureTable();
        loadDescriptors();
    }


    /**
     * Fails fatally once more than MAX_ID CUIDs are in use. A first attempt raises maxId by one
     * while it is below MAX_ID, or otherwise probes from a random start with step 7. A retry
     * probes from the previous CUID with step 11. The chosen CUID is marked as used and maxId is
     * raised to it.
     */
    private Integer nextFreeId(Integer last) throws SQLException {
        Integer result;
         if  (usedIds.size() > MAX_ID)
             throw new  JDOFatalException("Class table contains max elements: "+usedIds.size(),IntegerProvider.get(usedIds.size()));
         if (last == null) {
             if (maxId < MAX_ID)
                 result = IntegerProvider.get(++maxId);
             else
                 result = probeId(-1,7);
         }
         else
             result = probeId(last.intValue(),11);
        usedIds.add(result);
        maxId = Math.max(maxId,result.intValue());
        return result;
    }

    private java.util.Random random() {
        if (random == null)
            this.random = new Random();
        return random;
    }

    /**
     * A negative base means starting from a random value. Each probe reduces the base modulo
     * MAX_ID, so the search wraps around; for example, from base 65530 with step 11, if 65530 is
     * used the next check is 65541 % 65535 = 6.
     */
    private Integer probeId(int base,int shift) {
        if (base < 0)
            base = random().nextInt(MAX_ID+1);
      while (true) {
          base %= MAX_ID;
          Integer result = IntegerProvider.get(base);
          if (!usedIds.contains(result))
              return result;
          else
              base += shift;
      }
    }


    /**
     * Selects every table column. CIDCreator reads them by position as CUID, CLASSID and
     * CLASSNAME, which is the order in which defineTable adds them.
     */
    private  QueryRequest newQuery() {
        QueryRequest qr = new QueryRequest(dictionary);
        for (Iterator it = classIdTable.getColumns();it.hasNext();)
            qr.addColumn((Column)it.next());
        return qr;
    }


    /**
     * Fills both caches, maxId and usedIds from every existing row, then closes the executor.
     */
    private  void loadDescriptors() throws SQLException {
        session.executeQuery(newQuery());
        CIDCreator creator = new CIDCreator();
        ResultSetList rl = ResultSetFactory.query(session,-1,creator);
        for (Iterator it = rl.iterator();it.hasNext();)
            addDescriptor((ClassIDDescr)it.next());
        rl.close();
        session.getExecutor().close2();
    }

    private void addDescriptor(ClassIDDescr descr) {
        descriptorsById.put(descr.classId,descr);
        descriptorsByName.put(descr.className,descr);
        // Keeping maxId and usedIds in step with the stored rows stops nextFreeId from handing out
        // a CUID that is already in the table.
        maxId = Math.max(maxId,descr.cuid.intValue());
        usedIds.add(descr.cuid);
    }


    private class CIDCreator implements RowObjectFactory {

        /**
         * Reads through the session's ResultSetGetter by column position rather than from rs.
         */
        public Object createObject(ResultSet rs) throws SQLException {
            ResultSetGetter getter = session.getResultSetGetter();
            ClassIDDescr descr = new ClassIDDescr();
            descr.cuid = IntegerProvider.get(getter.getInt(1));
            descr.classId = new Long(getter.getLong(2));
            descr.className = getter.getString(3);
            return descr;
        }

    }


    /**
     * Creates the table with the dictionary's DDL, and commits, only when the table does not exist
     * yet. Any SQLException is passed to SQLExcp.fatal.
     */
    private void ensureTable() {
        try {
            if (tableExists())
                return;
            else {
                // create table
                Buf cmdBuf = createTableBuf();
                session.getExecutor().executeDirectAfterFlush(cmdBuf);
                session.getExecutor().commit2();
            }
        }
        catch (SQLException x) {
            SQLExcp.fatal(x);
        }
    }

    private boolean tableExists() throws SQLException {
       return session.getExecutor().hasObject(classIdTable.getName() ,null);
    }


    /**
     * Leaves classIdTable null when the configured name counts as none, and uses a default name
     * when it is null. CUID is the primary key, so inserting a duplicate CUID fails, which sends
     * registerClass into its retry.
     */
    private void defineTable() {
        String tName = factory.getConfiguration().getDBSchema().getClassIdTableName();
        if (JcredoExtension.isNone(tName))
            return;
        classIdTable = new Table(tName != null ? tName : "RFLX_CLASS_MAPPING");
        cuidColumn = classIdTable.addColumn("CUID",4);
        cuidColumn.setPrimaryKey(true);
        classIdColumn = classIdTable.addColumn("CLASSID",5);
        classNameColumn = classIdTable.addColumn("CLASSNAME",18);
        // A configured length of zero or less falls back to 1500 for the class name column.
        int stringColumnLength = factory.getConfiguration().getDBSchema().getClassIdTableClassNameColumnLength();
        if (stringColumnLength <= 0)
            stringColumnLength = 1500;
        classNameColumn.setLength(stringColumnLength);
    }

    private Buf createTableBuf() {
        return dictionary.ddsCreateTable(classIdTable);
    }

    private Buf dropTableBuf() {
        return dictionary.ddsDropTable(classIdTable);
    }

}
