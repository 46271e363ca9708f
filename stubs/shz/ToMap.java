// Stand-in for the shz library's ToMap, which no registry serves: builds maps that several threads
// may fill at once.
package shz;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ToMap {
    private final int capacity;

    private ToMap(int capacity) {
        this.capacity = capacity;
    }

    public static ToMap get(int capacity) {
        return new ToMap(capacity);
    }

    public <K, V> Map<K, V> build() {
        return new ConcurrentHashMap<>(capacity);
    }
}
