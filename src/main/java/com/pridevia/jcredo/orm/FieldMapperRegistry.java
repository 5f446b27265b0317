package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.FieldMetaDataImpl;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.logging.JcredoLogManager;

import java.util.logging.Logger;

import javax.jdo.JDOFatalInternalException;

/**
 * Assigns a FieldMapping to each persistent field by asking a fixed list of mappers in order.
 */
public class FieldMapperRegistry {
	/** Egyke példány */
	public static final FieldMapperRegistry INSTANCE = new FieldMapperRegistry();

	final Logger logger = JcredoLogManager.getLogger(this);

	private final FieldMapping[] mappers;

	private FieldMapperRegistry() {
		// Mapper order matters: the first mapper to accept a field wins, so LinkedSetMap, which
		// accepts only fields ReferenceMap also accepts, must stay before it.
		this.mappers = createMappers();
	}

	/**
	 * Clones the mapping for the given field, if one already exists. Does not
	 * resolve the mapping if it does not exist.
	 */
	public final FieldMapping cloneMap(FieldMetaData fmd) {
		// Casts to FieldMetaDataImpl; callers get a clone, never the stored map.
		FieldMapping field = ((FieldMetaDataImpl) fmd).getMap();
		return (field == null) ? null : (FieldMapping) field.clone();
	}

	/**
	 * Get or assign the mapping for the given field.
	 * 
	 * @return a field mapping
	 */
	public final FieldMapping resolveMap(FieldMetaData fmd, DBDictionary dict)
			throws JDOFatalInternalException {
		// A non-persistent field or a missing dictionary gives null instead of an exception.
		if (!fmd.isPersistent())
			return null;
		if (dict == null)
			return null;
		FieldMapping fmap = ((FieldMetaDataImpl) fmd).getMap(); // existing map
		// An existing map skips the search, and the loop stops at the first accepting mapper.
		for (int i = 0; fmap == null && i < mappers.length; i++) {
			if (mappers[i].accepts(fmd)) {
				// change the mapping
				fmap = (FieldMapping) mappers[i].clone();
				((FieldMetaDataImpl) fmd).setFldMapper(fmap);
				// Each field gets its own clone, so the prototype mappers in the array are never
				// initialised.
				fmap.init(fmd, dict);
			}
		}
		// Callers always get a copy; the field keeps the original.
		if (fmap != null)
			return (FieldMapping) fmap.clone();
		// A persistent field that no mapper accepts is a fatal internal error.
		throw new JDOFatalInternalException("Can not find map class for "
				+ fmd.getFullName());
	}

	/**
	 * Get the existing map for the given field, if any. Does not perform any
	 * mapping type inference.
	 */
	final FieldMapping existingMap(FieldMetaData fmd) {
		if (!fmd.isPersistent())
			return null;
		// Unlike resolveMap, this returns the stored map itself, not a clone.
		return ((FieldMetaDataImpl) fmd).getMap();
	}

	/**
	 * ORM eleme leképezõ példányok gyûjtemény
	 */
	private final FieldMapping[] createMappers() {
		// order is significant
		return new FieldMapping[] { new PrimitiveFieldMapping(),
				new ExternalizedFieldMapping(), new OrderedListMap(),
				new LinkedSetMap(), new ReferenceMap(),
				new ArrayIndexMapping(), new OneToOneMapping(),
				new ObjectFieldMapping(), new InverseCollectionMap(),
				new ReferenceCollectionMapping(),
				new MapKeyReferenceMapping(),
				new ClobFieldMapping(),
				new PureByteArrayMapping(),
				new BlobFieldMapping()
		};
	}
}
