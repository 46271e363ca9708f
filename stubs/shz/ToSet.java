// Stand-in for the shz library's ToSet, which no registry serves: collects into a mutable set.
package shz;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToSet {
    private ToSet() {
    }

    public static <T> Set<T> collect(Stream<T> stream) {
        return stream.collect(Collectors.toCollection(HashSet::new));
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
