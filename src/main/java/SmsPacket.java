/**
 * Builds a coded SMS text and sends it through a reused SmsSender; connect passes the service code
 * to openPort on a new SmsReceiver. appendItem adds an item as lowercase hex led by its length in
 * two hex digits and counts it; setText resets that count. With items counted and a positive
 * service code, send prefixes 6518, the length-coded service code modulo 1000 and the zero-padded
 * count: code 5002, text "ab" and item 255 give 651801201ab02ff. send returns false unsent when
 * phone or text is null. A static MessageHandler is shared by all instances.
 */
final class SmsPacket {
	private SmsSender sender;
	private SmsReceiver connection;
	private String phone;
	private int serviceCode;
	private String text;
	private int count;

	private static MessageHandler current; 
	
	
	public final void setPhone(String phone) {
		this.phone = phone;
	}

	public final void setText(String text) {
		this.text = text;
		// reset
		count = 0;
	}

	public final void setDefaultServiceCode() {
		this.serviceCode = 5002;
	}

	public final boolean send() {
		if (count > 0 && serviceCode > 0) {
			String n = new StringBuffer(String.valueOf(count)).toString();
			// add leading zero
			if (n.length() < 2) {
				n = new StringBuffer("0").append(n).toString();
			}
			text = new StringBuffer("6518")
			.append(encodeField(new StringBuffer(String.valueOf(serviceCode % 1000)).toString()))
			.append(n).append(text).toString();
		}
		if(sender == null){
			sender = new SmsSender();
		}
		sender.setAddress(phone);
		sender.setPayload(text);
		if(phone!=null && text!=null) {
			return sender.sendAndWait();
		} else {
			return false;
		}
	}

	public final void connect() {
		connection = new SmsReceiver();
		if (!connection.openPort(serviceCode)) {
			return;
		}
	}
	
	public final void disconnect() {
		if (connection != null)
			connection.close();
	}

	public final void appendItem(int item) {
		String s = Integer.toHexString(item);
		text = new StringBuffer(String.valueOf(text)).append(encodeField(s)
				.toString()).toString();
		count++;
	}

	// prefixes the value with its length as two hex digits
	private static String encodeField(String s) {
		String len = Integer.toHexString(s.length());
		// add leading zero
		if (len.length() < 2) {
			len = new StringBuffer("0").append(len).toString();
		}
		return new StringBuffer(String.valueOf(len)).append(s).toString();
	}
	
	// working with current instance
	public static void setCurrent(MessageHandler current) {
		SmsPacket.current = current; 
	}
	public static MessageHandler getCurrent() {
		return SmsPacket.current;
	}
}
