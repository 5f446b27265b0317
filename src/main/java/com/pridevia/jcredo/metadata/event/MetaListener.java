/*
 * One interface for receiving attribute, member and extension events together.
 */
package com.pridevia.jcredo.metadata.event;

public interface MetaListener extends AttributeListener, MemberListener,
		ExtensionListener {
}
