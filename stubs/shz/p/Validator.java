// Stand-in for the shz library's Validator, which no registry serves: each requireNon throws a
// PRException when its condition holds.
package shz.p;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import shz.R;

public final class Validator {
    private Validator() {
    }

    public static void requireNon(boolean condition) {
        requireNon(condition, Message.serverError("参数校验失败"));
    }

    public static void requireNon(boolean condition, String format, Object... args) {
        if (condition) throw PRException.of(Message.serverError(String.format(format, args)));
    }

    public static void requireNon(boolean condition, Message message) {
        if (condition) throw PRException.of(message);
    }

    public static void requireNonBlank(Object value) {
        requireNon(R.isBlank(value), Message.serverError("参数不能为空"));
    }

    public static void requireNonAnyNull(Object... values) {
        requireNon(Arrays.stream(values).anyMatch(Objects::isNull), Message.serverError("参数不能为null"));
    }

    public static boolean isEmpty(Collection<?> collection) {
        return R.isEmpty(collection);
    }

    public static boolean isAnyEmpty(Collection<?>... collections) {
        return Arrays.stream(collections).anyMatch(R::isEmpty);
    }

    public static boolean nonBlank(String value) {
        return R.nonBlank(value);
    }
}
