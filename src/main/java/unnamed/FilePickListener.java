package unnamed;

/**
 * Receives what a FileBrowser picks: a folder in save mode, a file otherwise. isActive tells
 * the browser whether files are listed.
 */
public interface FilePickListener {
    boolean isActive();

    void onFolderPicked(Object folder);

    /**
     * Receivers cast the argument; AddAttachmentForm expects a FileItem.
     */
    void onFilePicked(Object file);
}
