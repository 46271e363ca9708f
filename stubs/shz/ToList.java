// Stand-in for the shz library's ToList, which no registry serves: collects into a mutable list.
package shz;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToList {
    private ToList() {
    }

    public static <T> List<T> collect(Stream<? extends T> stream) {
        return stream.collect(Collectors.toCollection(ArrayList<T>::new));
    }

    /**
     * extra is room kept for elements the caller adds afterwards.
     */
    public static <T> List<T> collect(Stream<? extends T> stream, int extra) {
        List<T> list = ToList.<T>collect(stream);
        ((ArrayList<T>) list).ensureCapacity(list.size() + extra);
        return list;
    }
}
