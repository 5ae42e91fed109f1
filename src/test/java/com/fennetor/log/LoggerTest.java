/*
 * Redirects System.err into a buffer and checks what Logger writes for two Bidders and for a list
 * holding a plain Object. Each entry must carry its level, the class name with the action, and the
 * object's text. The third call checks that an object which cannot be serialized is reported as an
 * ERROR naming NotSerializableException.
 */
package com.fennetor.log;

import static org.junit.Assert.assertTrue;

import com.fennetor.db.entity.Bidder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class LoggerTest {

	@Test
	public void logAndErrorWriteTheClassTheActionAndTheSerializedObject() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Autoflush sends every entry to the buffer at once. The real stream is put back in
		// finally so later output is not lost.
		System.setErr(new PrintStream(out, true));
		try {
			Logger logger = new Logger();
			logger.log(new Bidder("BIDDER ONE"), "SAVED");
			logger.error(new Bidder("BIDDER TWO"), "FAILED");
			logger.log(new ArrayList<>(Arrays.asList(new Object())), "BROKEN");
		} finally {
			System.setErr(err);
		}
		// one entry per call; the serialized form may hold line breaks of its own
		String[] entries = out.toString().split("\\[main\\] ");
		// entries[0] holds whatever comes before the first "[main] " marker, so the entries start
		// at index 1.
		assertTrue(entries[1], entries[1].startsWith("INFO com.fennetor.log.Logger - com.fennetor.db.entity.Bidder:SAVED: "));
		assertTrue(entries[1], entries[1].contains("BIDDER ONE"));
		assertTrue(entries[2], entries[2].startsWith("ERROR com.fennetor.log.Logger - com.fennetor.db.entity.Bidder:FAILED: "));
		assertTrue(entries[2], entries[2].contains("BIDDER TWO"));
		// A failed serialization is logged at ERROR even though log(), not error(), was called.
		assertTrue(entries[3], entries[3].startsWith("ERROR com.fennetor.log.Logger - java.lang.Object\njava.io.NotSerializableException"));
	}
}
