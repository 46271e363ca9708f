// Stand-in for the shz library's ToObject, which no registry serves: builds an object from a map of
// values, written from its caller BaseJdbcExecutor.
package shz;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import shz.p.PRException;

public final class ToObject {
    private ToObject() {
    }

    /**
     * Decides how the fields that are not common types are filled. keys gives the keys of the map
     * being read, and executor builds a nested object of a class from the keys under a prefix.
     */
    public abstract static class SetFieldStrategy implements Cloneable {
        protected Function<Field, Collection<String>> keys;
        protected BiFunction<String, Class<?>, Object> executor;

        public void setKeys(Function<Field, Collection<String>> keys) {
            this.keys = keys;
        }

        public void setExecutor(BiFunction<String, Class<?>, Object> executor) {
            this.executor = executor;
        }

        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>, Collection<?>>> supCollection();

        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>>> supMap();

        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>, Object>> supObject();

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw PRException.of(e);
            }
        }
    }

    /**
     * A common field takes the map's value under key(field), passed through value and converted to
     * the field's type; a Collection, a Map and any other field take what the strategy's supplier
     * gives. A null or empty result leaves the field alone. Null when no field took a value.
     */
    public static <T> T fromMap(Class<? extends T> cls, Map<String, ?> map, Function<Field, String> key,
                                Function<Object, Object> value, SetFieldStrategy strategy) {
        T t = newInstance(cls);
        boolean filled = false;
        for (Field field : AccessibleHelp.fields(cls)) {
            Class<?> type = field.getType();
            Type[] types = AccessibleHelp.getTypes(field);
            Object v = null;
            if (AccessibleHelp.isCommon(type)) {
                v = convert(value.apply(map.get(key.apply(field))), type);
            } else if (strategy == null) {
                continue;
            } else if (Collection.class.isAssignableFrom(type)) {
                var sup = strategy.supCollection();
                Collection<?> c = sup == null || types == null ? null : sup.apply(field).apply(key, AccessibleHelp.typeToClass(types[0]));
                if (c != null && !c.isEmpty()) v = type.isInstance(c) ? c : new ArrayList<>(c);
            } else if (Map.class.isAssignableFrom(type)) {
                var sup = strategy.supMap();
                if (sup != null && types != null)
                    v = sup.apply(field).apply(key, Arrays.stream(types).map(AccessibleHelp::typeToClass).toArray(Class<?>[]::new));
            } else {
                var sup = strategy.supObject();
                if (sup != null) v = sup.apply(field).apply(key, type);
            }
            if (v != null) {
                AccessibleHelp.setField(field, t, v);
                filled = true;
            }
        }
        return filled ? t : null;
    }

    private static <T> T newInstance(Class<? extends T> cls) {
        try {
            Constructor<? extends T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw PRException.of(e);
        }
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Class<?> type) {
        Class<?> target = box(type);
        if (v == null || target.isInstance(v)) return v;
        if (target == String.class) return v.toString();
        if (target.isEnum()) return Enum.valueOf((Class) target, v.toString());
        if (v instanceof Boolean) v = (Boolean) v ? 1 : 0;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (target == Boolean.class) return n.intValue() != 0;
            if (target == Long.class) return n.longValue();
            if (target == Integer.class) return n.intValue();
            if (target == Short.class) return n.shortValue();
            if (target == Byte.class) return n.byteValue();
            if (target == Double.class) return n.doubleValue();
            if (target == Float.class) return n.floatValue();
            if (target == BigDecimal.class) return new BigDecimal(n.toString());
            if (target == BigInteger.class) return new BigDecimal(n.toString()).toBigInteger();
        }
        LocalDateTime time = toLocalDateTime(v);
        if (time == null) return v;
        ZoneId zone = ZoneId.systemDefault();
        if (target == LocalDateTime.class) return time;
        if (target == LocalDate.class) return time.toLocalDate();
        if (target == Instant.class) return time.atZone(zone).toInstant();
        if (target == ZonedDateTime.class) return time.atZone(zone);
        if (target == OffsetDateTime.class) return time.atZone(zone).toOffsetDateTime();
        if (target == Timestamp.class) return Timestamp.valueOf(time);
        if (target == java.sql.Date.class) return java.sql.Date.valueOf(time.toLocalDate());
        if (target == Date.class) return Date.from(time.atZone(zone).toInstant());
        return v;
    }

    private static LocalDateTime toLocalDateTime(Object v) {
        if (v instanceof LocalDateTime) return (LocalDateTime) v;
        if (v instanceof Timestamp) return ((Timestamp) v).toLocalDateTime();
        if (v instanceof java.sql.Date) return ((java.sql.Date) v).toLocalDate().atStartOfDay();
        if (v instanceof Date) return LocalDateTime.ofInstant(((Date) v).toInstant(), ZoneId.systemDefault());
        if (v instanceof LocalDate) return ((LocalDate) v).atStartOfDay();
        if (v instanceof Instant) return LocalDateTime.ofInstant((Instant) v, ZoneId.systemDefault());
        if (v instanceof OffsetDateTime) return LocalDateTime.ofInstant(((OffsetDateTime) v).toInstant(), ZoneId.systemDefault());
        if (v instanceof ZonedDateTime) return LocalDateTime.ofInstant(((ZonedDateTime) v).toInstant(), ZoneId.systemDefault());
        return null;
    }
}
