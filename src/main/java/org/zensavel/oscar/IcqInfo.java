/*
 * Carries the status value taken from the second short of user info TLV 0x0006.
 */
package org.zensavel.oscar;

public class IcqInfo {
	private int status;

	public IcqInfo(int status) { this.status = status; }
	public int getStatus() { return status; }
}
