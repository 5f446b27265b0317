package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.sql.BaseSqlBuilder;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.InsertSqlBuilder;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.UpdateEntry;
import com.pridevia.jcredo.util.ObjectExtraInfo;
import com.pridevia.jcredo.util.ObjectExtraInfoData;
import com.pridevia.jcredo.wrappers.CollectionTracker;
import com.pridevia.util.IntegerProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * List mapping that keeps the element order in a linked index column.
 */
final class OrderedListMap extends CollectionMapping implements TableProvider,
		ElementMapping {
	/**
	 * The index column stores a packed long: the high 32 bits are the entry's own index and the
	 * low 32 bits its successor's. Index 0 marks the head and next -1 the tail.
	 */
	private static final Integer ZERO = IntegerProvider.ZERO;
	private static final Integer MINUS_ONE = IntegerProvider.MINUS_1;

	/** The index column to use. */
	private Column indexColumn;

	/** position of the index column in the select */
	private int sizeHint;

	/** a lista végét jelzõ index elem */
	private OrderEntry tailEntry;

	/** a lista kezdetét azonosító köztes dinamikus adat */
	private OrderEntryList entryList;

	/** törlés közbeni index elem állapot */
	private boolean pendingRemoval;

	public final boolean accepts(FieldMetaData fmd) {
		return super.accepts(fmd) && fmd.isList();
	}

	public final void deleteLinks(SQLSession ses) {
		super.deleteLinkRows(ses);
	}

	protected final void createColumns() {
		super.createColumns();
		String sidx = getColumnName("index-column-name", "REF_INDEX");
		indexColumn = linkTable.addColumn(sidx, 5);
		// csak akkor index ha nem PK
		if (!markPrimaryKeys(new Column[] { indexColumn }, false)) {
			// When the index column did not become a key, it is indexed together with the owner
			// key columns, index column first.
			Column[] unique = new Column[keyColumns.length + 1];
			unique[0] = indexColumn;
			System.arraycopy(keyColumns, 0, unique, 1, keyColumns.length);
			addNamedIndex(unique, "list-index-name");
		}
	}

	/**
	 * Rebuilds the element list in index order from the loaded entries.
	 * 
	 */
	protected final Object toModifiableCollection(Collection arr) {
		// Capacity is at least 8, and a size of Integer.MAX_VALUE is cut to 1024.
		int size = Math.max(arr.size(), 8);
		if (size == Integer.MAX_VALUE)
			size = 1024;
		ArrayList result = new ArrayList(size);

		// (1) keressük a kiindulási pontot
		OrderEntry head = null;
		Map indexValues = new HashMap(size);
		for (Iterator i = arr.iterator(); i.hasNext();) {
			OrderEntry entry = (OrderEntry) i.next();
			// Entries are keyed by their own index, so for a duplicate index only the last one
			// read is kept; the head is the entry with index 0.
			indexValues.put(entry.index, entry);
			if (entry.isFirst())
				head = entry;
		}
		// (2) link every entry to its successor
		for (Iterator i = indexValues.values().iterator(); i.hasNext();) {
			OrderEntry entry = (OrderEntry) i.next();
			// Successors are looked up by their next value; the tail has none.
			if (entry.isLast() == false)
				entry.nextEntry = (OrderEntry) indexValues.get(entry.next);
		}
		// (3) eredmény összeállítás
		int counter = 0;
		OrderEntry cur = head;
		// The walk starts at the head only: empty input or a missing head gives an empty list, and
		// entries off the chain are dropped.
		while (cur != null) {
			result.add(OrderEntry.valueOf(cur));
			cur = cur.nextEntry;
			counter++;
		}
		// The linked entries are kept with the list so later inserts and removals can compute row
		// keys.
		OrderEntryList entries = new OrderEntryList(head);

		return new ObjectExtraInfo(result, entries);
	}

	protected final Object convertElement(SQLSession ses, Object value,
			Object origValue) throws SQLException {
		// sizeHint is set by prepareExtra, which must run first. A stored value with high half 3
		// and low half 0xFFFFFFFF becomes index 3 as the tail.
		long inxVal = ses.getResultSetGetter().getLong(sizeHint);
		return new OrderEntry(value, inxVal);
	}

	public final void bindInsert(SQLSession ses) {
	}

	public final void bindUpdate(SQLSession ses) {
		// noop
	}

	protected final Object getCollectionOwner() {
		// A new collection starts with a placeholder head whose value is null.
		return new OrderEntryList();
	}

	protected final int getStartIndex(Object state) {
		OrderEntryList sameState = (OrderEntryList) state;
		int next = sameState.nextFreeIndex();
		return next;
	}

	protected final boolean isSameSize(int state1, int state2,
			int expectedSize) {
		// True when twice the combined count exceeds expectedSize; 3 and 2 against 9 gives 10 > 9.
		return (state1 + state2) * 2 > expectedSize;
	}

	/**
	 * 
	 * egy új index értéket köt hozzá a presistens entity-hez, a paraméterek
	 * alapján állapítja meg.
	 * 
	 * @param pos
	 *            a pozíció
	 * @param insert
	 *            új elem beszúrásából számazik-e
	 */
	private final void addEntry(SQLSession ses, InsertSqlBuilder stmnt,
			Object value, int pos, boolean insert) {
		// Calls must come in position order starting at 0, because a later position is linked
		// after the tailEntry set by the previous call.
		OrderEntry curEntry = getEntryList(ses).head;

		Integer nextIndex;
		// An inserted element becomes the tail; otherwise it points to pos + 1.
		if (insert)
			nextIndex = MINUS_ONE;
		else
			nextIndex = IntegerProvider.get(pos + 1);

		value = toStoredValue(value);
		if (pos > 0) { // nem kezdõ elem
			curEntry = new OrderEntry(value, pos, nextIndex.intValue());
			tailEntry.nextEntry = curEntry;
		} else {
			// Position 0 reuses the existing head, including the placeholder, and creates one only
			// when there is none.
			if (curEntry == null)
				// kezdõ elem hozzáadása
				curEntry = getEntryList(ses).createHead();
			curEntry.next = nextIndex;
			OrderEntry.setValue(curEntry, value);
		}
		tailEntry = curEntry;
		setIndexKey(stmnt, curEntry);
	}

	private final Object toStoredValue(Object value) {
		// Persistent elements are stored by object id; other values are stored as they are.
		if (hasElementClassMeta())
			return AbstractFieldMapping.getObjectId(value);
		return value;
	}

	/**
	 * Az elem generált indexét illeszti a kérdéshez.
	 * 
	 * @param entry
	 *            index elem
	 * 
	 */
	private final void setIndexKey(UpdateEntry stmnt, OrderEntry entry) {
		stmnt.addColumn(indexColumn, entry.toKey());
	}

	/**
	 * Returns the entry list of the session, fetching it on every call.
	 */
	private final OrderEntryList getEntryList(SQLSession ses) {
		// Fetched from the session on every call, so each owner uses its own list.
		entryList = (OrderEntryList) ses.getDatastoreId();
		return entryList;
	}

	/**
	 * Links an inserted element into the index chain and returns the update
	 * of its predecessor.
	 * 
	 * @param pos
	 *            az új elem pozíciója a listában
	 */
	private final UpdateEntry updateEntry(SQLSession sess,
			InsertSqlBuilder update, CollectionTracker.TrackerItem item,
			int pos) {
		OrderEntryList entries = getEntryList(sess);
		int destPos = item.getPos();
		// For destPos 0, getAt(-1) returns the head.
		OrderEntry dest = entries.getAt(destPos - 1);
		// Front insert: the old head moves to the free index pos and the new entry takes index 0.
		// From (0,1) this gives new (0,2) and old (2,1).
		if (destPos == 0) {
			dest.index = IntegerProvider.get(pos);
			pos = 0;
		}

		OrderEntry entry = new OrderEntry(toStoredValue(item.getValue()), pos,
				dest.next.intValue());
		// Splice after dest: from head (0,1) and (1,-1), inserting pos 2 at position 1 gives (0,2)
		// then (2,1).
		if (entry.isFirst() == false) {
			entry.nextEntry = dest.nextEntry;
			entry.next = dest.next;
			dest.next = entry.index;
			dest.nextEntry = entry;
		} else {
			entries.setHead(entry); // uj eleje...
			entry.nextEntry = dest;
			entry.next = dest.index;
		}
		// eltároljuk a modosítást
		entry.cachedKey = entry.toKey();
		UpdateEntry subSmnt = newUpdateStatement(sess);
		// The predecessor row is found by the old key that beforeInsert cached, then given its new
		// key; the cache is updated only afterwards.
		subSmnt.addColumnValue(indexColumn, dest.cachedKey);
		setIndexKey(subSmnt, dest);
		setIndexKey(update, entry);
		dest.cachedKey = dest.toKey();
		return subSmnt;
	}

	/**
	 * A kérdéshez az index elem adja hozzá az új elemet, törésekor lecseréli az
	 * adatokat.
	 * 
	 * @param pos
	 *            a pozíció
	 * @param insert
	 *            új elem beszúrásából származik-e
	 */
	final BaseSqlBuilder setIndexValue(SQLSession ses,
			InsertSqlBuilder stmnt, Object value, int pos, boolean insert) {
		UpdateEntry update = null;
		// pendingRemoval is set only when a removal emptied the list. Tracker items are then
		// unwrapped so they restart the chain through addEntry.
		if (pendingRemoval) {
			pendingRemoval = false;
			if (value instanceof CollectionTracker.TrackerItem)
				value = ((CollectionTracker.TrackerItem) value).val;
		}
		// Plain values extend the chain; tracker items are spliced in and return the predecessor's
		// update.
		if (!(value instanceof CollectionTracker.TrackerItem)) {
			addEntry(ses, stmnt, value, pos, insert);
		} else {
			update = updateEntry(ses, stmnt,
					(CollectionTracker.TrackerItem) value, pos);
		}
		return update;
	}

	protected final void beforeRemove(SQLSession ses, Collection snapshot,
			Object state) {
		// Caches each entry's current key so that the following statements can find rows by the
		// key they are stored under.
		if (state instanceof OrderEntryList) {
			((OrderEntryList) state).refreshKeys();
		}
	}

	protected final void beforeInsert(SQLSession ses, Collection coll,
			Object state) {
		// Inserts need the same fresh keys as removals.
		beforeRemove(ses, null, state);
	}

	/**
	 * Unlinks the removed element from the index chain.
	 * 
	 * @param item
	 *            a lista eleme
	 * 
	 * @return the update of the relinked entry, or null if the list became
	 *         empty
	 */
	final BaseSqlBuilder prepareDeleteRow(SQLSession ses,
			CollectionTracker.TrackerItem item) {
		UpdateEntry update = null;
		OrderEntryList entries = getEntryList(ses);
		int pos = item.getPos();
		OrderEntry cur = (OrderEntry) entries.getAt(pos);
		OrderEntry changed;
		// When the head is removed, its successor takes index 0. Its key is cached first so its
		// row can still be found: (1,2) becomes (0,2).
		if (cur.isFirst()) {
			changed = cur.nextEntry;
			// Removing the only entry leaves no row to rewrite.
			if (changed == null) {
				// the list becomes empty
				entries.setHead(null);
				pendingRemoval = true;
				return null;
			}
			changed.cachedKey = changed.toKey();
			changed.index = ZERO;
			// the next entry becomes the new head
			entries.setHead(changed);
		} else {
			// the previous entry skips the removed one
			changed = (OrderEntry) entries.getAt(pos - 1);
			// The predecessor keeps its old key in cachedKey from refreshKeys; (0,1) becomes (0,2)
			// when (1,2) is removed.
			changed.nextEntry = cur.nextEntry;
			changed.next = cur.next;
		}

		update = newUpdateStatement(ses);
		setIndexKey(update, changed);
		update.addColumnValue(indexColumn, changed.cachedKey);
		return update;
	}

	final void setDeleteValues(SQLSession ses, BaseSqlBuilder update,
			CollectionTracker.TrackerItem item) {
		super.setDeleteValues(ses, update, item);
		OrderEntryList inx = getEntryList(ses);
		int pos = item.getPos();
		OrderEntry entry = (OrderEntry) inx.getAt(pos);
		// The removed row is matched by its cached key, so refreshKeys must have run before.
		update.addColumnValue(indexColumn, entry.cachedKey);
	}

	protected final Object prepareExtra(SQLSession ses) {
		ses.getSelect().addColumn(indexColumn);
		// convertElement reads the packed key from this select position.
		sizeHint = ses.getSelect().getColumnCount();
		return null;
	}

	protected final Column[] getColumnsFor(int mode) {
		return super.getColumnsFor(mode);
	}

	static final Integer getZero() {
		return ZERO;
	}

	static final Integer getMinusOne() {
		return MINUS_ONE;
	}

	/**
	 * A list entry holding a value and its linked index.
	 */
	static class OrderEntry implements Serializable, Cloneable {
		/** A példány pozíciója. */
		Integer index;
		/** az azt követõ példányé. */
		Integer next;
		/**
		 * Az aktuális érték.
		 */
		private Object value;
		/** the following entry */
		transient OrderEntry nextEntry;
		/** the previously computed key of this entry */
		transient Long cachedKey;

		OrderEntry(Object value, long pos) {
			// Inverse of toKey: the high 32 bits become index and the low 32 bits next.
			this(value, (int) ((pos >>> 32) & 0xFFFFFFFFL),
					(int) (pos & 0xFFFFFFFFL));
		}

		OrderEntry(Object value, int index, int next) {
			super();
			this.value = value;
			this.index = IntegerProvider.get(index);
			this.next = IntegerProvider.get(next);
		}

		/**
		 * a sekély másoló felújítása.
		 * 
		 */
		protected final Object clone() {
			try {
				// Shallow copy: value and nextEntry stay shared; OrderEntryList.clone relinks the
				// copies.
				return super.clone();
			} catch (CloneNotSupportedException ex) {
			}
			return null;
		}

		final boolean isFirst() {
			return ZERO.equals(index);
		}

		final boolean isLast() {
			return MINUS_ONE.equals(next);
		}

		final Long toKey() {
			// The masks stop a negative next from filling the high half: (5,-1) gives
			// 0x00000005FFFFFFFF, and (3,7) gives 12884901895.
			long key = ((0xFFFFFFFFL & index.intValue()) << 32)
					| (0xFFFFFFFFL & next.intValue());
			return new Long(key);
		}

		public final String toString() {
			return new StringBuffer("cur: ").append(index).append(" next:")
					.append(next).append(" val:").append(value).toString();
		}

		static final Object valueOf(OrderEntry oe) {
			return oe.value;
		}

		static final Object setValue(OrderEntry oe, Object value) {
			oe.value = value;
			return oe.value;
		}
	}

	/**
	 * 
	 * kezdõ elemét a lista üres állapotot is jeleni kell.
	 * 
	 */
	static final class OrderEntryList implements ObjectExtraInfoData {
		private static final long SERIAL_VERSION = -8691177140736908386L;

		/**
		 * Transient: writeObject writes the chain entry by entry. A head with a null value stands
		 * for an empty list.
		 */
		transient OrderEntry head;

		OrderEntryList(OrderEntry head) {
			super();
			setHead(head);
		}

		OrderEntryList() {
			super();
			createHead();
		}

		final int size() {
			int i = 0;
			OrderEntry entry = head;
			for (; entry != null; entry = entry.nextEntry)
				i++;
			return i;
		}

		final OrderEntry getAt(int pos) {
			OrderEntry entry = head;
			// There is no bounds check, so pos must be below size(); a negative pos returns the
			// head.
			while (--pos >= 0)
				entry = entry.nextEntry;
			return entry;
		}

		final int nextFreeIndex() {
			OrderEntry e = head;

			// (0,4),(4,-1) gives 5; the placeholder head alone gives 0.
			int current = e == null || OrderEntry.valueOf(e) == null ? -1
					: e.index.intValue();
			for (; e != null; e = e.nextEntry)
				if (e.next.intValue() > current)
					current = e.next.intValue();
			return current + 1;
		}

		/**
		 * mély klónozó.
		 * 
		 */
		public final Object clone() {
			OrderEntryList result = null;
			if (head != null) {
				// Every entry is cloned and the copies relinked, so the two chains share no
				// OrderEntry.
				OrderEntry e = (OrderEntry) head.clone();
				result = new OrderEntryList(e);
				OrderEntry i = head.nextEntry;
				for (; i != null; i = i.nextEntry, e = e.nextEntry)
					e.nextEntry = (OrderEntry) i.clone();
			} else {
				result = new OrderEntryList(null);
			}
			return result;
		}

		/**
		 * a fejhivatkozás belövése.
		 * 
		 */
		final void setHead(OrderEntry head) {
			this.head = head;
		}

		/**
		 * Creates an empty head entry and sets it as head.
		 * 
		 */
		final OrderEntry createHead() {
			// The long constructor gives index 0 and next 0; next is then set to -1 so the head is
			// also the tail.
			OrderEntry entry = new OrderEntry(null, 0);
			entry.index = ZERO;
			entry.next = MINUS_ONE;
			entry.nextEntry = null;
			head = entry;
			return this.head;
		}

		/**
		 * a kulcs értékek újra képzése.
		 * 
		 */
		final void refreshKeys() {
			for (OrderEntry entry = head; entry != null; entry = entry.nextEntry)
				entry.cachedKey = entry.toKey();
		}

		/**
		 * egyedi új olvasó eljárás.
		 * 
		 */
		private final void readObject(ObjectInputStream stream)
				throws ClassNotFoundException, IOException {
			stream.defaultReadObject();
			// Reads entries until the null written after the tail; each read links onto the
			// previous entry.
			this.head = (OrderEntry) stream.readObject();
			for (OrderEntry entry = this.head; entry != null; entry = entry.nextEntry)
				entry.nextEntry = (OrderEntry) stream.readObject();
		}

		/**
		 * az egyedi új író eljárás.
		 * 
		 */
		private final void writeObject(ObjectOutputStream stream)
				throws IOException {
			stream.defaultWriteObject();
			OrderEntry entry = head;
			while (entry != null) {
				stream.writeObject(entry);
				entry = entry.nextEntry;
			}

			// Null terminator that readObject stops at.
			stream.writeObject(null);
		}

	}
}
