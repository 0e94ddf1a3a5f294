package unnamed;

/**
 * Node of a CommandMenu2 list.
 */
public final class ListNode {
    public Object item;
    public ListNode next;
    public ListNode prev;
}
