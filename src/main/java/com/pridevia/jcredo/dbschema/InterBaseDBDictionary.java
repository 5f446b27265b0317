/*
 * Adapts BaseDBDictionary to InterBase. The constructor names the dictionary, and init applies the
 * base configuration before switching big numbers to string storage. customizeTypeMap maps each
 * Java value kind to an InterBase column type. ddsAddColumn and ddsCreateForeignKey produce the
 * DDL for adding a column and for foreign key actions.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.dbschema.sqltype.LenLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenScaleLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenScaleType;
import com.pridevia.jcredo.dbschema.sqltype.LenType;
import com.pridevia.jcredo.dbschema.sqltype.LiteralType;
import com.pridevia.jcredo.excp.UnsupportedForeignKeyAction;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ForeignKey;

import java.sql.ResultSet;
import java.sql.Types;

public class InterBaseDBDictionary extends BaseDBDictionary {
	 public InterBaseDBDictionary(DBMetaData _info){
        super(_info);
        dictName = "InterBase DBDictionary";
    }

    @Override
    public void init(Configuration conf){
        // The big-number setting is applied after the base initialization has run.
        super.init(conf);
        setStoreBigNumbersAsString(true);
    }
    @Override
    public boolean closeMetaDataStatement(){
        return false;
    }

    /**
     * The requested scroll type is ignored; statements are always forward-only.
     */
    public int getStmtScrollType(final int type){
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getMaxColumnLengthWhenIndexed(){
        return 250;
    }

    @Override
    public void customizeTypeMap(DBTypeMap tm) {
         // Booleans and bytes are stored in SMALLINT columns, and longs as NUMERIC with length 18
         // and scale 0. Strings use VARCHAR up to 32765, with primary keys disabled by default,
         // and CLOB values use BLOB SUB_TYPE 1.
         tm.registerBooleanType(new LiteralType(Types.BIT, "SMALLINT"));
         tm.registerCharType(new LenType(Types.CHAR, "CHAR", 1));
         tm.registerByteType(new LiteralType(Types.TINYINT, "SMALLINT"));
         tm.registerShortType(new LiteralType(Types.SMALLINT, "SMALLINT"));
         tm.registerIntType(new LiteralType(Types.INTEGER, "INTEGER"));
         tm.registerLongType(new LenScaleLimitedType(new LenScaleType(Types.BIGINT, "NUMERIC", 18, 0), 18, 0));
         tm.registerFloatType(new LiteralType(Types.REAL, "FLOAT"));
         tm.registerDoubleType(new LiteralType(Types.DOUBLE, "DOUBLE PRECISION"));
         tm.registerBigIntType(new LenScaleLimitedType(new LenScaleType(Types.BIGINT, "NUMERIC", 18, 0), 18, 17));
         tm.registerBigDecimalType(new LenScaleLimitedType(new LenScaleType(Types.DECIMAL, "NUMERIC", 18, 2), 18, 17));
         tm.registerStringType(new LenType(Types.LONGVARCHAR, "VARCHAR", 32765).disablePKOnDefault());
         tm.registerDateType(new LiteralType(Types.TIMESTAMP, "TIMESTAMP"));
         tm.registerLocaleType(new LenLimitedType(new LenType(Types.VARCHAR, "VARCHAR", 64), 32765));
         tm.registerBlobType(new LiteralType(Types.BLOB, "BLOB"));
         tm.registerClobType(new LiteralType(Types.CLOB, "BLOB SUB_TYPE 1"));
    }

    public int supportsPessimisticLocking(){
        return getIgnoreLocking()|true ? -1
                : 0;
    }
    @Override
    public boolean hasDefaultEscapeChar(){
        return true;
    }

    /**
     * The statement has the form ALTER TABLE owner ADD name type, and a primary key column always
     * gets NOT NULL even when it allows nulls. For example, primary key id of type INTEGER on
     * table T gives ALTER TABLE T ADD id INTEGER NOT NULL PRIMARY KEY.
     */
    public Buf ddsAddColumn(Column cnf){
        final Buf buf = new Buf("ALTER TABLE ").append(cnf.getOwner().getName()).append(" ADD ");
        buf.append(cnf.getName()+" ");
        buf.append(super.getDBTypeMap().getJDBCTypeName(cnf));
        if (!cnf.isAllowNull() || cnf.isPrimaryKey() ) {
        	buf.append(" NOT NULL");
        }
        if (cnf.isPrimaryKey()) {
        	buf.append(" PRIMARY KEY");
        }
        return buf;
    }

    /**
     * The base foreign key clause is extended with rule codes: 0 throws
     * UnsupportedForeignKeyAction, 1 means CASCADE, 2 means SET NULL, 3 means SET DEFAULT, and any
     * other code means NO ACTION. For example, delete rule 1 with update rule 7 appends ON DELETE
     * CASCADE ON UPDATE NO ACTION.
     */
    public Buf ddsCreateForeignKey(ForeignKey fk){
        Buf buf = super.ddsCreateForeignKey(fk);

        switch (fk.getDeleteRule()){
        	case 0:
          		throw new UnsupportedForeignKeyAction(fk);
        	case 1:
        		buf.append(" ON DELETE CASCADE");
        		break;
        	case 2:
        		buf.append(" ON DELETE SET NULL");
        		break;
        	case 3:
        		buf.append(" ON DELETE SET DEFAULT");
        		break;
          	default:
                buf.append(" ON DELETE NO ACTION");
            	break;
        }
        // The delete rule is checked first, so code 0 there throws before the update rule is read.
        switch (fk.getUpdateRule()){
        	case 0:
          		throw new UnsupportedForeignKeyAction(fk);
        	case 1:
        		buf.append(" ON UPDATE CASCADE");
        		break;
        	case 2:
        		buf.append(" ON UPDATE SET NULL");
        		break;
        	case 3:
        		buf.append(" ON UPDATE SET DEFAULT");
        		break;
          	default:
                buf.append(" ON UPDATE NO ACTION");
            	break;
        }
        return buf;
    }
}
