/*
 * Holds core runtime settings: the ID sequencer descriptor, externalizers looked up by class,
 * cache, flush and query options, the connection-close mode, an extra driver class path, an
 * object-ID encoder, registered class extensions and the default invalid-reference policy. The
 * constructor turns on the L2 cache, the query cache and flushing, sets the L2 cache wait to 10000
 * and sets both modes to 0. Writing goes through package-private setters and reading through
 * public getters. The two mode setters reject out-of-range values instead of storing them.
 */
package com.pridevia.jcredo.config;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.ConnectionClose;
import com.pridevia.jcredo.core.ObjectIDEncoderDecoder;
import com.pridevia.jcredo.pub.BasicExternalizer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds core jcredo properties;
 * 
 * 
 */
public class JCredoCore implements ConnectionClose, ClassMetaData.InvalidReferenceConsts {
    private IDSequencerDescr sequencer;

    private Map externs = new HashMap();

    private ObjectIDEncoderDecoder objectIDEncoderDecoder;

    private boolean useL2Cache;

    private boolean useQueryCache, compileNamedQueries, canFlush;

    private int connectionClose;

    private String extraDriversClassPath;

    private long maxWaitL2Cache;

    /**
     * Names of class extensions registered through addClassExtension or setClassExtension, queried
     * by isClassExtensionRegistered.
     */
    private final Set customClassExtensions = new HashSet(4);

    private int defaultInvalidReferencePolicy;

    public JCredoCore() {
        useL2Cache = true;
        canFlush = true;
        useQueryCache = true;
        connectionClose = 0;
        maxWaitL2Cache = 10000;
        defaultInvalidReferencePolicy = 0;
    }

    final void addSequencer(IDSequencerDescr sec) {
        // Only one sequencer is kept; a later call replaces the earlier descriptor.
        sequencer = sec;
    }

    final IDSequencerDescr getSequencer() {
        return sequencer;
    }

    final void addStringExternalizable(BasicExternalizer be) {
        addExternalizer(be);
    }

    final void addExternalizer(BasicExternalizer be) {
        // Externalizers are keyed by fully qualified class name, so a second externalizer for the
        // same class replaces the first.
        externs.put(be.getClazz().getName(), be);
    }

    public final BasicExternalizer getExternalizer(Class clazz) {
        // Matches the exact class name only, so a subclass of a registered class finds nothing and
        // gets null.
        return (BasicExternalizer)externs.get(clazz.getName());
    }

    final void setUseL2Cache(boolean enabled) {
        useL2Cache = enabled;
    }

    public final boolean getUseL2Cache() {
        return useL2Cache;
    }

    final void setMaxWaitL2Cache(long millis) {
        this.maxWaitL2Cache = millis;
    }

    public final long getMaxWaitL2Cache() {
        return maxWaitL2Cache;
    }

    public final int getConnectionClose() {
        return connectionClose;
    }

    final void setConnectionClose(int conncl) {
        // Accepts 0 to 3; after the remapping below, the stored mode is 0, 2 or 3.
        if (conncl < 0 || conncl > 3) {
            throw new IllegalArgumentException();
        }
        // mode 1 is treated as mode 0
        if (conncl == 1) {
            conncl = 0;
        }
        this.connectionClose = conncl;
    }

    public final boolean getCompileNamedQueries() {
        return compileNamedQueries;
    }

    final void setCompileNamedQueries(boolean compileNamedQueries) {
        this.compileNamedQueries = compileNamedQueries;
    }

    final void setCanFlush(boolean canFlush) {
        this.canFlush = canFlush;
    }

    public final boolean getCanFlush() {
        return canFlush;
    }

    final void setUseQueryCache(boolean useQueryCache) {
        this.useQueryCache = useQueryCache;
    }

    public final boolean getUseQueryCache() {
        return useQueryCache;
    }

    public final String getExtraDriversClassPath() {
        return extraDriversClassPath;
    }

    final void setExtraDriversClassPath(String extraDriversClassPath) {
        this.extraDriversClassPath = extraDriversClassPath;
    }

    public final ObjectIDEncoderDecoder getObjectIDEncoderDecoder() {
        return objectIDEncoderDecoder;
    }

    final void setObjectIDEncoderDecoder(ObjectIDEncoderDecoder objectIDEncoderDecoder) {
        this.objectIDEncoderDecoder = objectIDEncoderDecoder;
    }

    final void setClassExtension(String className) {
        addClassExtension(className);
    }

    final void addClassExtension(String className) {
        customClassExtensions.add(className);
    }

    /**
     *If class extension with <code>classBaseName</code> was registered in the config xml
     * file.
     * 
     * @param classBaseName
     *            Name of base class
     * @return true if extension is registered.
     */
    public final boolean isClassExtensionRegistered(String classBaseName) {
        // Exact string match on the name as it was added; the set has already collapsed
        // duplicates.
        return customClassExtensions.contains(classBaseName);
    }

    final void setDefaultInvalidReferencePolicy(int invalidReferencePolicy) {
        // Only 0, 1 and 2 are accepted; anything else throws and leaves the previous policy in
        // place.
        if (invalidReferencePolicy < 0 || invalidReferencePolicy > 2) {
            throw new IllegalArgumentException();
        } else {
            this.defaultInvalidReferencePolicy = invalidReferencePolicy;
        }
    }

    public final int getDefaultInvalidReferencePolicy() {
        return defaultInvalidReferencePolicy;
    }
}
