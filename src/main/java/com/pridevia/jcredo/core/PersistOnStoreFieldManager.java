package com.pridevia.jcredo.core;

import java.util.Collection;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * This field manager ensures that a persistent-capable instance gets properly persisted
 * should it become referenced by a persistent instance.
 */
final class PersistOnStoreFieldManager extends NullCheckingFieldManager {

    /**
     * Creates a new instance.
     *
     * @param stateManager the state manager responsible for tracking whose
     * fields this field manager is going to manage.
     */
    public PersistOnStoreFieldManager(StateManagerImpl stateManager) {
        super(stateManager);
    }

    /** {@inheritDoc} */
    @Override
    public void storeStringField(int field, String value) {
        // not a SCO type -- do nothing
    }

    /** {@inheritDoc} */
    @Override
    void handleValue(FieldMetaData fmd, int field, Object value) {
        byte type = fmd.getType();
        // A non-embedded PersistenceCapable value counts as a reference for the check below. The
        // switch still goes by the declared type, though, so only declared type 29 persists such a
        // value.
        if ((type != 22) && (value instanceof PersistenceCapable) && !fmd.isEmbedded())
            type = 22;
        byte elementType = fmd.getCollectionElementType();
        byte keyType = fmd.getMapKeyType();
        // Only fields that reference type 22, or hold keys or elements of type 22, get past this
        // point.
        if (type != 22 && keyType != 22 && elementType != 22)
            return;
        PersistenceManagerImpl pm = stateManager.persistenceManager;
        switch (fmd.getType())
        {
            case 21: // array
                pm.makePersistentAll((Object[])value);
                break;
            case 22: // persistent object
                pm.makePersistent(value);
                break;
            case 25: // list
                if (elementType == 22)
                    pm.makePersistentAll((Collection)value);
                break;
            case 27: // map
                Map mapValue = (Map)value;
                if (keyType == 22)
                    pm.makePersistentAll(mapValue.keySet());
                if (elementType == 22)
                    pm.makePersistentAll(mapValue.values());
                break;
            case 29:
                if (value instanceof PersistenceCapable)
                    pm.makePersistent(value);
                break;
            default:
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    boolean isNullCheckEnabled() {
        return false;
    }

}
