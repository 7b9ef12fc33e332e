/*
 * Keeps the client's local copy of the buddy list as ordered groups and tracks buddy presence.
 * ssiSetBuddyList rebuilds the groups from server-stored items, and the add, move and remove
 * methods send a request through the handler registered under 0x0013 before changing the local
 * groups. They act only once that stored data has been received. buddyChange takes arrival and
 * departure frames for family 0x0003, turns flags, capability bits and icon records into Buddy
 * properties, and notifies every DaimBuddyListener. Methods that touch buddyGroups do so under
 * this object's lock.
 */
package org.zensavel.oscar.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.zensavel.oscar.AIMConnection;
import org.zensavel.oscar.AIMFrame;
import org.zensavel.oscar.AIMInputStream;
import org.zensavel.oscar.AIMSession;
import org.zensavel.oscar.AIMUtil;
import org.zensavel.oscar.SSIItem;
import org.zensavel.oscar.TLV;
import org.zensavel.oscar.UserInfo;
import org.zensavel.oscar.client.Buddy;
import org.zensavel.oscar.client.BuddyGroup;
import org.zensavel.oscar.client.DaimBuddyListener;
import org.zensavel.oscar.handlers.BuddyListListener;
import org.zensavel.oscar.handlers.SSIHandler;
import org.zensavel.oscar.handlers.trilliansecureim.TrillianSecureIM;

/**
 * Handles client-side buddylist
 *
 */
public class BuddyListTool extends Tool implements BuddyListListener {
	private static final Logger LOG = Logger.getLogger(BuddyListTool.class.getName());

	/**
	 * Ordered list of BuddyGroup objects, shared by every lookup and edit method. It is changed
	 * only while holding this object's lock, and ssiSetBuddyList clears and refills it in place.
	 */
	private ArrayList buddyGroups = new ArrayList(100);

	/**
	 * The UC_ values are single bits that buddyChange ORs into a user class value; typeToText
	 * reports only one of them, chosen by priority.
	 */
	public static final int UC_UNAVAILABLE = 0x01;

	public static final int UC_AOL = 0x02;

	public static final int UC_ADMIN = 0x04;

	public static final int UC_UNCONFIRMED = 0x08;

	public static final int UC_NORMAL = 0x10;

	public static final int UC_AB = 0x20;

	public static final int UC_WIRELESS = 0x40;

	public static final int UC_HIPTOP = 0x80;

	public BuddyListTool() {
		super();
		setFamily(0x0003);
		setId(0x0110);
		setVersion(0x0739);
	}

	/**
	 * Returns the live list, not a copy, so a caller that iterates it should hold this object's
	 * lock because the edit methods mutate it under that lock.
	 */
	public synchronized ArrayList getBuddyGroups() {
		return buddyGroups;
	}

	/**
	 * Items are read in server order: a type-1 item with a non-empty name starts a new group, and
	 * each named type-0 item after it joins the most recent group. Type-0 items seen before any
	 * group are dropped. Example: [buddy a, group G, buddy b, buddy c] gives one group G holding b
	 * and c and returns an array of length 2. Repeated group names produce separate groups.
	 */
	public synchronized Buddy[] ssiSetBuddyList(List list) {
		buddyGroups.clear();
		BuddyGroup buddyGroup = null;
		int buddies = 0;

		for (Iterator it = list.iterator(); it.hasNext();) {
			SSIItem item = (SSIItem) it.next();
			if (item.getType() == 0 && item.getName() != null && buddyGroup != null) {
				buddyGroup.addBuddy(item.getName()).setProperty(Buddy.SESSION, getSession());
				buddies++;
			} else if (item.getType() == 1 && item.getName() != null && item.getName().length() > 0) {
				buddyGroup = new BuddyGroup(item.getName());
				buddyGroups.add(buddyGroup);
			}
		}

		// The array is sized by the count taken in the first loop and filled group by group in
		// list order, so it matches the order of buddyGroups.
		Buddy[] array = new Buddy[buddies];
		int i = 0;
		for (Iterator git = buddyGroups.iterator(); git.hasNext();) {
			buddyGroup = (BuddyGroup) git.next();
			for (Iterator bit = buddyGroup.iterator(); bit.hasNext();)
				array[i++] = (Buddy) bit.next();
		}

		// Listeners get the new array before it is returned to the caller.
		DaimBuddyListener[] ls = listeners.getListeners(DaimBuddyListener.class);
		for (int bc = 0; bc < ls.length; bc++)
			ls[bc].newBuddyList(array);

		return array;
	}

	public synchronized void printBuddyList() {
		if (buddyGroups == null)
			return;

		for (Iterator i = buddyGroups.iterator(); i.hasNext();) {
			BuddyGroup buddyGroup = (BuddyGroup) i.next();
			System.out.println(buddyGroup.getName());
			for (Iterator i2 = buddyGroup.iterator(); i2.hasNext();) {
				Buddy buddy = (Buddy) i2.next();
				System.out.println("  " + buddy.getName());
			}
		}

	}

	/**
	 * Names are compared with AIMUtil.snCmp and the first matching group wins; null when no group
	 * matches.
	 */
	private synchronized BuddyGroup findGroup(String group) {
		for (Iterator i = buddyGroups.iterator(); i.hasNext();) {
			BuddyGroup buddyGroup = (BuddyGroup) i.next();
			if (AIMUtil.snCmp(buddyGroup.getName(), group)) {
				return buddyGroup;
			}
		}
		return null;
	}

	/**
	 * A missing group is created empty and appended at the end of the list.
	 */
	private synchronized BuddyGroup findOrAddGroup(String group) {
		BuddyGroup bg = findGroup(group);
		if (bg == null) {
			bg = new BuddyGroup(group);
			buddyGroups.add(bg);
		}
		return bg;
	}

	/**
	 * Returns null both when the group is unknown and when the buddy is not in it.
	 */
	private synchronized Buddy findBuddy(String name, String group) {
		BuddyGroup buddyGroup = findGroup(group);
		if (buddyGroup != null)
			return findBuddy(name, buddyGroup);
		return null;
	}

	/**
	 * Find an buddy in the given group
	 * 
	 * @param name
	 *            The buddy screen name
	 * @param bg
	 *            The buddy group to search in
	 * @return instance of buddy that matches searchto
	 */
	public synchronized Buddy findBuddy(String name, BuddyGroup bg) {
		// Linear scan of one group; the first buddy whose name matches under snCmp is returned.
		for (Iterator it = bg.iterator(); it.hasNext();) {
			Buddy buddy = (Buddy) it.next();
			if (AIMUtil.snCmp(buddy.getName(), name))
				return buddy;
		}
		return null;
	}

	/**
	 * Find an buddy in any group
	 * 
	 * @param sn
	 *            The buddy to search for
	 * @return instance of buddy that matchs sn
	 */
	public synchronized Buddy findBuddy(String sn) {
		Buddy b;
		// Groups are searched in list order, so a name present in several groups resolves to the
		// one in the earliest group.
		for (Iterator it = buddyGroups.iterator(); it.hasNext();) {
			BuddyGroup bg = (BuddyGroup) it.next();
			if ((b = findBuddy(sn, bg)) != null)
				return b;
		}
		return null;
	}

	/**
	 * Find the group that contains the given buddy
	 * 
	 * @param sn
	 *            The buddy to search for
	 * @return instance of buddy's group
	 */
	public synchronized BuddyGroup findGroupForBuddy(String sn) {
		for (Iterator it = buddyGroups.iterator(); it.hasNext();) {
			BuddyGroup bg = (BuddyGroup) it.next();
			if (findBuddy(sn, bg) != null)
				return bg;
		}
		return null;
	}

	/**
	 * Returns false without contacting the server when stored data has not arrived yet or the name
	 * already appears in the local stored item list. The server request comes first, so if it
	 * throws IOException the local groups stay unchanged. The target group is created locally when
	 * missing.
	 */
	public boolean addBuddy(String name, String group) throws IOException {
		SSIHandler ssi = (SSIHandler) getSession().getHandler(0x0013);
		if (getSession().getSSI().getReceivedData()
				&& ssi.itemListExists(getSession().getSSI().getLocal(), name) == null) {
			ssi.addBuddy(getSession(), name, group, null, null, null, false);
			synchronized (this) {
				findOrAddGroup(group).addBuddy(name).setProperty(Buddy.SESSION, getSession());
			}
			return true;
		} else
			return false;
	}

	/**
	 * The server request names the caller's oldGroup, while the local removal uses the group in
	 * which the buddy was actually found. Returns false when the buddy is in no group or stored
	 * data has not yet been received.
	 */
	public boolean moveBuddy(String name, String oldGroup, String newGroup) throws IOException {
		// The buddy's current group is looked up by name, not by oldGroup.
		BuddyGroup oldg = findGroupForBuddy(name);
		if (oldg == null)
			return false;
		Buddy buddy = findBuddy(name, oldg);

		if (getSession().getSSI().getReceivedData()) {
			SSIHandler ssi = (SSIHandler) getSession().getHandler(0x0013);
			ssi.moveBuddy(getSession(), oldGroup, newGroup, name);
			synchronized (this) {
				oldg.remove(buddy);
				findOrAddGroup(newGroup).add(buddy);
			}
			return true;
		} else
			return false;
	}

	/**
	 * Remove a buddy
	 * 
	 * @return true, if the buddy was successfully removed
	 */
	public boolean removeBuddy(String name, String group) throws IOException {
		// The buddy must exist in the named group. The server deletion happens before the local
		// removal, and false is returned while stored data has not yet been received.
		Buddy buddy = findBuddy(name, group);
		if (buddy == null) {
			LOG.debug("Tried to remove non-existent buddy=" + name);
			return false;
		}
		SSIHandler ssi = (SSIHandler) getSession().getHandler(0x0013);
		if (getSession().getSSI().getReceivedData()) {
			ssi.delBuddy(getSession(), name, group);
			synchronized (this) {
				findGroup(group).remove(buddy);
			}
			return true;
		} else
			return false;
	}

	/**
	 * Rename the group with oldGroup name to newGroup
	 * 
	 * @return true if rename was successful
	 */
	public boolean renameGroup(String oldGroup, String newGroup) throws IOException {
		// The local name is changed before the server request and without checking for received
		// data, so an IOException from the request leaves the local group already renamed.
		BuddyGroup bg = findGroup(oldGroup);
		if (bg == null)
			return false;
		bg.setName(newGroup);
		SSIHandler ssi = (SSIHandler) getSession().getHandler(0x0013);
		ssi.renameGroup(getSession(), oldGroup, newGroup);
		return true;
	}

	public void buddyChange(AIMSession sess, AIMFrame frame, UserInfo info) {
		// Only family 0x3 with subtype 0xb (arrived) or 0xc (departed) is processed; anything else
		// is logged and ignored.
		if (frame.getSNAC().getFamily() != 0x3) {
			LOG.error("buddyChange() with invalid family!");
			return;
		}
		if (frame.getSNAC().getSubtype() != 0xc
				&& frame.getSNAC().getSubtype() != 0xb) {
			LOG.error("buddyChange() with invalide sub-type");
			return;
		}
		// buddy is null for screen names not in the local list; listeners are still notified, with
		// a null buddy.
		Buddy buddy = findBuddy(info.getSN());
		LOG.debug("buddyChange on Buddy: " + buddy + " (" + info.getSN() + ")");

		// subtype 0xc: the buddy signed off
		if (frame.getSNAC().getSubtype() == 0xc) {
			LOG.debug(info.getSN() + " signed off");
			// Remove the Trillian SecureIM session if one
			// existed/exist with the buddy
			TrillianSecureIM tsi = (TrillianSecureIM) getToolData().getTrillianSessions()
					.remove(AIMUtil.normalize(info.getSN()));
			if (tsi != null)
				LOG.debug("Removed Trillian SecureIM session with " + info.getSN());
			if (buddy != null) {
				buddy.setProperty(Buddy.STATE, "Offline");
				LOG.debug("[3] " + info.getSN() + "'s state set to " + "Offline");
			}
			DaimBuddyListener[] ls = listeners.getListeners(DaimBuddyListener.class);
			for (int bc = 0; bc < ls.length; bc++)
				ls[bc].buddyOffline(info.getSN(), buddy);
			return;
		}

		// State stays "Online" unless this is not an ICQ session, present bit 0x1 is set and flag
		// 0x20 is set, in which case it is "Away". A non-away user's available message is taken
		// from info.
		String state = "Online";
		String available = null;
		if (!sess.isICQ() && (info.getPresent() & 0x1) != 0) {
			if ((info.getFlags() & 0x20) != 0)
				state = "Away";
			else {
				if (info.getAvailableMsg() != null) {
					LOG.debug(info.getSN() + " is available: " + info.getAvailableMsg());
					available = info.getAvailableMsg();
				} else
					LOG.warn(info.getSN()
							+ " is not away, and has no available message");
			}
		}

		// Up to three capability masks are merged, each only when its present bit is set; bit
		// 0x400 is then cleared. Example: merged 0x401 becomes 0x1.
		int caps = 0;
		if ((info.getPresent() & 0x80) != 0)
			caps = info.getCapabilities();

		// Check for second capabilities bitmask
		if ((info.getPresent() & 0x400) != 0)
			caps |= info.getCapabilities2();

		// Check for third capabilities bitmask
		if ((info.getPresent() & 0x2000) != 0)
			caps |= info.getCapabilities3();

		if ((caps & 0x400) != 0)
			caps ^= 0x400;

		// With present bit 0x10 the ICQ status is used directly, and any nonzero status lacking
		// bit 0x20 collapses to 0x1. Example: 0x04 becomes 0x1 and 0x20 stays 0x20. Otherwise the
		// class is built from flag bits.
		int type = 0;
		if ((info.getPresent() & 0x10) != 0) {
			type = info.getIcqInfo().getStatus();
			if ((type & 0x20) == 0 && type != 0)
				type = 0x1;
		} else {
			if ((info.getCapabilities() & 0x400000) != 0)
				type |= UC_HIPTOP;
			if (!sess.isICQ()
					&& (info.getPresent() & 0x1) != 0) {
				if ((info.getFlags() & 0x1) != 0)
					type |= UC_UNCONFIRMED;
				if ((info.getFlags() & 0x2) != 0)
					type |= UC_ADMIN;
				if ((info.getFlags() & 0x4) != 0)
					type |= UC_AOL;
				if ((info.getFlags() & 0x10) != 0)
					type |= UC_NORMAL;
				if ((info.getFlags() & 0x20) != 0)
					type |= UC_UNAVAILABLE;
				if ((info.getFlags() & 0x400) != 0)
					type |= UC_AB;
				if ((info.getFlags() & 0x80) != 0)
					type |= UC_WIRELESS;
				if ((info.getCapabilities() & 0x400000) != 0)
					type |= UC_HIPTOP;
			}
		}

		// Idle time arrives in minutes and is stored in milliseconds: 5 becomes 300000.
		long idleTime = 0;
		if ((info.getPresent() & 0x8) != 0)
			idleTime = info.getIdleTime() * 60L * 1000L;

		// Session length arrives in seconds and is stored in milliseconds: 90 becomes 90000.
		long signon = 0;
		if ((info.getPresent() & 0x100) != 0)
			signon = info.getSessionLen() * 1000L;

		float warnLevel = info.getWarnLevel();
		long memberSince = info.getMemberSince();

		// Retrieve Buddy Icon
		TLV tlv = info.getIconData();
		// Icon records are parsed only for ICQ sessions that carried an icon TLV.
		if (sess.isICQ() && tlv != null) {
			try {
				LOG.debug("icon data TLV, length=" + tlv.getLength());
				LOG.debug(AIMUtil.hexdump(tlv.getValue()));

				// The icon TLV value is a run of nested records: a 2-byte type, a 1-byte flag, a
				// 1-byte length, then that many data bytes.
				AIMInputStream records = new AIMInputStream(new ByteArrayInputStream(
						tlv.getValue()));
				IconTool iconTool = (IconTool) getSession().getTool(0x0010);

				// Each pass consumes one whole record, so unhandled types are skipped cleanly. The
				// length byte is masked to 0–255.
				while (!records.isEmpty()) {
					short ttype = records.readShort(); // TLV Type
					byte flag = records.readByte(); // TLV Flag
					int length = records.readByte() & 0xff; // TLV Length
					byte[] data = records.readBytes(length); // TLV Data

					LOG.debug("type=0x" + ttype + ", flag=0x" + flag + ", length=" + length + ", data=" + (data != null ? AIMUtil.byteArrayToHexString(data) : "empty"));

					// Type 1 with flag 1 carries the icon data; it is handed to the icon tool.
					if (ttype == 0x1 && flag == 0x1) {
						// icon file
						iconTool.getIcon(AIMUtil.normalize(info.getSN()), data);
						continue;
					} else if (ttype == 0x2 && flag == 0x4) {
						// available message with its encoding
						AIMInputStream record = new AIMInputStream(
								new ByteArrayInputStream(data));
						// The nested record holds a 2-byte length and the message bytes, then a
						// 2-byte marker. A marker of 1 is followed by a short, which is only
						// logged, and a length-prefixed encoding name. The decoded text replaces
						// any available message found earlier.
						byte[] availableMsgBytes = record
								.readBytes(record.readShort());
						if (record.readShort() == 0x1) {
							LOG.debug("AvailableMsgEncoding short value=0x" + Integer.toHexString(record.readShort()));
							info.setAvailableMsgEncoding(record.readStringLL());
						} else
							info.setAvailableMsgEncoding("utf-8"); // default.
						available = new String(availableMsgBytes, AIMUtil.charsetAOLToJava(info.getAvailableMsgEncoding()));
						// Leaving the loop here means any records after the available message are
						// not read.
						break;
					}
					LOG.warn("Unhandled TLV packet!");
				}
				// Called after the loop whether it ended normally or through break. An IOException
				// skips it, but records parsed before the error keep their effects.
				iconTool.getIcons(sess);
			} catch (IOException ioe) {
				LOG.error("IOException", ioe);
			}
		} // END Retrieve Buddy Icon

		// The summary is only logged. memberSince is in seconds and is multiplied by 1000 for
		// Date.
		StringBuffer sb = new StringBuffer();
		sb.append(info.getSN());
		sb.append(": ");
		sb.append("protocol=" + (sess.isICQ() ? "ICQ" : (sess.isIChat() ? "IChat" : "AIM")) + ", ");
		sb.append("warnLevel=" + warnLevel + "%, ");
		sb.append("signon=" + AIMUtil.prettyPrintTime(signon) + " ago, ");
		sb.append("idleTime=" + AIMUtil.prettyPrintTime(idleTime) + ", ");
		sb.append("class=" + type + "/" + typeToText(type) + ", ");
		sb.append("capabilities=" + capsToText(caps) + ", ");
		sb.append("member since=" + (memberSince > 0 ? new Date(memberSince * 1000L).toString() : "Unavailable") + ", ");
		sb.append("state=" + state + ", ");
		sb.append("available='" + available + "'");
		LOG.debug(sb.toString());

		// Properties are set only for buddies in the local list. Capabilities are written only
		// when nonzero, so a zero mask leaves the earlier value. A memberSince of 0 is stored as
		// the epoch date.
		if (buddy != null) {
			if (caps != 0)
				buddy.setProperty(Buddy.CAPABILITIES, new Integer(caps));
			buddy.setProperty(Buddy.STATE, state);
			LOG.debug("[3] " + info.getSN() + "'s state set to " + state);
			buddy.setProperty(Buddy.WARN_LEVEL, new Float(warnLevel));
			buddy.setProperty(Buddy.CLASS, typeToText(type));
			buddy.setProperty(Buddy.MEMBER_SINCE, new Date(memberSince * 1000L));
			buddy.setProperty(Buddy.SIGNON_TIME, new Long(signon));
			buddy.setProperty(Buddy.IDLE_TIME, new Long(idleTime));
			buddy.setProperty(Buddy.AVAILABLE, available);
		}

		DaimBuddyListener[] ls = listeners.getListeners(DaimBuddyListener.class);
		for (int bc = 0; bc < ls.length; bc++)
			ls[bc].buddyOnline(info.getSN(), buddy);
	}

	/**
	 * Bits are tested in a fixed priority order and the first match decides. Example:
	 * UC_AOL|UC_NORMAL (0x12) gives "AOL". Returns null when no known bit is set.
	 */
	private String typeToText(int type) {
		if ((type & UC_AB) != 0)
			return "ActiveBuddy!";
		else if ((type & UC_AOL) != 0)
			return "AOL";
		else if ((type & UC_ADMIN) != 0)
			return "Administrator";
		else if ((type & UC_UNCONFIRMED) != 0)
			return "Unconfirmed Internet";
		else if ((type & UC_NORMAL) != 0)
			return "Internet";
		else if ((type & UC_WIRELESS) != 0)
			return "Mobile Device User";
		else if ((type & UC_UNAVAILABLE) != 0)
			return "Unavailable";
		else if ((type & UC_HIPTOP) != 0)
			return "Hiptop";
		return null;
	}

	/**
	 * Each label is appended with a trailing ", " and the last two characters are cut off; a mask
	 * with no known bits gives an empty string. Example: 0x5 gives "Buddy Icon, Direct IM". The
	 * 0x400 label never appears for masks from buddyChange, which clears that bit.
	 */
	public static String capsToText(int caps) {
		StringBuffer sb = new StringBuffer();

		if ((caps & 0x800) != 0)
			sb.append("Active Buddy, ");
		if ((caps & 0x40) != 0 || (caps & 0x200) != 0 || (caps & 0x80) != 0)
			sb.append("Add-Ins, ");
		if ((caps & 0x1) != 0)
			sb.append("Buddy Icon, ");
		if ((caps & 0x8) != 0)
			sb.append("Chat, ");
		if ((caps & 0x4) != 0)
			sb.append("Direct IM, ");
		if ((caps & 0x2000) != 0)
			sb.append("Empty, ");
		if ((caps & 0x10) != 0)
			sb.append("File Sharing, ");
		if ((caps & 0x20) != 0)
			sb.append("File Transfer, ");
		if ((caps & 0x40000) != 0)
			sb.append("Interoperate, ");
		if ((caps & 0x10000) != 0)
			sb.append("SecureIM, ");
		if ((caps & 0x200000) != 0)
			sb.append("Security Enabled, ");
		if ((caps & 0x100) != 0)
			sb.append("Send Buddy List, ");
		if ((caps & 0x2) != 0)
			sb.append("Talk, ");
		if ((caps & 0x400) != 0)
			sb.append("ICQ, ");
		if ((caps & 0x1000) != 0)
			sb.append("ICQ RTF, ");
		if ((caps & 0x4000) != 0)
			sb.append("ICQ Server Relay, ");
		if ((caps & 0x8000) != 0)
			sb.append("ICQ Unknown, ");
		if ((caps & 0x20000) != 0)
			sb.append("ICQ UTF-8, ");

		String s = sb.toString();
		if (s != null && s.length() >= 2)
			s = s.substring(0, s.length() - 2);
		return s;
	}

	/**
	 * Buddy list limits from the server are ignored.
	 */
	public void buddylistRights(AIMSession sess, AIMFrame frame, int maxbuddies, int maxwatchers) {
	}

	/**
	 * No cleanup on shutdown.
	 */
	public void shutdown(AIMSession sess) {
	}

	/**
	 * Requires the BOS connection from the tool data to exist. It registers this object for
	 * subtypes 0x3, 0xb and 0xc of family 0x0003.
	 */
	public void bosConnectionAvailable() {
		AIMConnection bosconn = getToolData().getBosconn();

		// buddy list family subtypes 0x3, 0xb (arrived) and 0xc (departed)
		bosconn.registerListener(0x0003, 0x3, this);
		bosconn.registerListener(0x0003, 0xb, this);
		bosconn.registerListener(0x0003, 0xc, this);
	}

	/**
	 * Listeners are stored in the inherited listeners registry under the DaimBuddyListener class,
	 * which is the key that the notify loops read.
	 */
	public void addListener(DaimBuddyListener l) {
		listeners.add(DaimBuddyListener.class, l);
	}

	public void removeListener(DaimBuddyListener l) {
		listeners.remove(DaimBuddyListener.class, l);
	}
}
