/**
 * Utility for decoding server ranking messages.
 *
 */
final class RankDecoder {

	/** Header value decoded from the first two digits. */
	private static int seed;

	/** Variable length array of player names. */
	private static String[] names;

	/** Base-64 converted player score values. */
	private static int[] values;

	/** Base-64 converted fetched data. */
	private static int[] flags;

	private static int decodeChar(char c) {
		if (c < 97) {
			return c - 48;
		}
		return c - 97 + 90 - 48 + 1;
	}

	public static void decode(String serverData) {
		int counter = 0;
		if (serverData == null || serverData.length() < 3) {
			throw new IllegalArgumentException();
		}
		seed = decodeChar(serverData.charAt(counter++));
		seed = (seed << 6) | decodeChar(serverData.charAt(counter++));
		int items = decodeChar(serverData.charAt(counter++));
		// 10 digits per entry: 3 for the name, 5 for the value, 2 for the flag
		if (items < 0 || serverData.length() - counter < items * 10) {
			throw new IllegalArgumentException();
		}
		names = new String[items];
		values = new int[items];
		flags = new int[items];
		int qty = 0;
		for (int i = 0; i < items; i++) {
			// 3 6-bit digits per name
			qty = decodeChar(serverData.charAt(counter++));
			qty = (qty << 6) | decodeChar(serverData.charAt(counter++));
			qty = (qty << 6) | decodeChar(serverData.charAt(counter++));
			// masked name: first and last three digits
			names[i] = padNumber((qty / 1000)) + "xxxxx" + padNumber((qty % 1000));
			// 5 6-bit digits per value
			qty = decodeChar(serverData.charAt(counter++));
			qty = (qty << 6) | decodeChar(serverData.charAt(counter++));
			qty = (qty << 6) | decodeChar(serverData.charAt(counter++));
			qty = (qty << 6) | decodeChar(serverData.charAt(counter++));
			qty = (qty << 6) | decodeChar(serverData.charAt(counter++));
			values[i] = qty;
			// 2 6-bit digits per flag
			qty = decodeChar(serverData.charAt(counter++));
			qty = (qty << 6) | decodeChar(serverData.charAt(counter++));
			flags[i] = qty;
		}
	}

	private static String padNumber(int n) {
		String s = "" + n;
		while (s.length() < 3) {
			s = "0" + s;
		}
		return s;
	}

	public static String[] getNames() {
		return names;
	}

	public static int[] getValues() {
		return values;
	}

	public static int getSeed() {
		return seed;
	}
}
