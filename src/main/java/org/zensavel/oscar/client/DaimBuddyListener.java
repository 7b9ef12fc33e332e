package org.zensavel.oscar.client;

import java.util.EventListener;

/** The buddy is null when it is not on the local list. */
public interface DaimBuddyListener extends EventListener {
	void newBuddyList(Buddy[] buddies);

	void buddyOnline(String sn, Buddy buddy);

	void buddyOffline(String sn, Buddy buddy);
}
