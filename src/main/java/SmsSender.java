/**
 * Runs one SMS send on a new thread: run opens the shared SmsConnection at the address and sends
 * the payload, setting success only when both succeed and the volatile done flag on every path.
 * sendAndWait clears both flags, starts the thread, then checks done once a second before
 * returning success.
 */
final class SmsSender implements Runnable {
	private String address;
	private String payload;
	private boolean success = false;
	private volatile boolean done;

	public SmsSender() {
	}

	/**
	 * Sends the message in a separate thread and polls until it is done.
	 */
	public final boolean sendAndWait() {
		success = false;
		done = false;
		(new Thread(this)).start();
		while (!done) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final void setPayload(String payload) {
		this.payload = payload;
	}

	public final void run() {
		SmsConnection smsConnection = SmsConnection.getInstance();
		if (smsConnection == null) {
			done = true;return;
		}
		try {
			if (!smsConnection.open(address)) {
				done = true;return;
			}
			if (!smsConnection.sendText(payload)) {
				done = true;return;
			}
			success = true;done = true;
		} catch (Exception err) {
			done = true;return;
		}
	}
}
