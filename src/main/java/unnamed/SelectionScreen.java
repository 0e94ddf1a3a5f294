/*
 * Titled item canvas used as the language list; activation adds no behaviour.
 */
package unnamed;

final class SelectionScreen extends ItemCanvas {
	SelectionScreen(String title) {
		super(title);
	}

	public final void onActivate() {
	}
}
