/*
 * Maps a byte[] field to a column with type code 34 and loads it straight from the result set as
 * bytes. The mapping is used only when the parent blob mapping accepts the field and its
 * pure-byte-array extension is true.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.sql.SQLSession;

import java.sql.SQLException;

class PureByteArrayMapping extends BlobFieldMapping {
    /**
     * The byte[] class object, compared by identity in accepts.
     */
    private static final Class byteArrayClass = new byte[0].getClass();

    public final boolean accepts(FieldMetaData fieldMeta) {
        return super.accepts(fieldMeta) &&
                fieldMeta.getClazz() == byteArrayClass &&
                fieldMeta.getBooleanExtension("pure-byte-array", false);
    }

    protected final byte getTypeCode() {
        return 34;
    }

    public final void loadField(OriginData origin, SQLSession session) throws SQLException {
        origin.setField(field.getIndex(), session.getResultSetGetter().getBytes(position), false);
    }
}
