package unnamed;

/**
 * Node of a ObjectList list.
 */
public final class ListNode {
    /**
     * prev is null at the head of the list, and next is null at the tail.
     */
    public Object item;
    public ListNode next;
    public ListNode prev;
}
