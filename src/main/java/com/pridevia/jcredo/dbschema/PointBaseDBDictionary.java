/*
 * Gives the base dictionary its PointBase dialect through a fixed type map and constant answers to
 * capability queries. It writes boolean constants as the TRUE and FALSE keywords and disables
 * parentheses in ALTER statements. The class keeps no state besides the dictionary name.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.dbschema.sqltype.LenLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenScaleType;
import com.pridevia.jcredo.dbschema.sqltype.LenType;
import com.pridevia.jcredo.dbschema.sqltype.LiteralType;
import com.pridevia.jcredo.sql.Buf;

import java.sql.Types;

public class PointBaseDBDictionary extends BaseDBDictionary {
    public PointBaseDBDictionary(DBMetaData dbmd) {
        super(dbmd);
        dictName = "PointBase DBDictionary";
    }

    public void customizeTypeMap(DBTypeMap dbtm) {
        dbtm.registerBooleanType(new LiteralType(Types.BIT, "BOOLEAN"));
        dbtm.registerCharType(new LiteralType(Types.CHAR, "CHAR"));
        dbtm.registerByteType(new LiteralType(Types.TINYINT, "SMALLINT"));
        dbtm.registerShortType(new LiteralType(Types.SMALLINT, "SMALLINT"));
        dbtm.registerIntType(new LiteralType(Types.INTEGER, "INTEGER"));
        dbtm.registerLongType(new LiteralType(Types.BIGINT, "BIGINT"));
        dbtm.registerFloatType(new LenType(Types.REAL, "FLOAT", 32));
        dbtm.registerDoubleType(new LiteralType(Types.DOUBLE, "DOUBLE PRECISION"));
        dbtm.registerBigIntType(new LenType(Types.BIGINT, "DECIMAL", 150));

        // Big decimals use 150 digits with 50 after the point, which leaves 100 for the integer
        // part. Big integers use DECIMAL(150) with no scale.
        dbtm.registerBigDecimalType(new LenScaleType(Types.DECIMAL, "DECIMAL", 150, 50));

        dbtm.registerStringType(new LenLimitedType(new LenType(Types.VARCHAR, "VARCHAR", 4054)));

        dbtm.registerDateType(new LiteralType(Types.TIMESTAMP, "TIMESTAMP"));
        dbtm.registerLocaleType(new LenType(Types.VARCHAR, "VARCHAR", 64));
        // 1024 * 1024 * 1024 is 1073741824, the declared length for both BLOB and CLOB columns.
        dbtm.registerBlobType(new LenType(Types.BLOB, "BLOB", 1024 * 1024 * 1024));
        dbtm.registerClobType(new LenType(Types.CLOB, "CLOB", 1024 * 1024 * 1024));
    }

    @Override
    public int supportsPessimisticLocking() {
        return 3;
    }

    @Override
    public boolean closeMetaDataStatement() {
        return false;
    }

    @Override
    public boolean hasDefaultEscapeChar() {
        return false;
    }

    @Override
    public Buf getBooleanConst(boolean val) {
        // Emits the keywords TRUE and FALSE as SQL text rather than numeric values.
        return new Buf(val ? "TRUE" : "FALSE");
    }

    protected boolean useParenthesisInAlterStatement(boolean add) {
        return false;
    }

}
