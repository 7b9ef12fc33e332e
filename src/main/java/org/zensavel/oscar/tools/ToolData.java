/*
 * Per-session state shared by tools and handlers: the connection stored at signon, and a
 * synchronized map of Trillian SecureIM sessions.
 */
package org.zensavel.oscar.tools;

import java.util.Hashtable;
import java.util.Map;

import org.zensavel.oscar.AIMConnection;

public class ToolData {
	private AIMConnection bosconn;
	/**
	 * Hashtable is synchronized and rejects null keys and values.
	 */
	private Map trillianSessions = new Hashtable();

	public AIMConnection getBosconn() { return bosconn; }
	public void setBosconn(AIMConnection bosconn) { this.bosconn = bosconn; }
	/** TrillianSecureIM sessions by normalized screen name. */
	public Map getTrillianSessions() { return trillianSessions; }
}
