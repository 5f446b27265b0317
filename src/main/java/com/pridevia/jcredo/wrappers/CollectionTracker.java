/*
 * Reports what a tracked collection gained and lost and replays its change history. TrackerItem is
 * one recorded change, holding a position, a key and a value; it is ordered by position and can be
 * used as a read-only Map entry.
 */
package com.pridevia.jcredo.wrappers;

import com.pridevia.util.Equals;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public interface CollectionTracker {
	public Collection getRemoved();
	public Collection getAdded();
	public Iterator getHistory();
	static class TrackerItem implements Map.Entry,Comparable {
		TrackerItem(int pos,Object val) {
			this(pos,null,val);
		}
		TrackerItem(Object key,Object val) {
			this(-1,key,val);
		}
		TrackerItem(Object val) {
			this(-1,val);
		}
		TrackerItem(int pos,Object key,Object val) {
			this.pos = pos;
			this.val = val;
			this.key = key;
		}
		public int getPos() {
			return pos;
		}
		/**
		 * Unlike key and val, pos is mutable and package-visible; the key-only and value-only
		 * constructors store -1 here.
		 */
		int pos;
		public final Object val;
		public final Object key;
		public boolean equals(Object obj) {
			if (!(obj instanceof TrackerItem)) return false;
			TrackerItem it = (TrackerItem)obj;
			return pos == it.pos && Equals.equals(val,it.val) && Equals.equals(key,it.key);
		}
		public final int hashCode() {
			return pos + Equals.hashCode(key, val,null);
		}
		public String toString() {
			return "||Pos: "+getPos()+",Key:"+key+",Value: "+val+"||";
		}

		//comparable
		public final int compareTo(Object obj) {
			TrackerItem other = (TrackerItem)obj;
			// Subtraction orders items by position, e.g. 3 against 5 gives -2.
			return getPos() - other.getPos();
		}

		//Entry
		public final Object getKey() {
			return key;
		}
		public final Object getValue() {
			return val;
		}
		public final Object setValue(Object value0) {
			throw new UnsupportedOperationException();
		}
	}
}
