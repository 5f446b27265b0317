/*
 * Builds SQL text as a tree of parts and prefixes, where a part may itself be a Buf rendered in
 * place; dependent Bufs and an operator tag are kept beside it. Every change to parts or prefixes
 * clears the cached text. equals and hashCode compare rendered strings, so two trees with the same
 * text are equal.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.util.ObjectCopy;
import com.pridevia.util.AsyncStringBuffer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * SQL text tree. Prefixes are rendered first, newest first, then parts in order; nested Bufs
 * render recursively. The rendered string is cached until a change; it is not reused while nested Bufs are present.
 */
public class Buf implements Serializable {

	private final List parts;

	private final List prefixes;

	/**
	 * Extra Bufs attached to this one; the immutable empty list is shared until the first
	 * addDependent.
	 */
	private List dependents;

	/**
	 * Transient, so the text is rebuilt after deserialization.
	 */
	private transient String cachedString;

	SqlOperator operation;

	public Buf() {
		this(32, 8);
	}

	/**
	 * A negative prefixCapacity shares the immutable empty list, so pref on that Buf throws
	 * UnsupportedOperationException; singleStatement passes 0 and still gets a real list.
	 */
	public Buf(int partCapacity, int prefixCapacity) {
		this.parts = new ArrayList(partCapacity);
		this.prefixes = prefixCapacity < 0 ? Collections.EMPTY_LIST : new ArrayList(prefixCapacity);
		this.dependents = Collections.EMPTY_LIST;
		this.operation = SqlOperator.NONE;
	}

	public Buf(SqlOperator operation) {
		this(8, 4);
		setOperation(operation);
	}

	public Buf(String statement) {
		this();
		append(statement);
	}

	public final static Buf singleStatement(String statement) {
		return new Buf(1, 0).append(statement);
	}

	public final Buf createCopyInstance() {
		return (Buf) ObjectCopy.copy(this, true, true);
	}

	private final void invalidateCache() {
		this.cachedString = null;
	}

	private boolean hasNestedBuf() {
		for (int i = 0; i < this.parts.size(); i++) {
			if (this.parts.get(i) instanceof Buf) {
				return true;
			}
		}
		return false;
	}

	public final Buf addDependent(Buf dependent) {
		if (this.dependents == Collections.EMPTY_LIST) {
			this.dependents = new ArrayList(2);
		}
		this.dependents.add(dependent);
		return this;
	}

	public final Iterator getDependents() {
		return this.dependents.iterator();
	}

	public final Buf pref(String prefix) {
		invalidateCache();
		this.prefixes.add(prefix);
		return this;
	}

	public final Buf append(SqlStatementBuilder builder) {
		return append(builder.buildStatement());
	}

	public final Buf append(Buf buf) {
		invalidateCache();
		if (buf != null) {
			this.parts.add(buf);
		}
		return this;
	}

	/**
	 * The operator is not part of the rendered text, so the cache stays valid.
	 */
	public final Buf setOperation(SqlOperator operation) {
		this.operation = operation;
		return this;
	}

	public final Buf removeLast() {
		invalidateCache();
		if (!isEmpty()) {
			this.parts.remove(size() - 1);
		}
		return this;
	}

	public final void clear() {
		invalidateCache();
		this.parts.clear();
		if (!this.prefixes.isEmpty()) {
			this.prefixes.clear();
		}

	}

	public final int size() {
		return this.parts.size();
	}

	public final boolean isEmpty() {
		return this.parts.isEmpty();
	}

	/**
	 * null is ignored without clearing the cache; appending the Buf to itself through this method
	 * throws, since rendering would never end.
	 */
	public final Buf append(Object part) {
		if (part != null) {
			invalidateCache();
			if (part == this) {
				throw new RuntimeException("s==this");
			}
			this.parts.add(part);
		}
		return this;
	}

	/**
	 * Drops a wrapping pair only when the last part trims to ")" and the newest prefix trims to
	 * "("; since prefixes render newest first, prefixes ["a","("] with parts ["x",")"] render
	 * "(ax)" and become "ax".
	 */
	public final Buf removeEnclosingParenthesis() {
		if (!this.parts.isEmpty() && !this.prefixes.isEmpty()) {
			if (String.valueOf(this.parts.get(this.parts.size() - 1)).trim().equals(")") && String.valueOf(this.prefixes.get(this.prefixes
					.size() - 1)).trim().equals("(")) {
				removeLast();
				this.prefixes.remove(this.prefixes.size() - 1);
			}
			return this;
		}
		return this;
	}

	private final void appendPart(AsyncStringBuffer buffer, Object part) {
		if (part instanceof Buf) {
			((Buf) part).toString(buffer);
		} else {
			buffer.append(part);
		}
	}

	public final void toString(AsyncStringBuffer buffer) {
		// prefixes are written in reverse order of addition
		for (int i = this.prefixes.size(); i > 0;) {
			appendPart(buffer, this.prefixes.get(--i));
		}
		int size = this.parts.size();
		for (int i = 0; i < size; i++) {
			appendPart(buffer, this.parts.get(i));
		}
	}

	public final String toString() {
		// Nested Bufs can change without clearing this cache, so it is reused only when every part
		// is flat.
		if (this.cachedString != null && !hasNestedBuf()) {
			return this.cachedString;
		}
		AsyncStringBuffer buffer = new AsyncStringBuffer(256);
		toString(buffer);
		return this.cachedString = buffer.toString();
	}

	/**
	 * Renders the whole tree on each call while nested Bufs are present.
	 */
	public final int hashCode() {
		return toString().hashCode();
	}

	public final boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		return other instanceof Buf && toString().equals(other.toString());
	}
}
