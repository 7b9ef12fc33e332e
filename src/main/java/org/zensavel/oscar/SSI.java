/*
 * The locally mirrored server-stored list, plus a flag telling other threads that it has arrived.
 */
package org.zensavel.oscar;

import java.util.ArrayList;
import java.util.List;

public class SSI {
	private List local = new ArrayList();
	/**
	 * Volatile because the reader thread sets it while other threads poll it.
	 */
	private volatile boolean receivedData;

	public List getLocal() { return local; }
	public boolean getReceivedData() { return receivedData; }
	public void setReceivedData(boolean receivedData) { this.receivedData = receivedData; }
}
