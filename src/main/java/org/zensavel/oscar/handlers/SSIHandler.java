/*
 * Keeps the session's mirrored server-stored list in step with the server. requestList asks for
 * the list. process replaces the local list with the reply, hands it to the buddy list tool, marks
 * it received and acknowledges it. The edit methods change the local list first and then send the
 * matching add, delete or update SNAC. They look items up by normalized name and give each new
 * item the next free id.
 */
package org.zensavel.oscar.handlers;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.zensavel.oscar.AIMConnection;
import org.zensavel.oscar.AIMFrame;
import org.zensavel.oscar.AIMInputStream;
import org.zensavel.oscar.AIMSession;
import org.zensavel.oscar.AIMUtil;
import org.zensavel.oscar.SNAC;
import org.zensavel.oscar.SSIItem;
import org.zensavel.oscar.tools.BuddyListTool;

public class SSIHandler implements Handler {
	public void requestList(AIMSession sess) throws IOException {
		// The request is 0x0013/0x0004 with no payload, sent on the connection kept in the tool
		// data.
		sess.getToolData().getBosconn().send(new SNAC(0x0013, 0x0004, new byte[0]));
	}

	/** 0x0006: version, count, items, time */
	public void process(AIMSession sess, AIMConnection conn, AIMFrame frame) throws IOException {
		SNAC snac = frame.getSNAC();
		if (snac.getSubtype() != 0x0006)
			return;
		AIMInputStream in = new AIMInputStream(snac.getData());
		// Skips the version byte; the trailing time is never read.
		in.readByte();
		List local = sess.getSSI().getLocal();
		// Cleared in place, so anyone holding the list from getLocal sees the new contents.
		local.clear();
		for (int n = in.readShort() & 0xffff; n > 0; n--)
			local.add(new SSIItem(in));
		((BuddyListTool) sess.getTool(0x0003)).ssiSetBuddyList(local);
		// Set only after the tool has built its list, so a thread polling the flag finds the
		// groups ready.
		sess.getSSI().setReceivedData(true);
		// A 0x0013/0x0007 is sent once the list is stored.
		conn.send(new SNAC(0x0013, 0x0007, new byte[0]));
	}

	/**
	 * Finds a buddy by name in any group, or returns null.
	 */
	public SSIItem itemListExists(List list, String name) { return find(list, name, 0, -1); }

	/** In group gid unless gid is -1 */
	private SSIItem find(List list, String name, int type, int gid) {
		for (Iterator it = list.iterator(); it.hasNext();) {
			SSIItem item = (SSIItem) it.next();
			// Type 0 is a buddy and type 1 a group; names are compared after spaces are removed
			// and case is lowered.
			if (item.getType() == type && (gid == -1 || item.getGid() == gid) && AIMUtil.snCmp(item.getName(), name))
				return item;
		}
		return null;
	}

	private void send(AIMSession sess, int subtype, SSIItem item) throws IOException {
		sess.getToolData().getBosconn().send(new SNAC(0x0013, subtype, item.getBytes()));
	}

	private int nextId(List list, boolean gid) {
		// Starts at 0, so an empty list yields 1; buddies carry their group's gid and groups have
		// bid 0, so one scan over all items finds the highest of either, e.g. gids 1 and 2 give 3.
		int max = 0;
		for (Iterator it = list.iterator(); it.hasNext();) {
			SSIItem item = (SSIItem) it.next();
			max = Math.max(max, gid ? item.getGid() : item.getBid());
		}
		return max + 1;
	}

	public void addBuddy(AIMSession sess, String name, String group, String alias, String smsNumber,
			String comment, boolean awaitingAuth) throws IOException {
		List local = sess.getSSI().getLocal();
		// A missing group is created with the next gid and sent before the buddy, so adding to a
		// new group sends two 0x0008 SNACs and adding to an existing group sends one.
		SSIItem g = find(local, group, 1, -1);
		if (g == null) {
			g = new SSIItem(group, nextId(local, true), 0, 1, null);
			local.add(g);
			send(sess, 0x0008, g);
		}
		// alias, smsNumber, comment and awaitingAuth are not sent: no caller sets them
		SSIItem buddy = new SSIItem(name, g.getGid(), nextId(local, false), 0, null);
		// The buddy is appended even if the same name already exists in some group.
		local.add(buddy);
		send(sess, 0x0008, buddy);
	}

	public void moveBuddy(AIMSession sess, String oldGroup, String newGroup, String name) throws IOException {
		// Adds to newGroup only when the delete found the buddy in oldGroup; a missing source
		// group or buddy sends nothing.
		if (delBuddy(sess, name, oldGroup))
			addBuddy(sess, name, newGroup, null, null, null, false);
	}

	/** @return false when the buddy is not in that group */
	public boolean delBuddy(AIMSession sess, String name, String group) throws IOException {
		SSIItem g = find(sess.getSSI().getLocal(), group, 1, -1);
		// The buddy must carry the group's gid; the group item itself stays even when it becomes
		// empty.
		SSIItem item = g == null ? null : find(sess.getSSI().getLocal(), name, 0, g.getGid());
		if (item == null)
			return false;
		sess.getSSI().getLocal().remove(item);
		send(sess, 0x000a, item);
		return true;
	}

	public void renameGroup(AIMSession sess, String oldGroup, String newGroup) throws IOException {
		SSIItem g = find(sess.getSSI().getLocal(), oldGroup, 1, -1);
		if (g != null) {
			// The item is renamed in place in the local list and sent as 0x0009; an unknown old
			// name sends nothing.
			g.setName(newGroup);
			send(sess, 0x0009, g);
		}
	}
}
