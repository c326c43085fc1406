/*
 * Stand-in for the camera SDK's struct helper G (the device SDK is not served by any registry).
 * Packs and unpacks plain struct objects (like SDBDeviceInfo) to and from bytes, as the app does
 * with the device list of a login answer. Layout: the instance fields of the class (superclass
 * fields first, then in declaration order), little-endian; primitive arrays take their current
 * length, nested struct objects and arrays of them are laid out in place. Static, transient and
 * synthetic fields are skipped. Other field types (e.g. String) are rejected.
 */
package com.lib;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class G {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Size in bytes of obj's packed layout; 0 for null. */
    public static int Sizeof(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj.getClass().isArray()) {
            return sizeOfArray(obj);
        }
        int size = 0;
        for (Field f : structFields(obj.getClass())) {
            size += sizeOfField(f, obj);
        }
        return size;
    }

    /**
     * Fills objs one after another from data. A null element is first replaced by a new instance
     * of the array's element type. Stops at the first object that no longer fits into what is left.
     *
     * @return how many objects were filled
     */
    public static int BytesToObj(Object[] objs, byte[] data) {
        if (objs == null || data == null) {
            return 0;
        }
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int filled = 0;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] == null) {
                objs[i] = newInstance(objs.getClass().getComponentType());
            }
            if (in.remaining() < Sizeof(objs[i])) {
                break;
            }
            read(in, objs[i]);
            filled++;
        }
        return filled;
    }

    // ---- used by the stand-in FunSDK to build result data ----

    /** Packs obj (a struct object or an array of them) into Sizeof(obj) bytes. */
    static byte[] ObjToBytes(Object obj) {
        ByteBuffer out = ByteBuffer.allocate(Sizeof(obj)).order(ByteOrder.LITTLE_ENDIAN);
        if (obj != null) {
            if (obj.getClass().isArray()) {
                writeArray(out, obj);
            } else {
                write(out, obj);
            }
        }
        return out.array();
    }

    /** Writes s as UTF-8 into dst, zero-padded; truncated so that a terminating zero always fits. */
    static void StrToBytes(String s, byte[] dst) {
        java.util.Arrays.fill(dst, (byte) 0);
        if (s == null || dst.length == 0) {
            return;
        }
        byte[] b = s.getBytes(UTF8);
        System.arraycopy(b, 0, dst, 0, Math.min(b.length, dst.length - 1));
    }

    // ---- layout ----

    private static List<Field> structFields(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        if (cls == null || cls == Object.class) {
            return fields;
        }
        fields.addAll(structFields(cls.getSuperclass()));
        for (Field f : cls.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                continue;
            }
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }

    private static int primitiveSize(Class<?> t) {
        if (t == byte.class || t == boolean.class) return 1;
        if (t == short.class || t == char.class) return 2;
        if (t == int.class || t == float.class) return 4;
        if (t == long.class || t == double.class) return 8;
        throw new IllegalArgumentException("not a primitive: " + t);
    }

    private static void checkStructType(Class<?> t) {
        if (t == String.class || t.isInterface() || t.isEnum() || t.getName().startsWith("java.")) {
            throw new IllegalArgumentException("field type not supported in a struct: " + t.getName());
        }
    }

    private static int sizeOfField(Field f, Object obj) {
        Class<?> t = f.getType();
        if (t.isPrimitive()) {
            return primitiveSize(t);
        }
        Object v = get(f, obj);
        if (t.isArray()) {
            return v == null ? 0 : sizeOfArray(v);
        }
        checkStructType(t);
        return Sizeof(v);
    }

    private static int sizeOfArray(Object array) {
        Class<?> c = array.getClass().getComponentType();
        int n = Array.getLength(array);
        if (c.isPrimitive()) {
            return n * primitiveSize(c);
        }
        int size = 0;
        for (int i = 0; i < n; i++) {
            Object e = Array.get(array, i);
            size += e != null && e.getClass().isArray() ? sizeOfArray(e) : Sizeof(e);
        }
        return size;
    }

    // ---- packing ----

    private static void write(ByteBuffer out, Object obj) {
        for (Field f : structFields(obj.getClass())) {
            Class<?> t = f.getType();
            Object v = get(f, obj);
            if (t.isPrimitive()) {
                writePrimitive(out, t, v);
            } else if (v == null) {
                // null arrays and null nested structs take no room
            } else if (t.isArray()) {
                writeArray(out, v);
            } else {
                checkStructType(t);
                write(out, v);
            }
        }
    }

    private static void writeArray(ByteBuffer out, Object array) {
        Class<?> c = array.getClass().getComponentType();
        int n = Array.getLength(array);
        if (c == byte.class) {
            out.put((byte[]) array);
            return;
        }
        for (int i = 0; i < n; i++) {
            Object e = Array.get(array, i);
            if (c.isPrimitive()) {
                writePrimitive(out, c, e);
            } else if (e == null) {
                // takes no room
            } else if (e.getClass().isArray()) {
                writeArray(out, e);
            } else {
                write(out, e);
            }
        }
    }

    private static void writePrimitive(ByteBuffer out, Class<?> t, Object v) {
        if (t == byte.class) out.put((Byte) v);
        else if (t == boolean.class) out.put((byte) (((Boolean) v) ? 1 : 0));
        else if (t == short.class) out.putShort((Short) v);
        else if (t == char.class) out.putChar((Character) v);
        else if (t == int.class) out.putInt((Integer) v);
        else if (t == float.class) out.putFloat((Float) v);
        else if (t == long.class) out.putLong((Long) v);
        else out.putDouble((Double) v);
    }

    // ---- unpacking ----

    private static void read(ByteBuffer in, Object obj) {
        for (Field f : structFields(obj.getClass())) {
            Class<?> t = f.getType();
            if (t.isPrimitive()) {
                set(f, obj, readPrimitive(in, t));
                continue;
            }
            Object v = get(f, obj);
            if (v == null) {
                continue; // no room was taken for it
            }
            if (t.isArray()) {
                readArray(in, v);
            } else {
                checkStructType(t);
                read(in, v);
            }
        }
    }

    private static void readArray(ByteBuffer in, Object array) {
        Class<?> c = array.getClass().getComponentType();
        int n = Array.getLength(array);
        if (c == byte.class) {
            in.get((byte[]) array);
            return;
        }
        for (int i = 0; i < n; i++) {
            if (c.isPrimitive()) {
                Array.set(array, i, readPrimitive(in, c));
                continue;
            }
            Object e = Array.get(array, i);
            if (e == null) {
                continue;
            }
            if (e.getClass().isArray()) {
                readArray(in, e);
            } else {
                read(in, e);
            }
        }
    }

    private static Object readPrimitive(ByteBuffer in, Class<?> t) {
        if (t == byte.class) return in.get();
        if (t == boolean.class) return in.get() != 0;
        if (t == short.class) return in.getShort();
        if (t == char.class) return in.getChar();
        if (t == int.class) return in.getInt();
        if (t == float.class) return in.getFloat();
        if (t == long.class) return in.getLong();
        return in.getDouble();
    }

    // ---- reflection ----

    private static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object obj, Object v) {
        try {
            f.set(obj, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> cls) {
        try {
            return cls.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create " + cls.getName(), e);
        }
    }
}
