// Stand-in for the shz library's R, which no registry serves: blank and empty tests.
package shz;

import java.util.Collection;

public final class R {
    private R() {
    }

    /**
     * Blank: null, or a CharSequence that is empty after trim.
     */
    public static boolean isBlank(Object value) {
        return value == null || value instanceof CharSequence && value.toString().trim().isEmpty();
    }

    public static boolean nonBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean nonEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
