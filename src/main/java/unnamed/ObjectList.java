package unnamed;

/**
 * Doubly linked list of objects: menu commands, canvas items, text lines.
 */
public final class ObjectList {
    /**
     * size always equals the number of nodes reachable from head. head and tail are both null when
     * the list is empty.
     */
    public int size;
    public ListNode head;
    public ListNode tail;

    public final void add(Object item) {
        ListNode node = new ListNode();
        node.item = item;
        node.prev = tail;
        if (tail == null) {
            head = node;
        } else {
            tail.next = node;
        }
        tail = node;
        size++;
    }

    private ListNode nodeAt(int index) {
        ListNode node = head;
        // A negative index gives the head, and an index past the end gives null.
        for (int i = 0; i < index && node != null; i++) {
            node = node.next;
        }
        return node;
    }

    public final Object get(int index) {
        ListNode node = nodeAt(index);
        return node == null ? null : node.item;
    }

    /** Puts the item at index; an index at or past the end appends it. */
    public final void insert(int index, Object item) {
        // A negative index also puts the item first, since nodeAt returns the head.
        ListNode next = nodeAt(index);
        if (next == null) {
            add(item);
            return;
        }
        ListNode node = new ListNode();
        node.item = item;
        node.next = next;
        node.prev = next.prev;
        if (next.prev == null) {
            head = node;
        } else {
            next.prev.next = node;
        }
        next.prev = node;
        size++;
    }

    /**
     * The node must belong to this list. Its own prev and next links are left as they are.
     */
    private void unlink(ListNode node) {
        if (node.prev == null) {
            head = node.next;
        } else {
            node.prev.next = node.next;
        }
        if (node.next == null) {
            tail = node.prev;
        } else {
            node.next.prev = node.prev;
        }
        size--;
    }

    /** Removes the first node holding this very object; nothing if it is absent. */
    public final void remove(Object item) {
        for (ListNode node = head; node != null; node = node.next) {
            if (node.item == item) {
                unlink(node);
                return;
            }
        }
    }

    /**
     * An index past the end removes nothing. A negative index removes the head.
     */
    public final void removeAt(int index) {
        ListNode node = nodeAt(index);
        if (node != null) {
            unlink(node);
        }
    }

    /** Keeps the first newSize items; 0 empties the list. */
    public final void setSize(int newSize) {
        if (newSize <= 0) {
            head = null;
            tail = null;
            size = 0;
            return;
        }
        // A newSize past the end changes nothing, so the list never grows here.
        ListNode node = nodeAt(newSize - 1);
        if (node != null) {
            // The cut-off nodes keep their links, but none is reachable from head any more.
            node.next = null;
            tail = node;
            size = newSize;
        }
    }

    /** Shallow copy with new nodes, so changing the copy leaves this list as it is. */
    public final ObjectList copy() {
        ObjectList list = new ObjectList();
        for (ListNode node = head; node != null; node = node.next) {
            list.add(node.item);
        }
        return list;
    }
}
