/*
 * Callbacks for buddy list events; buddyChange receives the raw frame together with the UserInfo
 * already parsed from it.
 */
package org.zensavel.oscar.handlers;

import java.util.EventListener;

import org.zensavel.oscar.AIMFrame;
import org.zensavel.oscar.AIMSession;
import org.zensavel.oscar.UserInfo;

public interface BuddyListListener extends EventListener {
	void buddyChange(AIMSession sess, AIMFrame frame, UserInfo info);

	void buddylistRights(AIMSession sess, AIMFrame frame, int maxbuddies, int maxwatchers);
}
