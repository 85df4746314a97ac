package app.core;

/**
 * One entry of a view definition, handed to the entry's screen in
 * AdView.loadImages: its text and action as written (${...} not expanded),
 * and whether the entry holds the focus (kept by Device).
 */
public final class Session {
	public final String text;
	public final String action;
	public boolean focused;

	public Session(String text, String action) {
		this.text = text;
		this.action = action;
	}
}
