package com.ibm.rmi.io;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * One serializable field of a class: its name, type and, when the class
 * declares it, the field itself, through which the value handler reads and
 * sets the field of an object.
 */
public final class ObjectStreamField {

    /**
     * Unsafe writes a field by its offset without access checks, so set can assign final and
     * private fields.
     */
    private static final Unsafe UNSAFE;
    static {
        try {
            // The instance is read from the private static field theUnsafe; if that fails, the
            // class fails to initialize with ExceptionInInitializerError.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final String name;
    private final Class type;
    private final char typeCode;
    private final Field field;
    private final long offset;

    /**
     * @param field the declared field of that name and type, or null when the
     *        class lists a serializable field that it does not declare
     */
    ObjectStreamField(String name, Class type, Field field) {
        this.name = name;
        this.type = type;
        // Arrays give '[' and other object types 'L' (for example int[] gives '[', String gives
        // 'L'), so get, set and defaultValue send both to their default branch.
        this.typeCode = ObjectStreamClass.getSignature(type).charAt(0);
        this.field = field;
        // -1 marks a field the class does not declare; get and set check field for null first, so
        // this offset is never used.
        this.offset = (field == null) ? -1 : UNSAFE.objectFieldOffset(field);
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    /** The type of the field, the class its repository id and TypeCode describe. */
    public Class getClazz() {
        return type;
    }

    public Field getField() {
        return field;
    }

    /**
     * The first character of the field's type signature: B, C, D, F, I, J, S
     * or Z for a primitive, L for an object and [ for an array.
     */
    public int getTypeCode() {
        return typeCode;
    }

    /** The field's value in obj, primitives boxed; the type's default when the class lacks the field. */
    Object get(Object obj) {
        if (field == null) {
            return defaultValue();
        }
        switch (typeCode) {
            case 'B': return Byte.valueOf(UNSAFE.getByte(obj, offset));
            case 'C': return Character.valueOf(UNSAFE.getChar(obj, offset));
            case 'D': return Double.valueOf(UNSAFE.getDouble(obj, offset));
            case 'F': return Float.valueOf(UNSAFE.getFloat(obj, offset));
            case 'I': return Integer.valueOf(UNSAFE.getInt(obj, offset));
            case 'J': return Long.valueOf(UNSAFE.getLong(obj, offset));
            case 'S': return Short.valueOf(UNSAFE.getShort(obj, offset));
            case 'Z': return Boolean.valueOf(UNSAFE.getBoolean(obj, offset));
            default: return UNSAFE.getObject(obj, offset);
        }
    }

    /**
     * Sets the field in obj, final fields included; nothing happens when the
     * class lacks the field. An object value must be assignable to the field.
     */
    void set(Object obj, Object value) {
        if (field == null) {
            return;
        }
        switch (typeCode) {
            // Each primitive case needs the exact box of its type, for example an Integer for 'I';
            // any other value throws ClassCastException, and null throws NullPointerException.
            case 'B': UNSAFE.putByte(obj, offset, ((Byte) value).byteValue()); break;
            case 'C': UNSAFE.putChar(obj, offset, ((Character) value).charValue()); break;
            case 'D': UNSAFE.putDouble(obj, offset, ((Double) value).doubleValue()); break;
            case 'F': UNSAFE.putFloat(obj, offset, ((Float) value).floatValue()); break;
            case 'I': UNSAFE.putInt(obj, offset, ((Integer) value).intValue()); break;
            case 'J': UNSAFE.putLong(obj, offset, ((Long) value).longValue()); break;
            case 'S': UNSAFE.putShort(obj, offset, ((Short) value).shortValue()); break;
            case 'Z': UNSAFE.putBoolean(obj, offset, ((Boolean) value).booleanValue()); break;
            default:
                // putObject does no type check, so this test is what keeps a value of the wrong
                // class out of the field; null is always accepted.
                if (value != null && !field.getType().isInstance(value)) {
                    throw new ClassCastException("Cannot assign " + value.getClass().getName()
                            + " to field " + field.getDeclaringClass().getName() + "." + name);
                }
                UNSAFE.putObject(obj, offset, value);
        }
    }

    /** The value a field of this type has before it is set. */
    Object defaultValue() {
        switch (typeCode) {
            case 'B': return Byte.valueOf((byte) 0);
            case 'C': return Character.valueOf((char) 0);
            case 'D': return Double.valueOf(0);
            case 'F': return Float.valueOf(0);
            case 'I': return Integer.valueOf(0);
            case 'J': return Long.valueOf(0);
            case 'S': return Short.valueOf((short) 0);
            case 'Z': return Boolean.FALSE;
            default: return null;
        }
    }
}
