/*
 * Java-serializes objects to private app files and byte arrays, and deep-copies objects by a
 * serialize/deserialize round trip. The file write and both read methods swallow every exception
 * and report failure as false or null. getBytes is the one method that passes exceptions on to its
 * caller.
 */
package com.prirotia.holyrics.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RWObj {

    public static boolean write(Context context, String fileName, Object obj) {
        // MODE_PRIVATE replaces any existing file with the same name.
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE); ObjectOutputStream oos = new ObjectOutputStream(fos);) {
            oos.writeObject(obj);
            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    public static boolean delete(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    /**
     * Returns null if the file is missing or unreadable, or if it holds an object that is not of
     * the requested type.
     */
    public static <T> T read(Context context, String fileName, Class<T> clazz) {
        T retorno = null;
        try (FileInputStream fis = context.openFileInput(fileName); ObjectInputStream ois = new ObjectInputStream(fis);) {
            Object o = ois.readObject();
            if (clazz.isInstance(o)) {
                retorno = clazz.cast(o);
            }
        } catch (Exception ex) {

        }
        return retorno;
    }

    public static <T> T read(byte[] array, Class<T> clazz) {
        T retorno = null;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(array); ObjectInputStream ois = new ObjectInputStream(bais)) {
            Object o = ois.readObject();
            if (clazz.isInstance(o)) {
                retorno = clazz.cast(o);
            }
        } catch (Exception ex) {

        }
        return retorno;
    }

    public static byte[] getBytes(Object object) throws Exception {
        // The 512 KiB figure only presizes the buffer; larger objects still fit because the buffer
        // grows.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(512 * 1024); ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(object);
            return bos.toByteArray();
        }
    }

    /**
     * Deep copy through serialization: every object in the graph must be serializable, or null
     * comes back. A null argument also gives null, because the call to getClass throws and is
     * caught.
     */
    public static <T extends Serializable> T clone(T obj) {
        T clone;
        try (
                ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos);) {
            out.writeObject(obj);
            try (ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray()); ObjectInputStream in = new ObjectInputStream(bis);) {
                Object o = in.readObject();
                // Guards the unchecked cast, so a deserialized object of another class gives null
                // instead of a ClassCastException later.
                if (obj.getClass().isInstance(o)) {
                    clone = (T) o;
                    return clone;
                }
            }
        } catch (Exception ex) {

        }
        return null;
    }
}
