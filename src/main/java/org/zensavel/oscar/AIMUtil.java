/*
 * Static helpers for screen-name comparison, hex output, charset names and elapsed-time text.
 */
package org.zensavel.oscar;

import java.math.BigInteger;

public class AIMUtil {
	public static String normalize(String sn) {
		// Only spaces are removed, so "Bob Smith" and "bobsmith" normalize alike.
		return sn.replaceAll(" ", "").toLowerCase();
	}

	public static boolean snCmp(String a, String b) {
		// If either name is null the result is false.
		return a != null && b != null && normalize(a).equals(normalize(b));
	}

	public static String byteArrayToHexString(byte[] b) {
		// Zero-padding to two digits per byte keeps leading zero bytes, e.g. {0x00, 0x0f} gives
		// 000f; the output is lower case.
		return b.length == 0 ? "" : String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
	}

	public static String hexdump(byte[] b) {
		// A newline follows each run of 32 hex digits, that is, each 16 bytes.
		return byteArrayToHexString(b).replaceAll("(.{32})", "$1\n");
	}

	/** AOL's "unicode-2-0" is UTF-16BE, no encoding is UTF-8; Java names pass. */
	public static String charsetAOLToJava(String enc) {
		if (enc == null || enc.length() == 0)
			return "UTF-8";
		return enc.equalsIgnoreCase("unicode-2-0") ? "UTF-16BE" : enc;
	}

	/** e.g. "1h 2m 5s", "0s" */
	public static String prettyPrintTime(long ms) {
		long s = ms / 1000;
		StringBuffer sb = new StringBuffer();
		if (s >= 3600)
			sb.append(s / 3600).append("h ");
		// Minutes are printed whenever s is at least 60, so 3600000 ms prints 1h 0m 0s.
		if (s >= 60)
			sb.append(s / 60 % 60).append("m ");
		return sb.append(s % 60).append("s").toString();
	}
}
