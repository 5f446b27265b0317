/*
 * Turns a field path into SQL columns, an ordering or an emptiness check for the current query.
 * The path is kept as a list of tagged pairs: field names, marked field names, variable aliases
 * and classes to cast to. The constructors, setNode, cast, insertVariable and markLastPair only
 * edit this list. resolveColumns (reached through getColumns, getParts or isRefField), orderBy and
 * isEmptyCheck walk the list, moving the context's current class along each field, and on success
 * set done, so later calls reuse the result and add no new joins.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.excp.FieldNotFoundException;
import com.pridevia.jcredo.orm.ApplyCallback;
import com.pridevia.jcredo.orm.ClassLevelMapper;
import com.pridevia.jcredo.orm.ElementMapping;
import com.pridevia.jcredo.orm.FieldMapperRegistry;
import com.pridevia.jcredo.orm.FieldMapping;
import com.pridevia.jcredo.query.QueryNode;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.util.IntegerProvider;
import com.pridevia.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.jdo.JDOUserException;

class OrderByClause extends CollectionOrMapExpression {

	// Tag of a path entry holding a class to cast to.
	private static final Object MINUS_ONE = IntegerProvider.MINUS_1;

	// Tag of a path entry holding a field name.
	private static final Object ZERO = IntegerProvider.ZERO;

	// Tag of a field name entry that was marked by markLastPair().
	private static final Object ONE = IntegerProvider.get(1);

	// Tag of a path entry holding a variable name.
	private static final Object TWO = IntegerProvider.get(2);

	/**
	 * Ordered path entries; each Pair holds one of the four tags above as first and a name or
	 * Class as second.
	 */
	private List pairs = new ArrayList(8);

	/**
	 * Field reached by the latest field entry during resolvePath; its mapping supplies columns,
	 * ordering or the emptiness check.
	 */
	private FieldMetaData field;

	/**
	 * Columns found by resolveColumns; null until that runs.
	 */
	private Column[] columns;

	/**
	 * Class of a cast entry that is still pending; the next field entry or mergeMetaData applies
	 * it and sets it back to null.
	 */
	private ClassMetaData classMetaData;

	/**
	 * Last entry visited by resolvePath; markLastPair keeps it pointing at the replacement entry.
	 */
	private Pair currentPair;

	/**
	 * Set by markDone; once true the path is never resolved again.
	 */
	private boolean done;

	/**
	 * Set when the path starts from a bound variable; casts among the first two entries then join
	 * straight to the cast class.
	 */
	private boolean fromBound;

	OrderByClause(SQLSession session) {
		super(session);
	}

	/**
	 * Starts the path from a bound variable: insertVariable on the still empty list adds its alias
	 * and then a cast to its type.
	 */
	OrderByClause(VariableExpression variableExpression) {
		this(((Expression) variableExpression).context);
		fromBound = true;
		insertVariable(variableExpression);
	}

	/**
	 * With a variable, its own path is copied and strings[0] is skipped; an unbound variable is
	 * rejected. Without one, a leading this or super is dropped, so {"this","a","b"} yields field
	 * entries a and b.
	 */
	OrderByClause(SQLSession session, String[] strings, VariableExpression variableExpression) {
		this(session);
		int i = 0;

		if (variableExpression != null) {
			if (!variableExpression.isBound()) {
				throw new JDOUserException("Can't use unbound variable in order statements");
			}

			i = 1;
			copyOrderFrom((OrderByClause) variableExpression.toNode());
		} else {
			if (strings.length > 0 && ("this".equals(strings[i]) || "super".equals(strings[i]))) {
				++i;
			}

		}

		while (i < strings.length) {
			this.pairs.add(new Pair(ZERO, strings[i]));
			++i;
		}

	}

	/**
	 * Appends the other clause's Pair objects after any entries already here and takes over its
	 * fromBound flag.
	 */
	final void copyOrderFrom(OrderByClause other) {
		this.pairs.addAll(other.pairs);
		this.fromBound = other.fromBound;
	}

	final Column[] getColumns() {
		resolveColumns();
		return this.columns;
	}

	final CollectionOrMapExpression setNode(QueryNode node) {
		collectPaths(node);
		return this;
	}

	/**
	 * Flattens a node tree left to right: type 21 recurses into both children, types 20 and 1 add
	 * their value as a field name, 41 adds a cast, 39 adds nothing and any other type is rejected.
	 */
	private final void collectPaths(QueryNode node) {
		switch (node.getType()) {
		case 21:
			collectPaths(node.getLeft());
			collectPaths(node.getRight());
			break;
		case 20:
		case 1:
			this.pairs.add(new Pair(ZERO, node.getValue()));
			break;
		case 39:
			break;
		case 41:
			cast((Class) node.getValue());
			break;
		default:
			throw new JDOUserException("Invalid node path: " + node.toString());
		}

	}

	protected final Expression cast(Class clazz) {
		this.pairs.add(new Pair(MINUS_ONE, clazz));
		return this;
	}

	/**
	 * Type codes allowed in ordering; 16 and 17 pass only when the dictionary does not store big
	 * numbers as strings, and any other code fails.
	 */
	private final boolean isOrderable(byte type) {
		switch (type) {
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 2:
		case 18:
		case 0:
		case 15:
		case 3:
		case 5:
		case 4:
		case 6:
		case 19:
		case 7:
		case 8:
			return true;
		case 17:
		case 16:
			return !super.context.getDictionary().isStoreBigNumbersAsString();
		default:
			return false;
		}
	}

	final FieldMapping getFieldHandler() {
		return FieldMapperRegistry.INSTANCE.cloneMap(this.field);
	}

	final FieldMetaData getField2() {
		return this.field;
	}

	/**
	 * Forces outer joins before the path adds its joins, then orders by the resolved field,
	 * passing b on to the mapping. A type rejected by isOrderable raises JDOUserException and
	 * leaves done unset.
	 */
	final void orderBy(boolean b) {
		if (!isDone()) {
			super.context.getSelect().forceOuterJoins();
			resolvePath(false);
			if (isOrderable(this.field.getType())) {
				getFieldHandler().addOrdering(super.context, b);
				markDone();
			} else {
				throw new JDOUserException("Unsupported ordering for " + this.field.getFullName());
			}
		}
	}

	/**
	 * Re-tags the last entry as marked so processField and resolveColumns go through its
	 * ClassLevelMapper; on an empty list remove(-1) throws IndexOutOfBoundsException.
	 */
	final void markLastPair() {
		Pair last = (Pair) this.pairs.remove(this.pairs.size() - 1);
		boolean wasCurrent = this.currentPair == last;
		Pair marked = new Pair(ONE, last.second);
		this.pairs.add(marked);
		if (wasCurrent) {
			this.currentPair = marked;
		}

	}

	/**
	 * Inserts the variable's alias and a cast to its type right after the last field entry, marked
	 * or not. Example: [field a, cast X] becomes [field a, alias v, cast T, cast X]. A list with
	 * no field entries stays unchanged; an empty one gets both entries appended.
	 */
	final void insertVariable(VariableExpression variableExpression) {
		if (!this.pairs.isEmpty()) {
			ListIterator listiterator = this.pairs.listIterator(this.pairs.size());

			while (listiterator.hasPrevious()) {
				Pair pair = (Pair) listiterator.previous();
				if (ZERO.equals(pair.first) || ONE.equals(pair.first)) {
					// previous() followed by next() returns the same entry and leaves the cursor
					// just after it, so add inserts there.
					listiterator.next();
					listiterator.add(new Pair(TWO, variableExpression.variable.getName()));
					listiterator.add(new Pair(MINUS_ONE, variableExpression.variable.getType()));
					return;
				}
			}

		} else {
			this.pairs.add(new Pair(TWO, variableExpression.variable.getName()));
			cast(variableExpression.variable.getType());
		}
	}

	private final boolean isCurrentPairMarked() {
		return this.currentPair != null && ONE.equals(this.currentPair.first);
	}

	private final void markDone() {
		super.context.getSelect().resetState();
		this.done = true;
	}

	private final boolean isDone() {
		return this.done;
	}

	/**
	 * Walks the entries starting from the query's class, which is pushed first and restored in
	 * finally even when a lookup throws. A field entry looks its name up in the context's current
	 * class and adds it to the fetched fields; an alias entry sets the select alias.
	 */
	private final void resolvePath(boolean resolveElements) {
		super.context.pushObject(super.context.getClassMetaData());
		try {
			int i = 0;
			Iterator iterator = this.pairs.iterator();

			while (iterator.hasNext()) {
				Pair pair = (Pair) iterator.next();
				if (MINUS_ONE.equals(pair.first)) {
					Class clazz = (Class) pair.second;
					this.classMetaData = super.context.getPersistenceManager().getMetaData(clazz);
					// A class without metadata is rejected unless it is PersistenceCapable; that
					// Class object is loaded once and cached in persistenceCapableClass.
					if (this.classMetaData == null && !((Class) (persistenceCapableClass == null
							? (persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable"))
							: persistenceCapableClass)).isAssignableFrom(clazz)) {
						throw new JDOUserException(new StringBuffer()
								.append("Class  '").append(clazz.getName())
								.append("' is not PersistenceCapable, cannot cast to.").toString());
					}

					// i counts entries, so on a bound path this covers the variable's cast at
					// index 1, after its alias at index 0.
					if (this.fromBound && i < 2) {
						super.context.getSelect().addJoin(super.context.getClassMetaData().getMapper(),
								this.classMetaData.getMapper());
						super.context.setClassMetaData(this.classMetaData);
						this.classMetaData = null;
					}
				} else if (TWO.equals(pair.first)) {
					String alias = (String) pair.second;
					super.context.getSelect().setAlias(alias);
				} else {
					// Moving on to the next field first enters the previous one through its
					// mapping, or applies a pending cast checked against the current class.
					if (this.field != null) {
						processField();
					} else if (this.classMetaData != null) {
						checkCastable(super.context.getClassMetaData().getClazz(), this.classMetaData.getClazz());
						super.context.setClassMetaData(this.classMetaData);
					}

					String fieldName = pair.second.toString();
					this.field = super.context.getClassMetaData().getField(fieldName);
					if (this.field == null) {
						throw new FieldNotFoundException(fieldName, super.context.getClassMetaData());
					}

					super.context.addFetchedField(this.field);
				}

				this.currentPair = pair;
				++i;
			}

			// With resolveElements, a last field whose mapping is a non-primary ElementMapping is
			// entered as well, and the select is made distinct.
			if (resolveElements && this.field != null) {
				FieldMapping fieldMapping = getFieldHandler();
				if (fieldMapping instanceof ElementMapping
						&& !((ElementMapping) fieldMapping).isPrimary()) {
					super.context.getSelect().setDistinct(true);
					processField();
				}
			}
		} finally {
			super.context.setClassMetaData((ClassMetaData) super.context.popObject());
		}

	}

	/**
	 * True for field type codes 1 and 9; the path and columns are resolved first.
	 */
	protected final boolean isRefField() {
		resolveColumns();
		return this.field != null
				&& (this.field.getType() == 1 || this.field.getType() == 9);
	}

	/**
	 * Resolves the path including elements, then asks the mapping for query columns, passing 2
	 * when the last entry is marked and 1 otherwise, adds them to this expression and sets done.
	 */
	private final void resolveColumns() {
		if (!isDone()) {
			resolvePath(true);
			FieldMapping fieldMapping = getFieldHandler();
			int i = isCurrentPairMarked() ? 2 : 1;
			this.columns = fieldMapping.getQueryColumns(super.context, i);
			applyColumns();
			markDone();
		}
	}

	private final void applyColumns() {
		addColumns(this.columns);
	}

	/**
	 * Columns are added during resolution, so it must run before the parts are read.
	 */
	protected final List getParts() {
		resolveColumns();
		return super.getParts();
	}

	/**
	 * A pending cast wins but must be castable to or from the mapping's class; with none, the
	 * mapping's class-level or element class is used. The pending cast is cleared either way.
	 */
	private final ClassMetaData mergeMetaData(ElementMapping mapping, boolean classLevel) {
		ClassMetaData result = this.classMetaData;
		ClassMetaData mapped = classLevel
				? ((ClassLevelMapper) mapping).getClassMetaData()
				: mapping.getElementMetaData();
		this.classMetaData = null;
		if (result == null) {
			result = mapped;
		} else {
			checkCastable(mapped.getClazz(), result.getClazz());
		}

		return result;
	}

	/**
	 * Up- and down-casts both pass; it throws only when neither class is assignable from the
	 * other, for example String and Integer.
	 */
	private final void checkCastable(Class target, Class source) {
		if (!target.isAssignableFrom(source) && !source.isAssignableFrom(target)) {
			throw new JDOUserException(new StringBuffer()
					.append("Cannot cast class ").append(source.getName())
					.append(" to ").append(target).toString(),
					new Object[] { source, target });
		}
	}

	/**
	 * A marked entry requires a ClassLevelMapper: uninitialised it only deletes links, otherwise
	 * the context switches to the merged class and the mapper prepares it. An unmarked
	 * ElementMapping with collection elements switches the context to the element class; both
	 * element cases delete links, and other mappings leave the context as is.
	 */
	private final void processField() {
		FieldMapping fieldMapping = getFieldHandler();
		if (isCurrentPairMarked()) {
			ClassLevelMapper classLevelMapper = (ClassLevelMapper) fieldMapping;
			if (!classLevelMapper.isInitialized()) {
				classLevelMapper.deleteLinks(super.context);
			} else {
				ClassMetaData metaData = mergeMetaData(classLevelMapper, true);
				super.context.setClassMetaData(metaData);
				classLevelMapper.prepareContext(super.context);
			}
		} else {
			ElementMapping elementMapping = null;
			if (fieldMapping instanceof ElementMapping) {
				elementMapping = (ElementMapping) fieldMapping;
				if (!elementMapping.hasCollectionElements()) {
					elementMapping.deleteLinks(super.context);
					elementMapping = null;
				}
			}

			if (elementMapping != null) {
				ClassMetaData metaData = mergeMetaData(elementMapping, false);
				super.context.setClassMetaData(metaData);
				elementMapping.deleteLinks(super.context);
			}
		}

	}

	/**
	 * Applies the condition through the field's ApplyCallback mapping; other mappings raise the
	 * isEmpty error. After resolution has already finished, a new BooleanExpression is returned
	 * without touching the path.
	 */
	public final BooleanExpression isEmptyCheck() {
		if (isDone()) {
			return new BooleanExpression(super.context);
		}
		resolvePath(false);
		FieldMapping fieldMapping = getFieldHandler();
		if (fieldMapping instanceof ApplyCallback) {
			((ApplyCallback) fieldMapping).applyTo(super.context);
		} else {
			CollectionOrMapExpression.throwIsEmptyError();
		}
		markDone();
		return new BooleanExpression(super.context);
	}

	/**
	 * A failed lookup becomes NoClassDefFoundError, which callers need not declare.
	 */
	final static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * PersistenceCapable class shared by all instances; null until first needed by resolvePath.
	 */
	static Class persistenceCapableClass;
}
