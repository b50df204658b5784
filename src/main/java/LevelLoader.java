/**
 * Session callback that also provides the level resource path.
 *
 */
final class LevelLoader implements ResourcePathProvider, GameCallback {

	private GameSession owner;

	LevelLoader(GameSession owner) {
		this.owner = owner;
	}

	/**
	 * Cancels the owner's pending timer, if one exists, before setting the owner's state to -1.
	 */
	public final void update() {
		if (GameSession.getTimer(owner) != null) {
			GameSession.getTimer(owner).cancel();
		}
		owner.state = -1;
	}

	/**
	 * Stores the event code as the owner's state and keeps the ranking entries for it to show.
	 */
	public final void onEvent(int evt, Described[] data) {
		if (GameSession.getTimer(owner) != null) {
			GameSession.getTimer(owner).cancel();
		}
		owner.state = evt;
		owner.entries = data;
	}

	public final String getResourcePath() {
		return "/001_Mermaid.mlm";
	}
}
