// Stand-in for the shz library's IArrayStack, which no registry serves: a stack of ints.
package shz.s.stack;

import java.util.Arrays;

public final class IArrayStack {
    private int[] items = new int[8];
    private int size;

    public static IArrayStack of() {
        return new IArrayStack();
    }

    public void push(int item) {
        if (size == items.length) items = Arrays.copyOf(items, size << 1);
        items[size++] = item;
    }

    public int pop() {
        if (size == 0) throw new IllegalStateException("stack is empty");
        return items[--size];
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
