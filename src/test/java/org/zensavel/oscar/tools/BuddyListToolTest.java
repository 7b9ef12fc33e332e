/*
 * Integration tests for the buddy list tool against an in-process BosServer. Sessions sign on over
 * real sockets, each listener call is recorded as a short string, and the tests check what the
 * server logged as lines of the form name family/subtype in hex. Most tests build a list, then
 * sign alice on again to confirm the server kept the change. A helper also feeds hand-built user
 * info straight to buddyChange to check how capabilities, classes, icons and available messages
 * are parsed.
 */
package org.zensavel.oscar.tools;

import static org.junit.Assert.*;

import java.io.*;
import java.math.BigInteger;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.zensavel.oscar.*;
import org.zensavel.oscar.client.*;
import org.zensavel.oscar.handlers.trilliansecureim.TrillianSecureIM;
import org.zensavel.stubs.BosServer;
import org.zensavel.util.Queue;

/** Against a BosServer on a free port; listens to each session. */
public class BuddyListToolTest implements DaimBuddyListener {
	/**
	 * Port 0 lets the server pick a free port, which is read back with getPort.
	 */
	private BosServer server = new BosServer(0);
	private AIMSession alice;
	/**
	 * Synchronized because listener callbacks arrive on reader threads.
	 */
	private List events = Collections.synchronizedList(new ArrayList());

	public BuddyListToolTest() throws IOException {
		server.start();
	}

	private AIMSession signon(String sn) throws Exception {
		AIMSession sess = new AIMSession(sn);
		tool(sess).addListener(this);
		sess.signon("localhost", server.getPort(), sn.getBytes());
		// Waits until the stored list has arrived, so later edits act on the server's list.
		await(() -> sess.getSSI().getReceivedData());
		return sess;
	}

	private BuddyListTool alice() throws Exception {
		// Logging off the old session first means each call returns a fresh session that has
		// reloaded its list from the server.
		if (alice != null)
			alice.logoff();
		return tool(alice = signon("alice"));
	}

	/** Friends: Bob Smith; Work: carol */
	private BuddyListTool aliceWithList() throws Exception {
		alice().addBuddy("Bob Smith", "Friends");
		tool(alice).addBuddy("carol", "Work");
		// Two new groups each send a group add and a buddy add, hence four 0x0008 lines.
		awaitReceived("alice 0013/0008", 4);
		return alice();
	}

	private void awaitReceived(String line, int times) throws Exception {
		// Counts a copy, so the server's list can keep growing meanwhile.
		await(() -> Collections.frequency(new ArrayList(server.received), line) == times);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times at 25 ms, about five seconds, then asserts one final check.
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(25);
		assertTrue(condition.call());
	}

	private static BuddyListTool tool(AIMSession sess) {
		return (BuddyListTool) sess.getTool(0x0003);
	}

	public void newBuddyList(Buddy[] buddies) {
		String names = "list";
		for (int i = 0; i < buddies.length; i++)
			names += " " + buddies[i].getName();
		events.add(names);
	}

	public void buddyOnline(String sn, Buddy buddy) { events.add("online " + sn); }
	public void buddyOffline(String sn, Buddy buddy) { events.add("offline " + sn); }

	@Test
	public void signonReceivesServerList() throws Exception {
		BuddyListTool tool = aliceWithList();
		// The first signon sees an empty list; the second, from the re-signon in aliceWithList,
		// sees both buddies.
		assertEquals(Arrays.asList("list", "list Bob Smith carol"), events);
		tool.removeListener(this);
		// With the listener removed, rebuilding the list adds no event.
		tool.ssiSetBuddyList(alice.getSSI().getLocal());
		assertEquals(2, events.size());
	}

	@Test
	public void printBuddyList() throws Exception {
		BuddyListTool tool = aliceWithList();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured by swapping System.out; %n matches the platform line separator.
		System.setOut(new PrintStream(out, true));
		tool.printBuddyList();
		System.setOut(stdout);
		assertEquals(String.format("Friends%n  Bob Smith%nWork%n  carol%n"), out.toString());
	}

	@Test
	public void lookupsCompareNormalizedNames() throws Exception {
		BuddyListTool tool = aliceWithList();
		// bobsmith matches Bob Smith once spaces are removed and case is folded.
		BuddyGroup friends = tool.findGroupForBuddy("bobsmith");
		assertEquals("Friends", friends.getName());
		assertSame(tool.findBuddy("BOBSMITH"), tool.findBuddy("Bob Smith", friends));
		// carol is in Work, so a lookup restricted to Friends finds nothing.
		assertNull(tool.findBuddy("carol", friends));
	}

	@Test
	public void buddyBeforeAnyNamedGroupIsDropped() {
		BuddyListTool tool = tool(new AIMSession("alice"));
		// Items: a buddy before any group, an empty-named group, then Friends with bob; only bob
		// is returned, in one group.
		assertEquals(1, tool.ssiSetBuddyList(Arrays.asList(new SSIItem("early", 0, 1, 0, null),
				new SSIItem("", 0, 0, 1, null), new SSIItem("Friends", 1, 0, 1, null),
				new SSIItem("bob", 1, 2, 0, null))).length);
		assertEquals(1, tool.getBuddyGroups().size());
	}

	@Test
	public void capsToTextAndQueue() {
		assertEquals("Add-Ins, Buddy Icon, Chat", BuddyListTool.capsToText(0x1 | 0x8 | 0x40 | 0x200));
		// A zero mask gives an empty string.
		assertEquals("", BuddyListTool.capsToText(0));
		Queue queue = new Queue();
		queue.push("a");
		queue.push("b");
		// Queue is first-in first-out; peek leaves the head in place, and pop returns null once
		// the queue is empty.
		assertEquals("a", queue.peek());
		assertEquals("a", queue.pop());
		assertEquals("b", queue.pop());
		assertNull(queue.pop());
	}

	@Test
	public void exampleAddsBuddies() throws Exception {
		// Empty standard input ends the read loop in main at once, so it logs off.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		Example.main(new String[] { "localhost", "" + server.getPort(), "dave", "Friends", "erin" });
		// Friends is new, so its group add plus the buddy add make two 0x0008 lines.
		awaitReceived("dave 0013/0008", 2);
	}

	@Test
	public void addBuddy() throws Exception {
		// A session that never signed on gets false.
		assertFalse(tool(new AIMSession("alice")).addBuddy("bob", "Friends"));
		BuddyListTool tool = alice();
		assertTrue(tool.addBuddy("bob", "Friends"));
		assertEquals("Friends", tool.findGroupForBuddy("bob").getName());
		// Bob matches the existing bob after normalizing, so it is refused even for another group.
		assertFalse(tool.addBuddy("Bob", "Work"));
		assertTrue(tool.addBuddy("carol", "Friends"));
		// Friends plus bob make two lines, and carol into the existing Friends makes a third.
		awaitReceived("alice 0013/0008", 3);
		assertEquals("Friends", alice().findGroupForBuddy("carol").getName());
	}

	@Test
	public void moveBuddy() throws Exception {
		assertTrue(aliceWithList().moveBuddy("bobsmith", "Friends", "Work"));
		assertEquals("Work", tool(alice).findGroupForBuddy("bobsmith").getName());
		awaitReceived("alice 0013/000a", 1);
		// The four lines from aliceWithList plus one for the re-add into the existing Work group
		// make five.
		awaitReceived("alice 0013/0008", 5);
		assertEquals("Work", alice().findGroupForBuddy("bobsmith").getName());
	}

	@Test
	public void removeBuddy() throws Exception {
		// carol is in Work, not Friends, so this delete fails and sends nothing.
		assertFalse(aliceWithList().removeBuddy("carol", "Friends"));
		assertTrue(tool(alice).removeBuddy("carol", "Work"));
		assertNull(tool(alice).findBuddy("carol"));
		awaitReceived("alice 0013/000a", 1);
		assertNull(alice().findBuddy("carol"));
	}

	@Test
	public void renameGroup() throws Exception {
		// Renaming a group that does not exist returns false.
		assertFalse(aliceWithList().renameGroup("Pals", "Mates"));
		assertTrue(tool(alice).renameGroup("Friends", "Pals"));
		awaitReceived("alice 0013/0009", 1);
		assertEquals("Pals", alice().findGroupForBuddy("bobsmith").getName());
	}

	@Test
	public void buddySignsOnAndOff() throws Exception {
		alice().addBuddy("bob", "Friends");
		AIMSession bob = signon("bob");
		// bob's signon reaches alice's session as an online event.
		await(() -> events.contains("online bob"));
		Buddy buddy = tool(alice).findBuddy("bob");
		assertEquals("Online", buddy.getProperty(Buddy.STATE));
		assertEquals("Internet", buddy.getProperty(Buddy.CLASS));
		assertTrue(((Date) buddy.getProperty(Buddy.MEMBER_SINCE)).getTime() > 0);
		// The entry is planted so the test can check that it is dropped when bob goes offline.
		alice.getToolData().getTrillianSessions().put("bob", new TrillianSecureIM());
		bob.logoff();
		await(() -> events.contains("offline bob"));
		assertEquals("Offline", buddy.getProperty(Buddy.STATE));
		assertTrue(alice.getToolData().getTrillianSessions().isEmpty());
	}

	/** Hands buddyChange a 0x0003/0x000b of this user info (hex). */
	private static Buddy arrive(AIMSession sess, String sn, String hex) throws Exception {
		// Prefixing 1 keeps leading zero bytes through BigInteger, e.g. 03626f62 becomes bytes 01
		// 03 62 6f 62; the first byte is then cut off.
		byte[] info = new BigInteger("1" + hex, 16).toByteArray();
		info = Arrays.copyOfRange(info, 1, info.length);
		// The frame carries the same bytes under a 0x0003/0x000b header, while UserInfo is parsed
		// directly from them.
		tool(sess).buddyChange(sess, new AIMFrame(2, new SNAC(3, 0xb, info).getBytes()), new UserInfo(new AIMInputStream(info)));
		return tool(sess).findBuddy(sn);
	}

	@Test
	public void capabilitiesOfThreeMasks() throws Exception {
		alice().addBuddy("bob", "Friends");
		// flags: away; GUIDs: Buddy Icon, Active Buddy; short: Talk, ICQ; third mask: Chat
		Buddy bob = arrive(alice, "bob", "03626f62" + "00000004" + "000100020030"
				+ "000d0020094613464c7f11d18222444553540000aa4a32b5f88448c6a3d78c509719fd5b"
				+ "0019000413411344" + "000e0010748f2420628711d18222444553540000");
		// 094613464c7f... shortens to 1346 for bit 0x1, aa4a32b5... matches bit 0x800, 1341 in the
		// short mask is 0x2, and 748f2420... in the third mask is 0x8.
		assertEquals(0x1 | 0x800 | 0x2 | 0x8, bob.getProperty(Buddy.CAPABILITIES));
		// TLV 0x0001 with flags 0x0030 is expected to read as Away.
		assertEquals("Away", bob.getProperty(Buddy.STATE));
	}

	@Test
	public void icqIconAndAvailableMessage() throws Exception {
		AIMSession icq = signon("123456");
		tool(icq).addBuddy("654321", "Friends");
		// One hundred copies of é, two bytes each in UTF-16BE, make the 200-byte text.
		String text = new String(new char[100]).replace('\0', '\u00e9');
		// status 1; TLV 0x1d: the icon record, then a 219-byte available message in "unicode-2-0"
		Buddy buddy = arrive(icq, "654321", "06363534333231" + "00000002" + "0006000400000001" + "001d00f3"
				+ "00010110000102030405060708090a0b0c0d0e0f" + "000204db00c8" + text.replace("\u00e9", "00e9")
				+ "0001000d000b" + "756e69636f64652d322d30");
		// The record walk skips the 0x10-byte icon record, then reads a 0xdb-byte record with text
		// length 0x00c8 and an encoding block naming unicode-2-0, which is read as UTF-16BE.
		assertEquals(text, buddy.getProperty(Buddy.AVAILABLE));
		// Status 1 from TLV 0x0006 is expected to read as Unavailable.
		assertEquals("Unavailable", buddy.getProperty(Buddy.CLASS));
		// The icon record leads to exactly one icon request reaching the server.
		awaitReceived("123456 0010/0004", 1);
		// no encoding block: UTF-8
		assertEquals("hi", arrive(icq, "654321", "06363534333231" + "00000001001d00080002040400026869").getProperty(Buddy.AVAILABLE));
	}
}
