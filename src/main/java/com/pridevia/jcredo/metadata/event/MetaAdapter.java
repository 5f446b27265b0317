package com.pridevia.jcredo.metadata.event;

/**
 * Every handler is a no-op, so subclasses override only the ones they need.
 */
public class MetaAdapter implements MetaListener {
	public void attributeChanged(AttributeEvent event) {
	}

	public void memberAdded(MemberEvent event) {
	}

	public void memberRemoved(MemberEvent event) {
	}

	public void extensionAdded(ExtensionEvent event) {
	}

	public void extensionRemoved(ExtensionEvent event) {
	}
}
