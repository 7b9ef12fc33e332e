/*
 * Holds one user's sign-on state: the SNAC handlers by family, the tools bound to this session,
 * the mirrored server-stored list and the shared tool data. signon opens the connection, stores it
 * in the tool data, lets each tool react, then asks for the stored list. logoff shuts the tools
 * down before closing the connection.
 */
package org.zensavel.oscar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zensavel.oscar.handlers.BuddyListHandler;
import org.zensavel.oscar.handlers.Handler;
import org.zensavel.oscar.handlers.SSIHandler;
import org.zensavel.oscar.tools.BuddyListTool;
import org.zensavel.oscar.tools.IconTool;
import org.zensavel.oscar.tools.Tool;
import org.zensavel.oscar.tools.ToolData;

public class AIMSession {
	private String sn;
	private ToolData toolData = new ToolData();
	private SSI ssi = new SSI();
	/**
	 * The reader thread looks handlers up by SNAC family; tools are keyed by the family each one
	 * reports.
	 */
	private Map handlers = new HashMap(), tools = new HashMap();

	public AIMSession(String sn) {
		this.sn = sn;
		handlers.put(0x0003, new BuddyListHandler());
		handlers.put(0x0013, new SSIHandler());
		addTool(new BuddyListTool());
		addTool(new IconTool());
	}

	private void addTool(Tool tool) {
		// The session is set before the tool is stored, because tools reach the connection through
		// it.
		tool.setSession(this);
		tools.put(tool.getFamily(), tool);
	}

	public void signon(String host, int port, byte[] cookie) throws IOException {
		// The connection is stored before the tools are notified and before requestList, since
		// both fetch it from the tool data.
		toolData.setBosconn(new AIMConnection(this, host, port, cookie));
		for (Iterator it = tools.values().iterator(); it.hasNext();)
			((Tool) it.next()).bosConnectionAvailable();
		((SSIHandler) getHandler(0x0013)).requestList(this);
	}

	public void logoff() throws IOException {
		for (Iterator it = tools.values().iterator(); it.hasNext();)
			((Tool) it.next()).shutdown(this);
		toolData.getBosconn().close();
	}

	public Tool getTool(int family) { return (Tool) tools.get(family); }
	public Handler getHandler(int family) { return (Handler) handlers.get(family); }
	public SSI getSSI() { return ssi; }
	public ToolData getToolData() { return toolData; }

	/**
	 * True only for a non-empty name made entirely of digits, such as 123456.
	 */
	public boolean isICQ() { return sn.matches("[0-9]+"); }
	public boolean isIChat() { return sn.toLowerCase().endsWith("@mac.com"); }
}
