/*
 * Stand-in for the phone's SMS service, which the emulator's Connector loads for "sms://" addresses.
 * Everything stays in memory on this phone:
 * - sms://:PORT is a server connection: each text message sent to PORT is queued, its MessageListener
 *   is told, and receive() hands the message over, waiting until one is there. A port opened again
 *   takes over from the earlier connection.
 * - sms://NUMBER:PORT sends a text message to PORT on this phone (how a test plays a service's reply).
 * - sms://NUMBER is the premium-rate billing service. It answers unpaid: send throws an IOException.
 *   Only test code sets paid; then each message is accepted and kept in billed.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	/** Set by tests alone: the billing service accepts the messages. */
	public static boolean paid = false;

	/** The texts that the billing service accepted, oldest first. */
	public static final Vector billed = new Vector();

	/** The server connection of each port. */
	private static final Hashtable servers = new Hashtable();

	/** The address that new messages go to: sms://NUMBER, sms://NUMBER:PORT or sms://:PORT. */
	private String address;
	private final Vector inbox = new Vector();
	private MessageListener listener;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		if (name.startsWith("sms://:")) {
			servers.put(portOf(name), connection);
		}
		return connection;
	}

	/** The port of an sms:// address, or null for the billing number. */
	private static String portOf(String address) {
		int colon = address.indexOf(':', "sms://".length());
		return colon < 0 ? null : address.substring(colon + 1);
	}

	public Message newMessage(String type) {
		Text msg = new Text();
		msg.setAddress(address);
		return msg;
	}

	public void send(Message msg) throws IOException {
		String port = portOf(((Text) msg).address);
		if (port == null) {
			if (!paid) {
				throw new IOException("billing: unpaid");
			}
			billed.addElement(((Text) msg).getPayloadText());
			return;
		}
		Connection server = (Connection) servers.get(port);
		if (server == null) {
			throw new IOException("nothing listens on port " + port);
		}
		server.deliver(msg);
	}

	private void deliver(Message msg) {
		synchronized (inbox) {
			inbox.addElement(msg);
			inbox.notifyAll();
		}
		if (listener != null) {
			listener.notifyIncomingMessage(this);
		}
	}

	public Message receive() throws IOException {
		synchronized (inbox) {
			while (inbox.isEmpty()) {
				try {
					inbox.wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			Message msg = (Message) inbox.elementAt(0);
			inbox.removeElementAt(0);
			return msg;
		}
	}

	public void setMessageListener(MessageListener l) {
		listener = l;
	}

	public void close() {
		String port = portOf(address);
		if (port != null && servers.get(port) == this) {
			servers.remove(port);
		}
	}

	private static final class Text implements TextMessage {

		private String address;
		private String text;

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
