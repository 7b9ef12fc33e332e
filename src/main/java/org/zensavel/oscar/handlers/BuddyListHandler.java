/*
 * Handles family 0x0003 SNACs. Subtypes 0x000b and 0x000c are parsed once into UserInfo and handed
 * to every listener registered on the connection for that family and subtype; other subtypes are
 * ignored.
 */
package org.zensavel.oscar.handlers;

import java.io.IOException;
import java.util.Iterator;

import org.zensavel.oscar.AIMConnection;
import org.zensavel.oscar.AIMFrame;
import org.zensavel.oscar.AIMInputStream;
import org.zensavel.oscar.AIMSession;
import org.zensavel.oscar.SNAC;
import org.zensavel.oscar.UserInfo;

public class BuddyListHandler implements Handler {
	public void process(AIMSession sess, AIMConnection conn, AIMFrame frame) throws IOException {
		SNAC snac = frame.getSNAC();
		if (snac.getSubtype() != 0xb && snac.getSubtype() != 0xc)
			return;
		UserInfo info = new UserInfo(new AIMInputStream(snac.getData()));
		// Each registered listener must be a BuddyListListener, or the cast fails.
		for (Iterator it = conn.getListeners(0x0003, snac.getSubtype()).iterator(); it.hasNext();)
			((BuddyListListener) it.next()).buddyChange(sess, frame, info);
	}
}
