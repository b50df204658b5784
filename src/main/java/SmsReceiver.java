/*
 * Receives SMS messages on a local port and records the latest text, or the error class name, in
 * lastMessage. openPort registers the listener. Each notification starts a thread that blocks in
 * receive, stores the result, and then passes this receiver to the current SmsPacket, if one is
 * returned.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final class SmsReceiver implements Runnable, MessageListener {
  private String errorClass;
  private String lastMessage;

  public final String getLastMessage() {
    return lastMessage;
  }

  private MessageConnection messageConnection;
  private String messagePort;

  /**
   * Opens a server connection with no host. It returns false on any exception, in which case no
   * listener is set.
   */
  public final boolean openPort(int port) {
    messagePort = "sms://:" + port;
    try {
      messageConnection = (MessageConnection) Connector.open(messagePort);
      messageConnection.setMessageListener(this);
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  public final void notifyIncomingMessage(MessageConnection conn) {
    if (conn == null) {
      lastMessage = "no connection.";
      return;
    }
    // receive blocks, so it runs on a new thread for each notification instead of the caller's.
    Thread thread = new Thread(this);
    thread.start();
  }

  public final void run() {
    Message message = null;
    do {
      try {
        message = messageConnection.receive();
      } catch (Exception ex) {
        // A failure records the exception class name as the last message and skips SmsPacket.
        errorClass = ex.getClass().getName();
        lastMessage = errorClass;
        return;
      }
    } while (message == null);
    // Binary payloads are read, but lastMessage keeps its earlier value.
    if (message instanceof BinaryMessage) {
      ((BinaryMessage) message).getPayloadData();
    } else {
      lastMessage = ((TextMessage) message).getPayloadText();
    }
    if (SmsPacket.getCurrent() != null) {
      SmsPacket.getCurrent().handleMessage(this);
    }
  }

  public final void close() {
    try {
      messageConnection.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
