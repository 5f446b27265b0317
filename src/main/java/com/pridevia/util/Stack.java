/*
 * A last-in-first-out stack over an ArrayList whose end is the top. pop and peek on an empty stack
 * throw IndexOutOfBoundsException from ArrayList. pushAll appends the other stack's items bottom
 * first, so its top becomes this stack's top.
 */
package com.pridevia.util;

import java.util.ArrayList;
import java.util.List;

public class Stack implements java.io.Serializable {
	private final List items;

	public Stack() {
		this(32);
	}

	public Stack(int item_size) {
		items = new ArrayList(item_size);
	}

	public final void push(Object item) {
		items.add(item);
	}

	public final Object pop() {
		return items.remove(items.size() - 1);
	}

	public final Object peek() {
		return items.get(items.size() - 1);
	}

	public final void clear() {
		items.clear();
	}

	public final boolean isEmpty() {
		return items.isEmpty();
	}

	public final String toString() {
		return items.toString();
	}

	public final void pushAll(Stack stack) {
		items.addAll(stack.items);
	}

	public final int size() {
		return items.size();
	}
}
