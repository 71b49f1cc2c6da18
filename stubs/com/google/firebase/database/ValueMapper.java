// Part of the stand-in for the Firebase Realtime Database API: turns the app's values into tree
// nodes when they are written and tree nodes back into plain values or model objects when read.
//
// Written: null (removes), String, Boolean, numbers (whole ones are stored as Long, others as
// Double, so they read back the way the real database returns them), enums (by name), Map with
// String keys, List/Collection (children "0", "1", ...), and any other object as a model: its public
// getters (getX / isX) and public fields, named by @PropertyName if given, members marked @Exclude
// left out, null properties not written. Arrays are refused, as by the real database.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Converts values in both directions by recursion. toNode breaks a value down to Strings,
 * Booleans, Longs, Doubles and String-keyed maps, drops null children and turns maps that end up
 * empty into null. toClass walks a node against a reflected target Type and falls back to toPlain
 * wherever a target does not name a more specific type. Model classes go through a ModelInfo that
 * is cached per class in a concurrent map: its getters and public fields write a node, and its
 * no-argument constructor, setters and non-final fields read one.
 */
final class ValueMapper {

    private static final Logger LOG = Logger.getLogger("FirebaseDatabase");

    private static final Map<Class<?>, ModelInfo> models = new ConcurrentHashMap<Class<?>, ModelInfo>();

    private ValueMapper() {
    }

    // ---- writing -------------------------------------------------------------------------------

    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return toNumberNode((Number) value);
        }
        if (value instanceof Character) {
            throw new DatabaseException("Characters are not supported, please use Strings");
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> node = new HashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) entry.getKey();
                Repo.checkKey(key);
                Object child = toNode(entry.getValue());
                if (child != null) {
                    node.put(key, child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection) {
            Map<String, Object> node = new HashMap<String, Object>();
            int index = 0;
            for (Object element : (Collection<?>) value) {
                Object child = toNode(element);
                if (child != null) {
                    node.put(String.valueOf(index), child);
                }
                index++;
            }
            return node.isEmpty() ? null : node;
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        return modelInfo(value.getClass()).write(value);
    }

    private static Object toNumberNode(Number number) {
        if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
            return number.longValue();
        }
        double d = number.doubleValue();
        if (!Double.isInfinite(d) && d == Math.rint(d) && Math.abs(d) < 9.2e18 && !(d == 0 && 1 / d < 0)) {
            return (long) d;
        }
        return d;
    }

    // ---- reading -------------------------------------------------------------------------------

    /**
     * Maps whose keys are the indexes of a list (at least half of them present) read as a List.
     */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int maxIndex = -1;
        boolean listLike = true;
        for (Object key : map.keySet()) {
            Integer index = Query.asIntKey((String) key);
            if (index == null || index < 0) {
                listLike = false;
                break;
            }
            maxIndex = Math.max(maxIndex, index);
        }
        if (listLike && maxIndex < 2 * map.size()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i <= maxIndex; i++) {
                list.add(toPlain(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> plain = new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            plain.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    @SuppressWarnings("unchecked")
    static <T> T toClass(Object node, Class<T> type) {
        return (T) convert(node, type);
    }

    private static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        if (type instanceof Class) {
            return convertToClass(node, (Class<?>) type);
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] arguments = parameterized.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                if (arguments[0] != String.class) {
                    throw new DatabaseException("Only Maps with string keys are supported, but found Map with key type " + arguments[0]);
                }
                if (!(node instanceof Map)) {
                    throw cannotConvert(node, type);
                }
                Map<String, Object> result = new HashMap<String, Object>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                    result.put((String) entry.getKey(), convert(entry.getValue(), arguments[1]));
                }
                return result;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                List<Object> result = new ArrayList<Object>();
                for (Object element : elementsOf(node, type)) {
                    result.add(convert(element, arguments[0]));
                }
                return result;
            }
            return convertToClass(node, raw);
        }
        if (type instanceof WildcardType) {
            return convert(node, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable || type instanceof GenericArrayType) {
            throw new DatabaseException("Class " + type + " is not supported: generic type variables and arrays cannot be read");
        }
        throw cannotConvert(node, type);
    }

    private static Object convertToClass(Object node, Class<?> type) {
        if (type == Object.class) {
            return toPlain(node);
        }
        if (type == String.class) {
            if (node instanceof String) {
                return node;
            }
            throw cannotConvert(node, type);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
            throw cannotConvert(node, type);
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            if (!(node instanceof Number)) {
                throw cannotConvert(node, type);
            }
            return convertNumber((Number) node, type);
        }
        if (type.isEnum()) {
            if (node instanceof String) {
                for (Object constant : type.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(node)) {
                        return constant;
                    }
                }
                throw new DatabaseException("Could not find enum value of " + type.getName() + " for value \"" + node + "\"");
            }
            throw cannotConvert(node, type);
        }
        if (Map.class.isAssignableFrom(type)) {
            if (node instanceof Map) {
                return mapOf(node);
            }
            throw cannotConvert(node, type);
        }
        if (Collection.class.isAssignableFrom(type)) {
            List<Object> result = new ArrayList<Object>();
            for (Object element : elementsOf(node, type)) {
                result.add(toPlain(element));
            }
            return result;
        }
        if (type.isArray()) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        if (!(node instanceof Map)) {
            throw cannotConvert(node, type);
        }
        return modelInfo(type).read((Map<?, ?>) node);
    }

    private static Map<String, Object> mapOf(Object node) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            result.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return result;
    }

    private static List<Object> elementsOf(Object node, Type type) {
        Object plain = node instanceof Map ? toPlain(node) : null;
        if (plain instanceof List) {
            List<Object> elements = new ArrayList<Object>();
            Map<?, ?> map = (Map<?, ?>) node;
            for (int i = 0; i < ((List<?>) plain).size(); i++) {
                elements.add(map.get(String.valueOf(i)));
            }
            return elements;
        }
        throw cannotConvert(node, type);
    }

    private static Object convertNumber(Number number, Class<?> type) {
        if (type == Double.class || type == double.class) {
            return number.doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return number.floatValue();
        }
        if (type == Long.class || type == long.class) {
            if (number instanceof Long) {
                return number;
            }
            double d = number.doubleValue();
            if (d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                return (long) d;
            }
        } else if (type == Integer.class || type == int.class) {
            double d = number.doubleValue();
            if (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                return number.intValue();
            }
        } else if (type == Short.class || type == short.class) {
            double d = number.doubleValue();
            if (d >= Short.MIN_VALUE && d <= Short.MAX_VALUE) {
                return number.shortValue();
            }
        } else if (type == Byte.class || type == byte.class) {
            double d = number.doubleValue();
            if (d >= Byte.MIN_VALUE && d <= Byte.MAX_VALUE) {
                return number.byteValue();
            }
        } else if (type == Number.class) {
            return number;
        }
        throw cannotConvert(number, type);
    }

    private static DatabaseException cannotConvert(Object node, Type type) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + type.getTypeName());
    }

    // ---- model classes -------------------------------------------------------------------------

    private static ModelInfo modelInfo(Class<?> type) {
        ModelInfo info = models.get(type);
        if (info == null) {
            info = new ModelInfo(type);
            models.put(type, info);
        }
        return info;
    }

    private static String propertyName(Method method, int prefixLength) {
        PropertyName annotation = method.getAnnotation(PropertyName.class);
        if (annotation != null) {
            return annotation.value();
        }
        String name = method.getName().substring(prefixLength);
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static String propertyName(Field field) {
        PropertyName annotation = field.getAnnotation(PropertyName.class);
        return annotation != null ? annotation.value() : field.getName();
    }

    /**
     * The readable and writable properties of one model class.
     */
    private static final class ModelInfo {
        private final Class<?> type;
        private final boolean ignoreExtraProperties;
        private final Map<String, Method> getters = new LinkedHashMap<String, Method>();
        private final Map<String, Method> setters = new HashMap<String, Method>();
        private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

        ModelInfo(Class<?> type) {
            this.type = type;
            this.ignoreExtraProperties = type.isAnnotationPresent(IgnoreExtraProperties.class);
            for (Method method : type.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.isSynthetic() || method.isBridge()
                        || method.getDeclaringClass() == Object.class || method.isAnnotationPresent(Exclude.class)) {
                    continue;
                }
                String name = method.getName();
                int parameters = method.getParameterTypes().length;
                if (parameters == 0 && name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
                    addMember(getters, propertyName(method, 3), method, "getters");
                } else if (parameters == 0 && name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    addMember(getters, propertyName(method, 2), method, "getters");
                } else if (parameters == 1 && name.startsWith("set") && name.length() > 3) {
                    addMember(setters, propertyName(method, 3), method, "setters");
                }
            }
            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Exclude.class)) {
                    continue;
                }
                addMember(fields, propertyName(field), field, "fields");
            }
        }

        private <M extends java.lang.reflect.AccessibleObject> void addMember(Map<String, M> members, String name, M member, String kind) {
            if (members.containsKey(name)) {
                throw new DatabaseException("Found conflicting " + kind + " for name " + name + " on class " + type.getName());
            }
            member.setAccessible(true);
            members.put(name, member);
        }

        Object write(Object value) {
            Map<String, Object> node = new HashMap<String, Object>();
            try {
                for (Map.Entry<String, Method> getter : getters.entrySet()) {
                    putProperty(node, getter.getKey(), getter.getValue().invoke(value));
                }
                for (Map.Entry<String, Field> field : fields.entrySet()) {
                    if (!getters.containsKey(field.getKey())) {
                        putProperty(node, field.getKey(), field.getValue().get(value));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Failed to write " + type.getName(), e);
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            }
            return node.isEmpty() ? null : node;
        }

        private void putProperty(Map<String, Object> node, String name, Object value) {
            Repo.checkKey(name);
            Object child = toNode(value);
            if (child != null) {
                node.put(name, child);
            }
        }

        Object read(Map<?, ?> node) {
            Object instance;
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
            } catch (InstantiationException e) {
                throw new DatabaseException("Failed to create " + type.getName(), e);
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Failed to create " + type.getName(), e);
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            }
            try {
                for (Map.Entry<?, ?> entry : node.entrySet()) {
                    String name = (String) entry.getKey();
                    Method setter = setters.get(name);
                    Field field = fields.get(name);
                    if (setter != null) {
                        setter.invoke(instance, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    } else if (field != null && !Modifier.isFinal(field.getModifiers())) {
                        field.set(instance, convert(entry.getValue(), field.getGenericType()));
                    } else if (!ignoreExtraProperties) {
                        LOG.warning("No setter/field for " + name + " found on class " + type.getName());
                    }
                }
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Failed to read " + type.getName(), e);
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            }
            return instance;
        }

        private RuntimeException rethrow(InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                return (RuntimeException) e.getCause();
            }
            return new DatabaseException("Failed to map " + type.getName(), e.getCause());
        }
    }
}
