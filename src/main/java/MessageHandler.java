/*
 * Builds SMS packets for a login and for commands, sends them, and turns replies into callbacks.
 * The seed goes into every packet, and replies are ignored until a listener is set. A reply
 * starting with "res" reads the length-prefixed resource from the path provider, XORs it with the
 * reply text and calls update. A reply starting with "rnk" is decoded into RankEntry objects that
 * are passed to onEvent.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * High-level SMS message builder and dispatcher.
 *
 */
public final class MessageHandler {

	/** Underlying packet builder. */
	private SmsPacket writer;

	/** Session seed token. */
	private int seed;

	/** Sequence counter (reserved). */
	private int sequence;

	/** Completion callback. */
	private GameCallback listener;

	/** Resource path provider. */
	private ResourcePathProvider pathProvider;

	public final void setSeed(int s) {
		seed = s;
	}

	public final void setListener(GameCallback l) {
		listener = l;
	}

	public final void setPathProvider(ResourcePathProvider r) {
		pathProvider = r;
	}

	/**
	 * The packet items are 10, 0, seed, 0, app id, 0; setCurrent registers this handler before
	 * sending.
	 */
	public final boolean login(int device) {
		if (writer == null) {
			writer = new SmsPacket();
		}
		sequence = 0;
		writer.setText("");
		writer.appendItem(10);
		writer.appendItem(0);
		writer.appendItem(seed);
		writer.appendItem(0);
		writer.appendItem(AppIdReader.readId());
		writer.appendItem(0);
		SmsPacket.setCurrent(this);
		return verify();
	}

	public final void sendCommand(int cmd, int val) {
		if (writer == null) {
			writer = new SmsPacket();
		}
		writer.setText("");
		// Same layout as login, except that the second item is 1 and cmd and val replace the
		// fourth item.
		writer.appendItem(10);
		writer.appendItem(1);
		writer.appendItem(seed);
		writer.appendItem(cmd);
		writer.appendItem(val);
		writer.appendItem(AppIdReader.readId());
		writer.appendItem(0);
		SmsPacket.setCurrent(this);
		verify();
	}

	private boolean verify() {
		writer.setDefaultServiceCode();
		writer.setPhone("10000000");
		writer.connect();
		// A failed send closes the connection; a successful one leaves it open.
		if (writer.send()) {
			return true;
		}
		writer.disconnect();
		return false;
	}

	public final void handleMessage(SmsReceiver recv) {
		String msg = recv.getLastMessage();
		if (msg != null) {
			if (listener != null) {
				if (msg.startsWith("res")) {
					if (pathProvider != null) {
						String path = pathProvider.getResourcePath();
						DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
						try {
							byte[] encoded;
							String hash = msg.substring(3);
							int dataLen = in.readInt();
							encoded = new byte[dataLen];
							final int hashLen = 50;
							int hLen = hash.length();
							byte[] hashBytes = hash.getBytes();
							in.readFully(encoded);
							in.close();
							for (int i = 0; i < encoded.length;) {
								encoded[i] = (byte) (encoded[i] ^ hashBytes[i++ % hashLen]);
							}
							listener.update();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				} else if (msg.startsWith("rnk")) {
					// parse ranking data into entries
					String payload = msg.substring(3);
					// A payload that RankDecoder rejects ends handling without any callback.
					try {
						RankDecoder.decode(payload);
					} catch (IllegalArgumentException ex) {
						return;
					}
					String[] names = RankDecoder.getNames();
					int[] scores = RankDecoder.getValues();
					RankEntry[] list = new RankEntry[names.length];
					for (int i = 0; i < list.length; i++) {
						list[i] = new RankEntry(this);
						RankEntry.setName(list[i], names[i]);
						RankEntry.setScore(list[i], scores[i]);
					}
					listener.onEvent(RankDecoder.getSeed(), list);
				}
			}
		}
	}
}
