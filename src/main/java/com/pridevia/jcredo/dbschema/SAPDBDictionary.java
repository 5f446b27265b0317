/*
 * Supplies the SAP DB versions of the dictionary hooks: type mappings, WITH LOCK as the for-update
 * suffix, and lowercase boolean literals. Its native sequences are created and dropped by name,
 * read through NAME.NEXTVAL on DUAL, and looked up in DOMAIN.SEQUENCES. The ping query counts the
 * rows of DUAL.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.dbschema.sqltype.LenLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenScaleType;
import com.pridevia.jcredo.dbschema.sqltype.LenType;
import com.pridevia.jcredo.dbschema.sqltype.LiteralType;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.util.MessageFormat;

import java.sql.Types;

public class SAPDBDictionary extends BaseDBDictionary {
    public SAPDBDictionary(DBMetaData meta) {
        super(meta);
        dictName = "SAPDB Dictionary";
    }

    public void customizeTypeMap(DBTypeMap m) {
        m.registerBooleanType(new LiteralType(Types.BIT, "BOOLEAN"));

        m.registerCharType(new LenLimitedType(new LenType(Types.CHAR, "CHAR", 1), 1));
        m.registerByteType(new LiteralType(Types.TINYINT, "SMALLINT"));
        m.registerShortType(new LiteralType(Types.SMALLINT, "SMALLINT"));
        m.registerIntType(new LiteralType(Types.INTEGER, "INT"));

        // Longs use FIXED with length 19, matching the 19 digits of Long.MAX_VALUE
        // (9223372036854775807); BigInteger widens this to 38.
        m.registerLongType(new LenType(Types.BIGINT, "FIXED", 19));
        m.registerFloatType(new LiteralType(Types.REAL, "FLOAT"));
        m.registerDoubleType(new LiteralType(Types.DOUBLE, "DOUBLE PRECISION"));
        m.registerBigIntType(new LenType(Types.BIGINT, "FIXED", 38));
        // BigDecimal takes length 38 and scale 19 under the DOUBLE type code.
        m.registerBigDecimalType(new LenScaleType(Types.DOUBLE, "FIXED", 38, 19));

        // There are two string types: VARCHAR 4000 with disablePKOnDefault, registered first, then
        // VARCHAR 256.
        m.registerStringType(new LenLimitedType((LenType) new LenType(Types.LONGVARCHAR, "VARCHAR", 4000).
                disablePKOnDefault()));
        m.registerStringType(new LenLimitedType(new LenType(Types.VARCHAR, "VARCHAR", 256)));

        m.registerDateType(new LiteralType(Types.TIMESTAMP, "TIMESTAMP"));
        m.registerLocaleType(new LenType(Types.VARCHAR, "VARCHAR", 64));
        m.registerBlobType(new LiteralType(Types.BLOB, "LONG BYTE"));

        m.registerClobType(new LiteralType(Types.CLOB, "LONG VARCHAR"));


    }

    public String getForUpdateSuffix() {
        return " WITH LOCK";
    }

    public Buf getBooleanConst(boolean b) {
        return new Buf(b ? "true" : "false");
    }

    public boolean supportsNativeSequencers() {
        return true;
    }

    public Buf ddsCreateSequencer(String name) {
        // The sequence starts at 0 with minvalue 0, so the first NEXTVAL returns 0. The name is
        // inserted unquoted.
        return new Buf(MessageFormat.format("create sequence {0} " +
                "start with 0 increment by 1 minvalue 0 maxvalue {1} " +
                "cache 100", new Object[]{name, Long.toString(Long.MAX_VALUE)}));
    }

    public Buf ddsDropSequencer(String name) {
        return new Buf("drop sequence ").append(name);
    }

    public Column dmsGetSequencerColumn(String name) {
        // The column text is the name plus .NEXTVAL on table DUAL, so name SEQ_A gives
        // SEQ_A.NEXTVAL.
        return new Table("DUAL").addColumn(name + ".NEXTVAL", Types.SMALLINT);
    }

    public Buf dmsExistsSequencer(String name) {
        // Counts the rows in DOMAIN.SEQUENCES whose name matches, so a result of 0 means no such
        // sequence exists.
        return new Buf(MessageFormat.format("select count(*) from DOMAIN.SEQUENCES where " +
                "SEQUENCE_NAME=''{0}''", new Object[]{name}));
    }

    public final String getPingSQL() {
        return "select count(*) from DUAL";
    }
}
