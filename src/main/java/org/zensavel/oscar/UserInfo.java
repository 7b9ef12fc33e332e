/*
 * Parses a user info block: screen name, warning level, then a counted run of TLVs. Each TLV fills
 * one field, and most types also set a bit in present. Capability TLVs become bit masks by
 * matching each GUID against CAPS. TLV 0x1d is walked as a list of records to pull out the
 * available message and its encoding.
 */
package org.zensavel.oscar;

import java.io.IOException;
import java.util.Arrays;

/** getPresent() has a bit for each TLV seen. */
public class UserInfo {
	/**
	 * Used by caps to spot GUIDs that can be matched by their short four-digit form.
	 */
	private static final String GUID = "4c7f11d18222444553540000";

	/** The GUID of each bit; "xxxx" is 0946xxxx-4c7f-11d1-8222-444553540000 */
	private static final String[] CAPS = { "1346", "1341", "1345", "748f2420628711d18222444553540000", "1348",
			"1343", "134a", "1347", "134b", "0946134a4c7f11d12282444553540000", "1344",
			"aa4a32b5f88448c6a3d78c509719fd5b", "97b12751243c4334ad22d6abf73f1492",
			"00000000000000000000000000000000", "1349", "2e7a6475fadf4dc8886fea3595fdb6df",
			"f2e7c7f4fead4dfbb23536798bdf0000", "134e", "134d", null, null, "0001", "1323" };

	private String sn, availableMsg, availableMsgEncoding;
	private float warnLevel;
	private int present, flags, idleTime, sessionLen, capabilities, capabilities2, capabilities3;
	private long memberSince;
	private IcqInfo icqInfo;
	private TLV iconData;

	public UserInfo(AIMInputStream in) throws IOException {
		sn = in.readStringL();
		// Sent in tenths, so 0x0064 is 100 and gives 10.0.
		warnLevel = (in.readShort() & 0xffff) / 10f;
		// The count comes from the header; each TLV constructor consumes its value, so unknown
		// types are skipped with no extra work.
		for (int n = in.readShort() & 0xffff; n > 0; n--) {
			TLV tlv = new TLV(in);
			// Each value gets its own stream, so reading past the end of a short value gives -1
			// rather than consuming the next TLV.
			AIMInputStream v = new AIMInputStream(tlv.getValue());
			switch (tlv.getType()) {
			case 0x01: present |= 0x1; flags = v.readShort() & 0xffff; break;
			// Both types land in memberSince without setting a present bit; the mask keeps the 4
			// bytes unsigned.
			case 0x02: case 0x05: memberSince = v.readInt() & 0xffffffffL; break;
			case 0x04: present |= 0x8; idleTime = v.readShort() & 0xffff; break;
			// The first short is skipped; the status is the second.
			case 0x06: present |= 0x10; v.readShort(); icqInfo = new IcqInfo(v.readShort() & 0xffff); break;
			// TLVs 0x0d and 0x0e hold 16-byte GUIDs and 0x19 holds 2-byte short forms; each fills
			// its own mask.
			case 0x0d: present |= 0x80; capabilities = caps(tlv.getValue(), 16); break;
			case 0x0e: present |= 0x2000; capabilities3 = caps(tlv.getValue(), 16); break;
			case 0x0f: case 0x10: present |= 0x100; sessionLen = v.readInt(); break;
			case 0x19: present |= 0x400; capabilities2 = caps(tlv.getValue(), 2); break;
			// The value is kept whole as iconData and also scanned for the available message.
			case 0x1d: iconData = tlv; readAvailableMsg(v);
			}
		}
	}

	/** GUIDs, or short capabilities (size 2), to bits */
	private static int caps(byte[] value, int size) {
		int caps = 0;
		// A trailing piece shorter than size is ignored.
		for (int i = 0; i + size <= value.length; i += size) {
			String guid = AIMUtil.byteArrayToHexString(Arrays.copyOfRange(value, i, i + size));
			// A 0946xxxx GUID with the common tail shrinks to xxxx, e.g.
			// 094613464c7f11d18222444553540000 becomes 1346, matches CAPS[0] and sets bit 0x1; one
			// with any other tail stays full length.
			if (guid.startsWith("0946") && guid.endsWith(GUID))
				guid = guid.substring(4, 8);
			for (int bit = 0; bit < CAPS.length; bit++)
				if (guid.equals(CAPS[bit]))
					caps |= 1 << bit;
		}
		return caps;
	}

	/** Records: 2-byte type, flag, 1-byte length, data */
	private void readAvailableMsg(AIMInputStream in) throws IOException {
		// Each record is read whole into r, so a record of any type other than 2 is skipped using
		// its length byte.
		while (!in.isEmpty()) {
			// The type is read as a signed short; 0x0002 still compares equal.
			int type = in.readShort();
			in.readByte();
			AIMInputStream r = new AIMInputStream(in.readBytes(in.readByte() & 0xff));
			if (type != 0x2)
				continue;
			// Text length, then the text; a zero length gives null and an empty message.
			byte[] text = r.readBytes(r.readShort());
			// A following 0x0001 block holds the encoding after one skipped short; without that
			// block readShort returns -1 at the end and the encoding keeps its old value, where
			// null means UTF-8.
			if (r.readShort() == 0x1) {
				r.readShort();
				availableMsgEncoding = r.readStringLL();
			}
			// If there are several type-2 records, the last one wins.
			availableMsg = text == null ? "" : new String(text, AIMUtil.charsetAOLToJava(availableMsgEncoding));
		}
	}

	public int getPresent() { return present; }
	public String getSN() { return sn; }
	public float getWarnLevel() { return warnLevel; }
	public int getFlags() { return flags; }
	/** Seconds since the epoch, 0 when not sent. */
	public long getMemberSince() { return memberSince; }
	public int getIdleTime() { return idleTime; }
	public int getSessionLen() { return sessionLen; }
	public int getCapabilities() { return capabilities; }
	public int getCapabilities2() { return capabilities2; }
	public int getCapabilities3() { return capabilities3; }
	public IcqInfo getIcqInfo() { return icqInfo; }
	public TLV getIconData() { return iconData; }
	public String getAvailableMsg() { return availableMsg; }
	public String getAvailableMsgEncoding() { return availableMsgEncoding; }
	public void setAvailableMsgEncoding(String availableMsgEncoding) { this.availableMsgEncoding = availableMsgEncoding; }
}
