// Stand-in for the AIM BOS server, which can no longer be had: sign-on by cookie, lists, presence.
package org.zensavel.stubs;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;

import org.zensavel.oscar.*;

public class BosServer extends Thread {
	private ServerSocket socket;
	/** By normalized screen name: list (items by gid << 16 | bid), Client online, first sign-on */
	private Map lists = new HashMap(), online = new HashMap(), since = new HashMap();
	/** "screenname family/subtype" of each SNAC received */
	public List received = Collections.synchronizedList(new ArrayList());

	public BosServer(int port) throws IOException {
		socket = new ServerSocket(port);
		setDaemon(true);
	}

	public static void main(String[] args) throws IOException {
		new BosServer(Integer.parseInt(args[0])).run();
	}

	public int getPort() { return socket.getLocalPort(); }

	public void run() {
		try {
			while (true)
				new Client(socket.accept()).start();
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	private TreeMap list(String sn) {
		return (TreeMap) lists.computeIfAbsent(sn, name -> new TreeMap());
	}

	private static Set buddies(Collection items) {
		Set names = new HashSet();
		for (Object item : items)
			if (((SSIItem) item).getType() == 0)
				names.add(AIMUtil.normalize(((SSIItem) item).getName()));
		return names;
	}

	private class Client extends Thread {
		private Socket s;
		private String sn;
		private long signon = System.currentTimeMillis();
		private int sequence;

		Client(Socket s) { this.s = s; }

		public void run() {
			try {
				for (AIMFrame f; (f = AIMFrame.read(s.getInputStream())).getChannel() != 4;)
					if (f.getChannel() == 1) {
						AIMInputStream in = new AIMInputStream(f.getData());
						in.readInt();
						// Any frame on channel 1 is taken as a sign-on: the value of its first TLV
						// becomes the screen name and nothing is checked. The real BOS server
						// instead expects an authorization cookie and validates it.
						sn = AIMUtil.normalize(new String(new TLV(in).getValue(), "UTF-8"));
						synchronized (BosServer.this) {
							since.putIfAbsent(sn, signon / 1000);
							online.put(sn, this);
							tell(0x000b);
						}
					} else
						snac(f.getSNAC());
			} catch (IOException e) {
				// the client went
			}
			synchronized (BosServer.this) {
				if (online.remove(sn, this))
					tell(0x000c);
			}
		}

		private void tell(int subtype) {
			for (Object c : online.values())
				if (buddies(list(((Client) c).sn).values()).contains(sn))
					((Client) c).send(0x0003, subtype, info());
		}

		private void snac(SNAC snac) throws IOException {
			String line = sn + " " + String.format("%04x/%04x", snac.getFamily(), snac.getSubtype());
			System.out.println(line);
			received.add(line);
			int subtype = snac.getFamily() == 0x0013 ? snac.getSubtype() : 0;
			synchronized (BosServer.this) {
				TreeMap list = list(sn);
				List items = new ArrayList();
				for (AIMInputStream in = new AIMInputStream(snac.getData()); subtype >= 0x8 && subtype <= 0xa && !in.isEmpty();) {
					SSIItem item = new SSIItem(in);
					int key = item.getGid() << 16 | item.getBid();
					// No 0x0013/0x000e acknowledgement is sent for adds, changes or deletes. The
					// real server answers each of these with one.
					if (subtype == 0xa)
						list.remove(key);
					else
						list.put(key, item);
					items.add(item);
				}
				if (subtype == 0x4) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream(b);
					d.writeByte(0);
					d.writeShort(list.size());
					for (Object item : list.values())
						d.write(((SSIItem) item).getBytes());
					d.writeInt((int) (System.currentTimeMillis() / 1000));
					send(0x0013, 0x0006, b.toByteArray());
				}
				if (subtype == 0x4 || subtype == 0x8)
					for (Object buddy : buddies(subtype == 0x4 ? list.values() : items))
						if (online.containsKey(buddy))
							send(0x0003, 0x000b, ((Client) online.get(buddy)).info());
			}
		}

		/** Warning level 0, flags 0x0010, session length, member since */
		private byte[] info() {
			return ByteBuffer.allocate(27 + sn.length()).put((byte) sn.length()).put(sn.getBytes()).putInt(3)
					.putInt(0x00010002).putShort((short) 0x0010).putInt(0x000f0004)
					.putInt((int) ((System.currentTimeMillis() - signon) / 1000)).putInt(0x00050004)
					.putInt(((Long) since.get(sn)).intValue()).array();
		}

		private synchronized void send(int family, int subtype, byte[] data) {
			try {
				new AIMFrame(2, new SNAC(family, subtype, data).getBytes()).write(s.getOutputStream(), sequence++);
			} catch (IOException e) {
				// its own thread signs it off
			}
		}
	}
}
