/**
 * One entry in the ranking list.
 *
 */
final class RankEntry implements Described {

	/** Player display name. */
	private String name;

	/** Accumulated score points. */
	private int score;

	private RankEntry() {
	}

	public final String getLabel() {
		return name;
	}

	public final int getValue() {
		return score;
	}

	RankEntry(MessageHandler handler) {
		this();
	}

	static void setName(RankEntry entry, String name) {
		entry.name = name;
	}

	static void setScore(RankEntry entry, int score) {
		entry.score = score;
	}
}
