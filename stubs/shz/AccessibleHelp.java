// Stand-in for the shz library's AccessibleHelp, which no registry serves: reflection helpers that
// hand on to java.lang.reflect.
package shz;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shz.p.PRException;

public final class AccessibleHelp {
    private AccessibleHelp() {
    }

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    /**
     * The instance fields of cls and its superclasses, superclass fields first, made accessible.
     */
    public static List<Field> fields(Class<?> cls) {
        List<Field> cached = FIELDS.get(cls);
        if (cached != null) return cached;
        List<Field> fields = cls.getSuperclass() == null ? new ArrayList<>() : new ArrayList<>(fields(cls.getSuperclass()));
        return FIELDS.computeIfAbsent(cls, c -> {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                field.setAccessible(true);
                fields.add(field);
            }
            return Collections.unmodifiableList(fields);
        });
    }

    public static Object getField(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    public static void setField(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    /**
     * The type arguments of a generic field, such as Order in List<Order>; null when it has none.
     */
    public static Type[] getTypes(Field field) {
        Type type = field.getGenericType();
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
    }

    public static Class<?> typeToClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return typeToClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return typeToClass(((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return typeToClass(((TypeVariable<?>) type).getBounds()[0]);
        return Object.class;
    }

    /**
     * The types a column maps to: primitives and their wrappers, character sequences, numbers,
     * dates and java.time values, enums and Object.
     */
    public static boolean isCommon(Class<?> cls) {
        return cls.isPrimitive() || cls == Object.class || cls == Boolean.class || cls == Character.class
                || cls.isEnum() || CharSequence.class.isAssignableFrom(cls) || Number.class.isAssignableFrom(cls)
                || Date.class.isAssignableFrom(cls) || Temporal.class.isAssignableFrom(cls);
    }

    /**
     * The class that cls, through its superclasses, gives for the type variable named typeVariable
     * of generic; null when it gives none.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getParameterizedType(Class<?> cls, Class<?> generic, String typeVariable) {
        Map<Type, Type> resolved = new HashMap<>();
        for (Class<?> c = cls; c != null && c != generic; c = c.getSuperclass()) {
            if (!(c.getGenericSuperclass() instanceof ParameterizedType)) continue;
            ParameterizedType superType = (ParameterizedType) c.getGenericSuperclass();
            TypeVariable<?>[] variables = ((Class<?>) superType.getRawType()).getTypeParameters();
            Type[] arguments = superType.getActualTypeArguments();
            for (int i = 0; i < variables.length; i++)
                resolved.put(variables[i], resolved.getOrDefault(arguments[i], arguments[i]));
        }
        for (TypeVariable<?> variable : generic.getTypeParameters()) {
            Type type = resolved.get(variable);
            if (variable.getName().equals(typeVariable) && type != null && !(type instanceof TypeVariable))
                return (Class<T>) typeToClass(type);
        }
        return null;
    }
}
