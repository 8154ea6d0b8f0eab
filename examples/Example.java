/**
 * The program behind example.trace.xml: a stack of three nodes, of which
 * the middle one is unlinked and so becomes garbage.
 */
public class Example {
    static Node head;

    static class Node {
        int value;
        Node next;
    }

    static void push(int value) {
        Node n = new Node();
        n.value = value;
        n.next = head;
        head = n;
    }

    public static void main(String[] args) {
        int[] counts = new int[3];
        push(1);
        push(2);
        push(3);
        counts[0] = 3;
        head.next = head.next.next;
        System.out.println(head.value);
    }
}
