/*
 * Writes an object to the SLF4J log at info or error level as "className:action:payload". The
 * payload is the object's Java serialization bytes read as a string, with non-ASCII characters
 * turned into spaces. Both methods lock the shared static logger, so calls from different threads
 * run one at a time. A null object gives an empty class name and payload, for example ":save:". If
 * serialization fails, the stack trace is logged at error level instead.
 */
package com.fennetor.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;

import org.slf4j.LoggerFactory;

public class Logger {

	private final static org.slf4j.Logger LOG = LoggerFactory.getLogger(Logger.class);

	public void log(Serializable obj, String action) {
		if (LOG.isInfoEnabled()) {
			synchronized (LOG) {
				try {
					LOG.info(((obj == null) ? "" : obj.getClass().getName()) + ":" + action + ":" + ((obj == null) ? "" : Serialize(obj)));
				} catch (IOException ex) {
					// The stack trace is printed into a byte buffer so that it goes into the same
					// log entry as the message.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(baos);
					ex.printStackTrace(ps);
					ps.close();
					LOG.error(ex.getMessage() + "\n" + baos.toString());
				}
			}
		}
	}

	public void error(Serializable obj, String action) {
		if (LOG.isErrorEnabled()) {
			synchronized (LOG) {
				try {
					LOG.error(((obj == null) ? "" : obj.getClass().getName()) + ":" + action + ":" + ((obj == null) ? "" : Serialize(obj)));
				} catch (IOException ex) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(baos);
					ex.printStackTrace(ps);
					ps.close();
					LOG.error(ex.getMessage() + "\n" + baos.toString());
				}
			}
		}
	}

	static String Serialize(Serializable o) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		oos.close();
		// The bytes are decoded with the default charset. Every character outside ASCII becomes a
		// space, while ASCII control characters stay as they are.
		return new String(baos.toByteArray()).replaceAll("[^\\p{ASCII}]", " ");
	}
}
