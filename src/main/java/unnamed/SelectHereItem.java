/*
 * A text entry that, when activated, makes its browser pick the folder being shown.
 */
package unnamed;

final class SelectHereItem extends TextItem {
    private final FileBrowser owner;
    
    SelectHereItem(FileBrowser owner, String text) {
        super(text, (byte)0);
        this.owner = owner;
    }

    public final void activate()
    {
        owner.pickFolder();
    }
}
