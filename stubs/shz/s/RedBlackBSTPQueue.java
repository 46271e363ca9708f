// Stand-in for the shz library's RedBlackBSTPQueue, which no registry serves: priority queues that
// hand on to java.util.PriorityQueue. Of equal elements, the one offered last counts as the lower,
// as in a search tree that puts an equal key to the left.
package shz.s;

import java.util.Comparator;
import java.util.PriorityQueue;

public abstract class RedBlackBSTPQueue<T> {
    private static final class Node<T> {
        final T value;
        final long seq;

        Node(T value, long seq) {
            this.value = value;
            this.seq = seq;
        }
    }

    private final PriorityQueue<Node<T>> queue;
    private long seq;

    private RedBlackBSTPQueue(Comparator<T> comparator, boolean max) {
        Comparator<Node<T>> order = Comparator.<Node<T>, T>comparing(n -> n.value, comparator)
                .thenComparing(n -> n.seq, Comparator.reverseOrder());
        queue = new PriorityQueue<>(max ? order.reversed() : order);
    }

    public final void offer(T value) {
        queue.offer(new Node<>(value, seq++));
    }

    public final T poll() {
        Node<T> node = queue.poll();
        return node == null ? null : node.value;
    }

    public final T peek() {
        Node<T> node = queue.peek();
        return node == null ? null : node.value;
    }

    public final int size() {
        return queue.size();
    }

    /**
     * poll gives the lowest element.
     */
    public static final class RedBlackBSTMinPQueue<T> extends RedBlackBSTPQueue<T> {
        private RedBlackBSTMinPQueue(Comparator<T> comparator) {
            super(comparator, false);
        }

        public static <T> RedBlackBSTMinPQueue<T> of(Comparator<T> comparator) {
            return new RedBlackBSTMinPQueue<>(comparator);
        }
    }

    /**
     * poll gives the highest element.
     */
    public static final class RedBlackBSTMaxPQueue<T> extends RedBlackBSTPQueue<T> {
        private RedBlackBSTMaxPQueue(Comparator<T> comparator) {
            super(comparator, true);
        }

        public static <T> RedBlackBSTMaxPQueue<T> of(Comparator<T> comparator) {
            return new RedBlackBSTMaxPQueue<>(comparator);
        }
    }
}
