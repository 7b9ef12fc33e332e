/*
 * A named, renamable list of buddies; addBuddy creates a Buddy, appends it and returns it without
 * checking for an existing name.
 */
package org.zensavel.oscar.client;

import java.util.ArrayList;

public class BuddyGroup extends ArrayList {
	private String name;

	public BuddyGroup(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public Buddy addBuddy(String name) {
		Buddy buddy = new Buddy(name);
		add(buddy);
		return buddy;
	}
}
