package unnamed;

/**
 * Identity of a mail folder: server folder id, localized display name and raw server name.
 */
public final class FolderInfo {
    public String folderId;
    public String displayName;
    public String altName;

    /**
     * The values are stored as given; the fields stay public and mutable.
     */
    public FolderInfo(String folderId, String displayName, String altName) {
        this.folderId = folderId;
        this.displayName = displayName;
        this.altName = altName;
    }
}
