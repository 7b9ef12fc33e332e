/*
 * Processes one SNAC family; AIMSession maps each family to a handler, and the reader thread calls
 * process for every channel-2 frame of that family.
 */
package org.zensavel.oscar.handlers;

import java.io.IOException;

import org.zensavel.oscar.AIMConnection;
import org.zensavel.oscar.AIMFrame;
import org.zensavel.oscar.AIMSession;

public interface Handler {
	void process(AIMSession sess, AIMConnection conn, AIMFrame frame) throws IOException;
}
