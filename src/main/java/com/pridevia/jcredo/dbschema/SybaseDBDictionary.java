package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.dbschema.sqltype.LenLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenScaleLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenScaleType;
import com.pridevia.jcredo.dbschema.sqltype.LenType;
import com.pridevia.jcredo.dbschema.sqltype.LiteralType;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.util.MessageFormat;
import com.pridevia.util.StringUtils;

import java.sql.Types;

/**
 * Sybase database dictionary.
 */
public class SybaseDBDictionary extends BaseDBDictionary {
   /**
    * Bracket characters that wrap the LIKE wildcards _ and % so they match literally.
    */
   public static final char ESCAPE_CHAR_OPEN ='[';
   public static final char ESCAPE_CHAR_CLOSE= ']';
   
   /** Identity column added to created tables */ 
   protected String uniqueIdColumnName = "LOCK_UNIQUE_ID";

    public SybaseDBDictionary(DBMetaData dbdata) {
        super(dbdata);
        dictName = "Sybase DBDictionary";
    
    }
    
	public void customizeTypeMap(DBTypeMap map) {
		map.registerBooleanType(new LiteralType(Types.BIT, "TINYINT"));
		map.registerCharType(new LenType(Types.CHAR, "CHAR", 1));
		map.registerByteType(new LiteralType(Types.TINYINT, "SMALLINT"));
		map.registerShortType(new LiteralType(Types.SMALLINT, "SMALLINT"));
		map.registerIntType(new LiteralType(Types.INTEGER, "INT"));
		LenScaleType TYPE_NUMERIC =
			new LenScaleType(Types.BIGINT, "NUMERIC", 19, 0);
		map.registerLongType(
			new LenScaleLimitedType(
				TYPE_NUMERIC,
				19,
				0));
		map.registerFloatType(
			new LenScaleLimitedType(
				new LenScaleType(Types.REAL, "NUMERIC", 18, 4),
				38,
				9));
		map.registerDoubleType(
			new LenScaleLimitedType(
				new LenScaleType(Types.DOUBLE, "NUMERIC", 38, 10),
				38,
				19));
		map.registerBigIntType(
			new LenScaleLimitedType(
				new LenScaleType(Types.BIGINT, "NUMERIC", 30, 0),
				38,
				0));
		map.registerBigDecimalType(
			new LenScaleLimitedType(
				new LenScaleType(Types.DECIMAL, "NUMERIC", 38, 10),
				38,
				19));
		map.registerStringType(new LenType(Types.LONGVARCHAR, "VARCHAR", 8000).disablePKOnDefault());
		map.registerDateType(new LiteralType(Types.TIMESTAMP, "DATETIME"));
		map.registerLocaleType(new LenLimitedType(new LenType(Types.VARCHAR, "VARCHAR", 64), 8000));
		map.registerBlobType(new LiteralType(Types.BLOB, "IMAGE"));
		map.registerClobType(new LiteralType(Types.CLOB, "TEXT"));
	}


	public String getPingSQL() {
		return "select user";
	}

	/**
	 * Return the appropriate SQL to get the datastore transaction time.
	 */
	public Buf getTransactionTime() {
		// signal that this is a single statement and not a procedure.
		return Buf.singleStatement ("select getdate()");
	}

	/**
	 * Return the FOR UPDATE suffix for the <code>SELECT</code> SQL.
	 */
	public String getForUpdateSuffix() {
		return " FOR UPDATE AT ISOLATION SERIALIZABLE";
	}
    /**
     * A defined setting replaces the default identity column name, and a setting that
     * Configuration treats as null turns the column off.
     */
    public void init(Configuration conf) {
        super.init(conf);
        String val =  conf.getDBDictDescr().getSybaseUniqueIdColumnName();
        if(Configuration.isDefined(val)) {
            if(Configuration.isNull(val)) {
            	val = null;
            }
            // A null name makes ddsCreateTable skip the extra ALTER TABLE.
            this.uniqueIdColumnName = val;
        }
    }
	
	

	public int supportsPessimisticLocking() {
		return -1;
	}
	/**
	 * This helper method gives a subclass a chance to control the inclusion of column sql when using `add` instead
	 * of the default `add column`. Here the column sql is left out when adding.
	 */
	protected boolean useColumnInAddDropColumn(boolean add) {
		return !add;
	}

	/**
	 * Data definition statements are executed with auto-commit.
	 */
	public boolean ddsAutoCommit() {
		return true;
	}

	public boolean supportsBatchUpdates() {
		return false;
	}


	/**
		  * Overridden to false.
		  */
		 protected boolean useParenthesisInAlterStatement(boolean alter) {
			 return false;
		 }


		 /**
		  * Sybase wants "NULL" in the allow nulls.
		  */
		protected boolean requiresNullInAllowNulls() {
			 return true;
		 }      

	
	/**
	 * Return the create table SQL.
	 */
	public Buf ddsCreateTable(Table table) {
		Buf buf = super.ddsCreateTable(table);
		// The identity column is added by a dependent ALTER TABLE that follows the CREATE TABLE,
		// not inside the column list.
		if (this.uniqueIdColumnName != null) {
			Buf dps = new Buf();
			String tableName = table.getName();
			// add the identity column to the created table
			dps.append("ALTER TABLE ")
				.append(tableName)
				.append(" ADD ")
				.append(this.uniqueIdColumnName)
				.append(" NUMERIC IDENTITY UNIQUE");
			buf.addDependent(dps);
		}
		return buf;
	}

	/**
	 * A column that does not allow nulls is added as a nullable column,
	 * followed by an ALTER TABLE REPLACE that sets its default value.
	 * @param column
	 * @return the add column sql
	 */
	public Buf ddsAddColumn(Column column) {
		// A nullable column needs no value for existing rows, so it goes through the plain path.
		if (column.isAllowNull())
			return super.ddsAddColumn(column);
		// create an allow null column
		Column newColumn = column.createCopy();
		// The column is first added as nullable so rows already in the table can take it; the
		// dependent statement then sets a default.
		newColumn.setAllowNull(true);
		Buf buf = super.ddsAddColumn(newColumn);
		buf.append(" NULL");
		Buf dps = new Buf();
		buf.addDependent(dps);
		dps.append("ALTER TABLE ")
			.append(column.getOwner().getName())
			.append(" REPLACE ")
			.append(column.getName());
		// The default depends on the JDBC type name: any name containing CHAR gets '', every other
		// type gets 0. For example, VARCHAR gets DEFAULT '' and NUMERIC gets DEFAULT 0.
		String initValue = "''";
		String typeName = getDBTypeMap().getJDBCTypeName(column);
		if (typeName.indexOf("CHAR") < 0)
			initValue = "0";
		dps.append(" DEFAULT ").append(initValue);
		return buf;
	}

    public Buf getInitDatabaseStatements() {
		// No init statement is produced when DDL is ignored in transactions, or when the catalog
		// is unknown.
		if (super.getDBMetaData().dataDefinitionIgnoredInTransactions) {
			return null;
		} else { 
			String statement = null;
			String catalog = getDBMetaData().catalog;
			if (catalog == null) return null;
			statement = "exec master.dbo.sp_dboption '{0}','ddl in tran','true'";
			// quotes are doubled so that MessageFormat keeps them
			statement = StringUtils.replace(statement, "'", "''");
			// The catalog is substituted for {0}, so the option is enabled on the current catalog.
			Buf buff = new Buf().append(MessageFormat.format(statement, new Object[] { catalog }));
			return buff;
		}
    }
   
	public boolean useTableInDropIndex() {
		return true;
	}

	public boolean hasDefaultEscapeChar() {
		return false;
	}

	/*
	 * Sybase has no default escape character, so the _ and % wildcards
	 * are escaped by enclosing them in brackets.
	 */
	public Buf getEscapedLikeString(String text, int escapeState) {
		   String escaped;
		// Wildcards are bracketed only when the text holds an escape character; for example, "a_b"
		// is passed on as "a[_]b".
		if (containsEscapeChar(text)) {
		   escaped = super.replaceEscapeChar(text, "_",ESCAPE_CHAR_OPEN+"_"+ESCAPE_CHAR_CLOSE);
		   escaped = super.replaceEscapeChar(escaped, "%",ESCAPE_CHAR_OPEN+"%"+ESCAPE_CHAR_CLOSE);
			text = escaped;
		}
		return super.getLikeString(text, escapeState);
	}
}
