/*
 * Tool for family 0x0010: icon requests are queued as a screen name and a hash, and getIcons
 * drains the queue, sending one 0x0010/0x0004 request per entry on the session's connection.
 */
package org.zensavel.oscar.tools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.zensavel.oscar.AIMSession;
import org.zensavel.oscar.SNAC;
import org.zensavel.util.Queue;

public class IconTool extends Tool {
	private Queue requests = new Queue();

	public IconTool() {
		setFamily(0x0010);
	}

	public void getIcon(String sn, byte[] hash) {
		// Only queues the request; nothing is sent until getIcons runs.
		requests.push(new Object[] { sn, hash });
	}

	public void getIcons(AIMSession sess) throws IOException {
		// pop gives null once the queue is empty, which ends the loop.
		for (Object[] request; (request = (Object[]) requests.pop()) != null;) {
			byte[] sn = ((String) request[0]).getBytes(StandardCharsets.UTF_8), hash = (byte[]) request[1];
			// Layout: 1-byte name length, name, 0x01, short 0x0001, 0x01, 1-byte hash length,
			// hash; the byte casts cut both lengths to one byte.
			sess.getToolData().getBosconn().send(new SNAC(0x0010, 0x0004, ByteBuffer.allocate(7 + sn.length + hash.length)
					.put((byte) sn.length).put(sn).put((byte) 0x01).putShort((short) 0x0001).put((byte) 0x01)
					.put((byte) hash.length).put(hash).array()));
		}
	}

	public void bosConnectionAvailable() throws IOException {
		// Requests queued before signon go out as soon as the connection exists.
		getIcons(getSession());
	}

	public void shutdown(AIMSession sess) {
		// Pending requests are discarded at logoff.
		requests.clear();
	}
}
