/*
 * Receives member events through separate callbacks for additions and removals.
 */
package com.pridevia.jcredo.metadata.event;

import java.util.EventListener;

public interface MemberListener extends EventListener {
	void memberAdded(MemberEvent event);

	void memberRemoved(MemberEvent event);
}
