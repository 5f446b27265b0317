package com.pridevia.jcredo.metadata.event;

/**
 * Every handler is a final no-op, so subclasses cannot override them.
 */
public class MetaAdapter implements MetaListener {
	public final void attributeChanged(AttributeEvent event) {
	}

	public final void memberAdded(MemberEvent event) {
	}

	public final void memberRemoved(MemberEvent event) {
	}

	public final void extensionAdded(ExtensionEvent event) {
	}

	public final void extensionRemoved(ExtensionEvent event) {
	}
}
