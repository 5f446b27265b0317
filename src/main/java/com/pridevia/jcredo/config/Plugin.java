package com.pridevia.jcredo.config;

import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.util.InclLocMan;

/**
 * Changes (paid-for) modes of datastore operation. Superclass for all plugins.
 * 
 * 
 */
public abstract class Plugin extends InclLocMan.JCredoLicence {
    private boolean validateCalled;

    protected Plugin() {
    }

    /**
     * No validateCalled check here, unlike setLicenseInfo and setUnlock.
     */
    public final void setLicenceInfo(String licenceInfo) {
        super.setLicenceInfo(licenceInfo);
    }

    protected final boolean validate() {
        // Set before super.validate(), so setLicenseInfo and setUnlock refuse later calls even
        // when validation fails or throws.
        validateCalled = true;
        return super.validate();
    }

    public final void setLicenseInfo(String licenseInfo) {
        if (validateCalled) {
            throw new IllegalStateException();
        }
        super.setLicenceInfo(licenseInfo);
    }

    public final void setUnlock(String unlock) {
        if (validateCalled) {
            throw new IllegalStateException();
        }
        super.setUnlock(unlock);
    }

    protected final boolean killOnGet() {
        return true;
    }

    /**
     * Directly after constructing plugin is being called meant to pass data from plugin
     * to jcredo core.
     * 
     * @param instance
     *            jcredopersistencemanager factory instance.
     */
    protected final void init(JcredoPersistenceManagerFactory instance) {
    }

    protected abstract Class getKey();

}
