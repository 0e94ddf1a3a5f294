package unnamed;

/**
 * Status flags of one message as the server reports them.
 */
public final class MailFlags {
    /**
     * Every flag defaults to false, meaning the state is not set.
     */
    public boolean replied;
    public boolean flagged;
    public boolean read;
    public boolean draft;
    public boolean forwarded;
    public boolean ham;
    public boolean spam;
    public boolean inAddressBook;
    public boolean hasAttachment;
}
