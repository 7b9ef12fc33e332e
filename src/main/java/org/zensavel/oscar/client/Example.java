/*
 * Command-line client that signs on using the screen name as the cookie and waits for the stored
 * list. It then adds each group/buddy pair from the remaining arguments, prints buddy events, and
 * logs off when standard input ends.
 */
package org.zensavel.oscar.client;

import org.apache.log4j.BasicConfigurator;
import org.zensavel.oscar.AIMSession;
import org.zensavel.oscar.tools.BuddyListTool;

/** host port screenname [group buddy]... */
public class Example implements DaimBuddyListener {
	/**
	 * Static so that the listener callbacks, which run on a separate instance, can reach the tool.
	 */
	private static BuddyListTool tool;

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		AIMSession sess = new AIMSession(args[2]);
		tool = (BuddyListTool) sess.getTool(0x0003);
		tool.addListener(new Example());
		sess.signon(args[0], Integer.parseInt(args[1]), args[2].getBytes("UTF-8"));
		// Polls every 50 ms; the SSI handler clears the local list when the list arrives, so adds
		// made earlier would be dropped from it.
		while (!sess.getSSI().getReceivedData())
			Thread.sleep(50);
		// Pairs start at index 3 and an unpaired last argument is skipped, so host port dave
		// Friends erin adds erin to Friends.
		for (int i = 3; i + 1 < args.length; i += 2)
			System.out.println("add " + args[i + 1] + " to " + args[i] + ": " + tool.addBuddy(args[i + 1], args[i]));
		// Blocks until the end of input, then logs off.
		while (System.in.read() != -1)
			;
		sess.logoff();
	}

	public void newBuddyList(Buddy[] buddies) {
		tool.printBuddyList();
	}

	public void buddyOnline(String sn, Buddy buddy) {
		System.out.println(sn + " is " + (buddy == null ? "online" : buddy.getProperty(Buddy.STATE)));
	}

	public void buddyOffline(String sn, Buddy buddy) {
		System.out.println(sn + " is offline");
	}
}
