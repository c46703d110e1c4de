/*
 * Reads, writes and prints an object's own declared fields through reflection, forcing access to
 * private ones. The setters report failure as false and the getter as null, never by throwing. The
 * toString overloads build a dump with one line per field, and the print overloads send that dump
 * to standard output.
 */
package com.prirotia.holyrics.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReflectionUtils {

    /**
     * Looks the name up only among clazz's own declared fields, so an inherited field is found
     * only when clazz names the class that declares it. Any failure, such as an unknown name or a
     * value of the wrong type, returns false.
     */
    public static boolean setField(Class<?> clazz, Object obj, String fieldName, Object fieldValue) {
        try {
            Field declaredField = clazz.getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            declaredField.set(obj, fieldValue);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Uses obj's runtime class; a null obj throws inside the try and returns false.
     */
    public static boolean setField(Object obj, String fieldName, Object fieldValue) {
        try {
            return setField(obj.getClass(), obj, fieldName, fieldValue);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null both on failure and when the field really holds null, so a caller can't tell
     * the two apart.
     */
    public static Object getField(Class<?> clazz, Object obj, String fieldName) {
        try {
            final Field declaredField = clazz.getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            return declaredField.get(obj);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toString(Class<?> clazz, Object obj, boolean ignoreTransient) {
        List<String> list = new ArrayList<>();
        try {
            // A null clazz means obj's runtime class; passing a superclass lists only that class's
            // own fields.
            Class<?> aClass = clazz == null ? obj.getClass() : clazz;
            for (Field f : aClass.getDeclaredFields()) {
                f.setAccessible(true);
                // Transient fields are listed only when ignoreTransient is true; with false they
                // are skipped.
                if (!ignoreTransient && Modifier.isTransient(f.getModifiers())) {
                    continue;
                }
                // Static fields are skipped because they don't belong to obj.
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object value = f.get(obj);
                if (value == null) {
                    list.add(f.getName() + ": null");
                } else if (value.getClass().isArray()) {
                    // Wrapping the array in an Object[] lets deepToString print primitive and
                    // nested arrays element by element, so an int[] {1, 2} shows as [[1, 2]].
                    list.add(f.getName() + ": " + Arrays.deepToString(new Object[]{value}).replace("\n", ""));
                } else {
                    // Newlines are removed so each field stays on a single line of the dump.
                    list.add(f.getName() + ": " + String.valueOf(value).replace("\n", ""));
                }
            }
        } catch (Exception ex) {
            // On failure the stack trace is printed and the fields gathered so far are still
            // returned.
            ex.printStackTrace();
        }
        return StringUtils.join("\n", list);
    }

    public static String toString(Class<?> clazz, Object obj) {
        return toString(clazz, obj, false);
    }

    public static String toString(Object obj) {
        return toString(null, obj, false);
    }

    public static void print(Class<?> clazz, Object obj, boolean ignoreTransient) {
        System.out.println(toString(clazz, obj, ignoreTransient));
    }

    public static void print(Object obj, boolean ignoreTransient) {
        System.out.println(toString(null, obj, ignoreTransient));
    }

    public static void print(Class<?> clazz, Object obj) {
        System.out.println(toString(clazz, obj, false));
    }

    public static void print(Object obj) {
        System.out.println(toString(null, obj, false));
    }

}
