import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsConnection {
	private String smsUrl;
	private TextMessage message;
	private MessageConnection connection;
	private static SmsConnection instance;

	public static SmsConnection getInstance() {
		if (instance == null) {
			instance = new SmsConnection();
		}
		return instance;
	}
	
	private SmsConnection() {};

	private synchronized void setDestination(String destination) {
		smsUrl = new StringBuffer("sms://").append(destination.trim()).toString();
	}

	public final boolean open(String destination) {
		setDestination(destination);
		try {
			connection = (MessageConnection) Connector.open(smsUrl);
			return true;
		} catch (Exception err) {
		}
		return false;
	}

	public final boolean sendText(String txt) {
		// Stays true when no connection exists; only an IOException from send makes it false.
		boolean sent = true;
		if (connection != null) {
			message = (TextMessage) connection.newMessage("text");
			message.setAddress(smsUrl);
			message.setPayloadText(txt);
			try {
				connection.send(message);
			} catch (InterruptedIOException err) {
				sent = false;
			} catch (IOException err) {
				sent = false;
			}
		}
		// After a send, failed or not, the connection is closed, so every message needs its own open.
		message = null;
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException err) {
				err.printStackTrace();
			}
		}
		return sent;
	}
}
