/*
 * Base for per-family helpers bound to a session; AIMSession sets the session, calls
 * bosConnectionAvailable after signon and calls shutdown at logoff.
 */
package org.zensavel.oscar.tools;

import java.io.IOException;

import javax.swing.event.EventListenerList;

import org.zensavel.oscar.AIMSession;

public abstract class Tool {
	/**
	 * Listener list available to subclasses.
	 */
	protected EventListenerList listeners = new EventListenerList();

	private int family, id, version;
	private AIMSession session;

	public void setFamily(int family) { this.family = family; }
	public int getFamily() { return family; }
	public void setId(int id) { this.id = id; }
	public void setVersion(int version) { this.version = version; }
	public AIMSession getSession() { return session; }
	public void setSession(AIMSession session) { this.session = session; }
	/**
	 * The session must be set first, or this throws NullPointerException.
	 */
	public ToolData getToolData() { return session.getToolData(); }

	public abstract void bosConnectionAvailable() throws IOException;

	public abstract void shutdown(AIMSession sess);
}
