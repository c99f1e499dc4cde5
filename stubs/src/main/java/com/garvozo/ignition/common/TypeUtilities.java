/* Stand-in for the Ignition platform's TypeUtilities: only the members this project calls. */
package com.garvozo.ignition.common;

import com.google.common.primitives.Primitives;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

public class TypeUtilities {

    private TypeUtilities() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Compares two values, ordering nulls after all non-null values.
     */
    public static <T extends Comparable<? super T>> int compareNullHigh(T o1, T o2) {
        if (o1 == null) {
            return o2 == null ? 0 : 1;
        }
        if (o2 == null) {
            return -1;
        }
        return o1.compareTo(o2);
    }

    /**
     * {@link #coerce(Object, Class)} typed by the destination class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T coerceGeneric(Object value, Class<T> destType) throws ClassCastException {
        return (T) coerce(value, destType);
    }

    /**
     * Coerces {@code value} to {@code destType}: between numbers, strings, booleans and characters (also their
     * primitive types). Null stays null, except for primitive types, which get their zero value.
     *
     * @throws ClassCastException if the value can not be coerced.
     */
    public static Object coerce(Object value, Class<?> destType) throws ClassCastException {
        Class<?> target = Primitives.wrap(destType);

        if (value == null) {
            return destType.isPrimitive() ? coerce(0, destType) : null;
        }
        if (target.isInstance(value)) {
            return value;
        }

        try {
            if (target == String.class) {
                return value.toString();
            }
            if (target == Boolean.class) {
                return toBoolean(value);
            }
            if (target == Character.class) {
                String s = value instanceof Number n ? String.valueOf((char) n.intValue()) : value.toString();
                if (s.isEmpty()) {
                    throw new ClassCastException("Cannot coerce empty string to Character");
                }
                return s.charAt(0);
            }
            if (Number.class.isAssignableFrom(target)) {
                return toNumber(value, target);
            }
            if (target.isEnum()) {
                return toEnum(value, target);
            }
        } catch (NumberFormatException e) {
            throw new ClassCastException(String.format("Cannot coerce value '%s' to %s", value, destType.getName()));
        }

        throw new ClassCastException(String.format(
            "Cannot coerce value '%s' (%s) to %s", value, value.getClass().getName(), destType.getName()));
    }

    /**
     * The value as a boolean, as {@link #coerce(Object, Class)} makes it; null is false.
     */
    public static boolean toBool(Object value) {
        return value != null && toBoolean(value);
    }

    /**
     * The value's string form, or null for null.
     */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        if (value instanceof Character c) {
            return c != '0' && c != 'f' && c != 'F';
        }
        String s = value.toString().trim().toLowerCase(Locale.ROOT);
        switch (s) {
            case "true", "t", "yes", "y", "on", "1" -> {
                return true;
            }
            case "false", "f", "no", "n", "off", "0", "" -> {
                return false;
            }
            default -> {
                return new BigDecimal(s).signum() != 0;
            }
        }
    }

    private static Object toNumber(Object value, Class<?> target) {
        BigDecimal decimal;
        if (value instanceof Boolean b) {
            decimal = b ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (value instanceof Character c) {
            decimal = BigDecimal.valueOf(c);
        } else if (value instanceof BigDecimal d) {
            decimal = d;
        } else if (value instanceof BigInteger i) {
            decimal = new BigDecimal(i);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                if (target == Double.class) {
                    return d;
                }
                if (target == Float.class) {
                    return (float) d;
                }
                throw new ClassCastException("Cannot coerce " + d + " to " + target.getName());
            }
            decimal = BigDecimal.valueOf(d);
        } else if (value instanceof Number n) {
            decimal = BigDecimal.valueOf(n.longValue());
        } else {
            decimal = new BigDecimal(value.toString().trim());
        }

        if (target == Integer.class) {
            return decimal.intValue();
        } else if (target == Long.class) {
            return decimal.longValue();
        } else if (target == Short.class) {
            return decimal.shortValue();
        } else if (target == Byte.class) {
            return decimal.byteValue();
        } else if (target == Double.class) {
            return decimal.doubleValue();
        } else if (target == Float.class) {
            return decimal.floatValue();
        } else if (target == BigDecimal.class) {
            return decimal;
        } else if (target == BigInteger.class) {
            return decimal.toBigInteger();
        } else if (target == Number.class) {
            return decimal.doubleValue();
        }
        throw new ClassCastException("Cannot coerce to " + target.getName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toEnum(Object value, Class<?> target) {
        Object[] constants = target.getEnumConstants();
        if (value instanceof Number n) {
            int ordinal = n.intValue();
            if (ordinal >= 0 && ordinal < constants.length) {
                return constants[ordinal];
            }
        } else {
            String name = value.toString().trim();
            for (Object constant : constants) {
                if (((Enum) constant).name().equalsIgnoreCase(name)) {
                    return constant;
                }
            }
        }
        throw new ClassCastException(String.format("Cannot coerce value '%s' to %s", value, target.getName()));
    }
}
