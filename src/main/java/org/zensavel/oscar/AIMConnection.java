/*
 * Opens one TCP connection, sends the sign-on frame carrying the cookie, and starts a daemon
 * reader thread. That thread parses each incoming frame and passes channel-2 SNACs to the
 * session's handler for their family. Outgoing SNACs go out on channel 2 through a synchronized
 * write that numbers frames in order. Listeners are kept per family and subtype so handlers can
 * look them up.
 */
package org.zensavel.oscar;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.zensavel.oscar.handlers.Handler;

/** FLAP over TCP; a daemon thread hands each SNAC to the session's handler. */
public class AIMConnection implements Runnable {
	private static final Logger LOG = Logger.getLogger(AIMConnection.class.getName());

	private AIMSession sess;
	private Socket socket;
	/**
	 * Sequence number of the next outgoing frame; it is read and bumped only inside the
	 * synchronized write, so concurrent senders get distinct numbers.
	 */
	private int sequence;
	private Map listeners = new HashMap();

	public AIMConnection(AIMSession sess, String host, int port, byte[] cookie) throws IOException {
		this.sess = sess;
		socket = new Socket(host, port);
		byte[] tlv = new TLV(0x0006, cookie).getBytes();
		// The channel 1 payload is a 4-byte 1 followed by TLV 0x0006 holding the cookie; it is
		// written before the reader starts, so it goes out as sequence 0.
		write(1, ByteBuffer.allocate(4 + tlv.length).putInt(1).put(tlv).array());
		Thread reader = new Thread(this);
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * The key packs the family into the high 16 bits and the subtype into the low 16, so
	 * 0x0003/0x000b becomes 0x0003000b.
	 */
	public synchronized void registerListener(int family, int subtype, EventListener l) {
		((List) listeners.computeIfAbsent(family << 16 | subtype, key -> new ArrayList())).add(l);
	}

	public synchronized List getListeners(int family, int subtype) {
		// Returns a copy, so a listener registered while a handler iterates does not change the
		// list being walked; an unknown key gives an empty list.
		return new ArrayList((List) listeners.getOrDefault(family << 16 | subtype, new ArrayList()));
	}

	public void send(SNAC snac) throws IOException {
		write(2, snac.getBytes());
	}

	private synchronized void write(int channel, byte[] data) throws IOException {
		new AIMFrame(channel, data).write(socket.getOutputStream(), sequence++);
	}

	public void close() throws IOException {
		// An empty channel 4 frame is sent while the socket is still open; closing first would
		// make this write fail.
		write(4, new byte[0]);
		socket.close();
	}

	public void run() {
		try {
			while (true) {
				AIMFrame frame = AIMFrame.read(socket.getInputStream());
				// Frames on other channels, and families with no handler, are read and dropped.
				Handler handler = frame.getChannel() == 2 ? sess.getHandler(frame.getSNAC().getFamily()) : null;
				if (handler != null)
					handler.process(sess, this, frame);
			}
		} catch (IOException e) {
			// After close() the blocked read fails as well, and the closed check keeps that
			// expected end out of the log; any IOException, including one thrown by a handler,
			// ends the reader thread.
			if (!socket.isClosed())
				LOG.error("connection lost", e);
		}
	}
}
