/*
 * One buddy, identified by name, with a synchronized map of named properties; the constants are
 * the keys used in that map.
 */
package org.zensavel.oscar.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Buddy {
	public static final String SESSION = "session", STATE = "state", CAPABILITIES = "capabilities",
			WARN_LEVEL = "warnLevel", CLASS = "class", MEMBER_SINCE = "memberSince", SIGNON_TIME = "signonTime",
			IDLE_TIME = "idleTime", AVAILABLE = "available";

	private String name;
	/**
	 * Synchronized, so puts and gets from different threads need no outer locking; an absent key
	 * reads as null.
	 */
	private Map properties = Collections.synchronizedMap(new HashMap());

	public Buddy(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public void setProperty(String key, Object value) { properties.put(key, value); }
	public Object getProperty(String key) { return properties.get(key); }
}
