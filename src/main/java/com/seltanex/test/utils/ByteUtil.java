package com.seltanex.test.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Static conversions between byte arrays and Java numeric types, backed by ByteBuffer, which
 * defaults to big-endian order.
 */
public final class ByteUtil {

  /**
   * Outer key is the boxed class and inner key the value, so Integer 1 and Long 1 are cached
   * separately. Each wrapper class that getBytes can cache needs an inner map here, because
   * getBytes dereferences the lookup without a null check.
   */
  private static final Map<Class<? extends Number>, Map<Number, byte[]>> BYTES_CACHE = new HashMap<>();

  static {
    BYTES_CACHE.put(Byte.class, new HashMap<>());
    BYTES_CACHE.put(Short.class, new HashMap<>());
    BYTES_CACHE.put(Integer.class, new HashMap<>());
    BYTES_CACHE.put(Long.class, new HashMap<>());
    BYTES_CACHE.put(Float.class, new HashMap<>());
    BYTES_CACHE.put(Double.class, new HashMap<>());
  }

  private ByteUtil() {
  }

  /**
   * Converts the Byte array into a byte assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least one Byte in the
   *          list
   * @return The Byte
   */
  public static byte toByte(byte[] bytes) {
    // A single byte reads the same in either order, so the flag has no effect on the result.
    return toByte(bytes, true);
  }

  /**
   * Converts the Byte array into a byte using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least one Byte in the
   *          list
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The Byte
   */
  public static byte toByte(byte[] bytes, boolean isBigEndian) {
    return toByte(bytes,
        0,
        1,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a byte assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least one Byte in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @return The Byte
   */
  public static byte toByte(byte[] bytes, int offset) {
    // Length 1 is enough because only one byte is read.
    return toByte(bytes,
        offset,
        1);
  }

  /**
   * Converts the Byte array into a byte using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least one Byte in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The Byte
   */
  public static byte toByte(byte[] bytes, int offset, boolean isBigEndian) {
    return toByte(bytes,
        offset,
        1,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a byte assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least one Byte in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @return The Byte
   */
  public static byte toByte(byte[] bytes, int offset, int length) {
    return toByte(bytes,
        offset,
        length,
        true);
  }

  /**
   * Converts the Byte array into a byte using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least one Byte in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The Byte
   */
  public static byte toByte(byte[] bytes, int offset, int length,
      boolean isBigEndian) {
    // A null buffer means the arguments failed validation. Every converter in this class then
    // returns 0 instead of throwing.
    ByteBuffer buffer = wrapByteArray(bytes,
        offset,
        length,
        isBigEndian);
    if (buffer != null) {
      // get reads the byte at offset, since the wrapped buffer's position starts there.
      return buffer.get();
    } else {
      return 0;
    }
  }

  /**
   * Converts the Byte array into a char assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @return The char
   */
  public static char toChar(byte[] bytes) {
    return toChar(bytes, true);
  }

  /**
   * Converts the Byte array into a char using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The char
   */
  public static char toChar(byte[] bytes, boolean isBigEndian) {
    return toChar(bytes,
        0,
        2,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a char assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @return The char
   */
  public static char toChar(byte[] bytes, int offset) {
    return toChar(bytes,
        offset,
        2);
  }

  /**
   * Converts the Byte array into a char using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The char
   */
  public static char toChar(byte[] bytes, int offset, boolean isBigEndian) {
    return toChar(bytes,
        offset,
        2,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a char assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @return The char
   */
  public static char toChar(byte[] bytes, int offset, int length) {
    return toChar(bytes,
        offset,
        length,
        true);
  }

  /**
   * Converts the Byte array into a char using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The char
   */
  public static char toChar(byte[] bytes, int offset, int length,
      boolean isBigEndian) {
    ByteBuffer buffer = wrapByteArray(bytes,
        offset,
        length,
        isBigEndian);
    if (buffer != null) {
      // getChar needs two remaining bytes; with a length below 2 it throws
      // BufferUnderflowException instead of returning 0.
      return buffer.getChar();
    } else {
      return 0;
    }
  }

  /**
   * Converts the Byte array into a short assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @return The short
   */
  public static short toShort(byte[] bytes) {
    return toShort(bytes,
        true);
  }

  /**
   * Converts the Byte array into a short using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The short
   */
  public static short toShort(byte[] bytes, boolean isBigEndian) {
    return toShort(bytes,
        0,
        2,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a short assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @return The short
   */
  public static short toShort(byte[] bytes, int offset) {
    return toShort(bytes,
        offset,
        2);
  }

  /**
   * Converts the Byte array into a short using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The short
   */
  public static short toShort(byte[] bytes, int offset, boolean isBigEndian) {
    return toShort(bytes,
        offset,
        2,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a short assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @return The short
   */
  public static short toShort(byte[] bytes, int offset, int length) {
    return toShort(bytes,
        offset,
        length,
        true);
  }

  /**
   * Converts the Byte array into a short using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least two Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The short
   */
  public static short toShort(byte[] bytes, int offset, int length,
      boolean isBigEndian) {
    ByteBuffer buffer = wrapByteArray(bytes,
        offset,
        length,
        isBigEndian);
    if (buffer != null) {
      // Needs two remaining bytes; a shorter length throws BufferUnderflowException. For example
      // {0x01, 0x02} gives 258 big-endian and 513 little-endian.
      return buffer.getShort();
    } else {
      return 0;
    }
  }

  /**
   * Converts the Byte array into a int assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @return The int
   */
  public static int toInt(byte[] bytes) {
    return toInt(bytes,
        true);
  }

  /**
   * Converts the Byte array into a int using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The int
   */
  public static int toInt(byte[] bytes, boolean isBigEndian) {
    return toInt(bytes,
        0,
        4,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a int assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @return The int
   */
  public static int toInt(byte[] bytes, int offset) {
    return toInt(bytes,
        offset,
        4);
  }

  /**
   * Converts the Byte array into a int using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The int
   */
  public static int toInt(byte[] bytes, int offset, boolean isBigEndian) {
    return toInt(bytes,
        offset,
        4,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a int assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @return The int
   */
  public static int toInt(byte[] bytes, int offset, int length) {
    return toInt(bytes,
        offset,
        length,
        true);
  }

  /**
   * Converts the Byte array into a int using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The int
   */
  public static int toInt(byte[] bytes, int offset, int length,
      boolean isBigEndian) {
    ByteBuffer buffer = wrapByteArray(bytes,
        offset,
        length,
        isBigEndian);
    if (buffer != null) {
      // Needs four remaining bytes. For example {0, 0, 1, 2} gives 258 big-endian and 33619968
      // little-endian.
      return buffer.getInt();
    } else {
      return 0;
    }
  }

  /**
   * Converts the Byte array into a long assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @return The long
   */
  public static long toLong(byte[] bytes) {
    return toLong(bytes,
        true);
  }

  /**
   * Converts the Byte array into a long using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The long
   */
  public static long toLong(byte[] bytes, boolean isBigEndian) {
    return toLong(bytes,
        0,
        8,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a long assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @param offset
   *          The position of the Byte to start at
   * @return The long
   */
  public static long toLong(byte[] bytes, int offset) {
    return toLong(bytes,
        offset,
        8);
  }

  /**
   * Converts the Byte array into a long using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @param offset
   *          The position of the Byte to start at
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The long
   */
  public static long toLong(byte[] bytes, int offset, boolean isBigEndian) {
    return toLong(bytes,
        offset,
        8,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a long assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @return The long
   */
  public static long toLong(byte[] bytes, int offset, int length) {
    return toLong(bytes,
        offset,
        length,
        true);
  }

  /**
   * Converts the Byte array into a long using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The long
   */
  public static long toLong(byte[] bytes, int offset, int length,
      boolean isBigEndian) {
    ByteBuffer buffer = wrapByteArray(bytes,
        offset,
        length,
        isBigEndian);
    if (buffer != null) {
      // Needs eight remaining bytes, otherwise BufferUnderflowException.
      return buffer.getLong();
    } else {
      return 0;
    }
  }

  /**
   * Converts the Byte array into a float assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @return The float
   */
  public static float toFloat(byte[] bytes) {
    return toFloat(bytes,
        true);
  }

  /**
   * Converts the Byte array into a float using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The float
   */
  public static float toFloat(byte[] bytes, boolean isBigEndian) {
    return toFloat(bytes,
        0,
        4,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a float assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @return The float
   */
  public static float toFloat(byte[] bytes, int offset) {
    return toFloat(bytes,
        offset,
        4);
  }

  /**
   * Converts the Byte array into a float using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The float
   */
  public static float toFloat(byte[] bytes, int offset, boolean isBigEndian) {
    return toFloat(bytes,
        offset,
        4,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a float assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @return The float
   */
  public static float toFloat(byte[] bytes, int offset, int length) {
    return toFloat(bytes,
        offset,
        length,
        true);
  }

  /**
   * Converts the Byte array into a float using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least four Bytes in the
   *          list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The float
   */
  public static float toFloat(byte[] bytes, int offset, int length,
      boolean isBigEndian) {
    ByteBuffer buffer = wrapByteArray(bytes,
        offset,
        length,
        isBigEndian);
    if (buffer != null) {
      // The four bytes are read as IEEE 754 single-precision bits, not as an integer that is then
      // converted.
      return buffer.getFloat();
    } else {
      return 0;
    }
  }

  /**
   * Converts the Byte array into a double assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @return The double
   */
  public static double toDouble(byte[] bytes) {
    return toDouble(bytes,
        true);
  }

  /**
   * Converts the Byte array into a double using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The double
   */
  public static double toDouble(byte[] bytes, boolean isBigEndian) {
    return toDouble(bytes,
        0,
        8,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a double assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @param offset
   *          The position of the Byte to start at
   * @return The double
   */
  public static double toDouble(byte[] bytes, int offset) {
    return toDouble(bytes,
        offset,
        8);
  }

  /**
   * Converts the Byte array into a double using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @param offset
   *          The position of the Byte to start at
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The double
   */
  public static double toDouble(byte[] bytes, int offset, boolean isBigEndian) {
    return toDouble(bytes,
        offset,
        8,
        isBigEndian);
  }

  /**
   * Converts the Byte array into a double assuming its BigEndian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @return The double
   */
  public static double toDouble(byte[] bytes, int offset, int length) {
    return toDouble(bytes,
        offset,
        length,
        true);
  }

  /**
   * Converts the Byte array into a double using the proper Endian
   * 
   * @param bytes
   *          Array of Bytes to be converted, must be at least eight Bytes in
   *          the list
   * @param offset
   *          The position of the Byte to start at
   * @param length
   *          The amount of Bytes to read
   * @param isBigEndian
   *          True if the Bytes are BigEndian
   * @return The double
   */
  public static double toDouble(byte[] bytes, int offset, int length,
      boolean isBigEndian) {
    ByteBuffer buffer = wrapByteArray(bytes,
        offset,
        length,
        isBigEndian);
    if (buffer != null) {
      // The eight bytes are read as IEEE 754 double-precision bits and need eight remaining bytes.
      return buffer.getDouble();
    } else {
      return 0;
    }
  }

  /**
   * Decodes consecutive big-endian values whose types are given in layout order. For example
   * (Short, Integer) reads bytes 0 to 1 as a short and bytes 2 to 5 as an int. A class outside the
   * six numeric wrappers leaves a null entry and consumes no bytes.
   */
  public static Number[] getNumbers(byte[] bytes,
      Class<? extends Number>... classes) {
    Number[] numbers = new Number[classes.length];
    int index = 0;

    // Advanced by each type's width after every read, so the order of classes must match the byte
    // layout exactly.
    int offset = 0;
    for (Class<? extends Number> numberClass : classes) {
      // Matching is by exact class, so each entry must be one of the boxed wrapper classes.
      ClazzEnum clazz = ClazzEnum.toEnum(numberClass);
      switch (clazz) {
      case BYTE:
        numbers[index++] = toByte(bytes,
            offset);
        offset++;
        break;

      case SHORT:
        numbers[index++] = toShort(bytes,
            offset);
        offset += 2;
        break;

      case INTEGER:
        numbers[index++] = toInt(bytes,
            offset);
        offset += 4;
        break;

      case LONG:
        numbers[index++] = toLong(bytes,
            offset);
        offset += 8;
        break;

      case FLOAT:
        numbers[index++] = toFloat(bytes,
            offset);
        offset += 4;
        break;

      case DOUBLE:
        numbers[index++] = toDouble(bytes,
            offset);
        offset += 8;
        break;
      default:
      }
    }
    return numbers;
  }

  /**
   * Packs the objects back to back in big-endian order, using 2 bytes for a char and the platform
   * default charset for strings. For example ('A', 1) produces 6 bytes. A null element throws
   * NullPointerException, and unsupported types add no bytes.
   */
  public static byte[] getBytes(Object... objects) {
    if (objects.length == 0) {
      return new byte[0];
    }
    
    // Only a single Number argument is ever looked up or stored in the cache. Mixed argument lists
    // are always encoded fresh.
    if (((objects.length == 1) && 
        (objects[0] instanceof Number)) && 
        (BYTES_CACHE.get(objects[0].getClass()).containsKey(objects[0]))) {
      return BYTES_CACHE.get(objects[0].getClass()).get(objects[0]).clone();
    }

    // The allocation comes from the same type switch as the writes below, so the two switches must
    // stay in step; a larger write would throw BufferOverflowException.
    ByteBuffer buffer = ByteBuffer.allocate(calculateByteSize(objects));
    for (Object object : objects) {
      ClazzEnum clazz = ClazzEnum.toEnum(object.getClass());
      switch (clazz) {
      case CHAR:
        buffer.putChar((char) object);
        break;

      case STRING:
        // The same no-argument getBytes call is used when sizing, so the length matches what is
        // written here.
        buffer.put(((String) object).getBytes());
        break;

      case BYTE:
        // These casts unbox from the wrapper, which works because toEnum matched the exact wrapper
        // class.
        buffer.put((byte) object);
        break;

      case SHORT:
        buffer.putShort((short) object);
        break;

      case INTEGER:
        buffer.putInt((int) object);
        break;

      case LONG:
        buffer.putLong((long) object);
        break;

      case FLOAT:
        buffer.putFloat((float) object);
        break;

      case DOUBLE:
        buffer.putDouble((double) object);
        break;
      default:
      }
    }
    
    // flip only changes position and limit; array() below still returns the whole backing array.
    buffer.flip();
    if ((objects.length == 1) && 
        (objects[0] instanceof Number)) {
      // Stored by wrapper class and value so a later identical single-number call takes the early
      // return above.
      BYTES_CACHE.get(objects[0].getClass()).put((Number) objects[0], buffer.array().clone());
    }
    
    return buffer.array();
  }

  /**
   * Boxes each byte in order; the result has the same length as the input.
   */
  public static Byte[] toObject(byte[] bytes) {
    Byte[] objBytes = new Byte[bytes.length];

    int index = 0;
    for (byte b : bytes) {
      objBytes[index++] = b;
    }

    return objBytes;
  }

  /**
   * Unboxes each element in order; a null element throws NullPointerException.
   */
  public static byte[] toPrimitive(Byte[] bytes) {
    byte[] primBytes = new byte[bytes.length];

    int index = 0;
    for (Byte b : bytes) {
      primBytes[index++] = b;
    }

    return primBytes;
  }

  /**
   * Converts two hex digits per byte, high digit first, and either letter case is accepted. For
   * example "1aFF" gives {0x1A, (byte) 0xFF}. A null string gives an empty array.
   */
  public static byte[] hexStringToBytes(String hex) {
    if (hex == null) {
      return new byte[0];
    }
    
    byte[] bytes = new byte[hex.length() / 2];
    int x = 0;
    for (int i = 0; i < hex.length(); i += 2) {
      // The first digit is shifted into the upper four bits and the second is added into the lower
      // four.
      bytes[x] = (byte) ((Character.digit(hex.charAt(i),
          16) << 4) + Character.digit(hex.charAt(i + 1),
          16));
      x++;
    }

    return bytes;
  }

  /**
   * Returns the byte count getBytes will write, using the same per-type widths. Unsupported types
   * count as zero.
   */
  private static int calculateByteSize(Object... objects) {
    int byteSize = 0;
    for (Object object : objects) {
      ClazzEnum clazz = ClazzEnum.toEnum(object.getClass());
      switch (clazz) {
      case CHAR:
        byteSize += 2;
        break;

      case STRING:
        // Uses the platform default charset, matching the write in getBytes.
        byteSize += ((String) object).getBytes().length;
        break;

      case BYTE:
        byteSize += 1;
        break;

      case SHORT:
        byteSize += 2;
        break;

      case INTEGER:
        byteSize += 4;
        break;

      case LONG:
        byteSize += 8;
        break;

      case FLOAT:
        byteSize += 4;
        break;

      case DOUBLE:
        byteSize += 8;
        break;
      default:
      }
    }

    return byteSize;
  }

  private static boolean validInputVariable(byte[] bytes, int offset,
      int length) {
    // A null array or an offset or length beyond the array fails here, so callers get a null
    // buffer.
    if (bytes == null || offset > bytes.length || length > bytes.length) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Wraps the caller's array without copying and applies the requested byte order. It returns null
   * when the arguments fail validation.
   */
  private static ByteBuffer wrapByteArray(byte[] bytes, int offset, int length,
      boolean isBigEndian) {
    if (validInputVariable(bytes,
        offset,
        length)) {
      // ByteBuffer.wrap itself throws IndexOutOfBoundsException when offset plus length runs past
      // the end of the array.
      ByteBuffer buffer = ByteBuffer.wrap(bytes,
          offset,
          length);
      // A new ByteBuffer is already big-endian, so only the little-endian case needs an explicit
      // order.
      if (!isBigEndian) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
      }
      return buffer;
    } else {
      return null;
    }
  }

  /**
   * Maps the supported boxed classes to switch constants; NULL stands for any other class.
   */
  private enum ClazzEnum {
    CHAR(Character.class), STRING(String.class), BYTE(Byte.class), SHORT(
        Short.class), INTEGER(Integer.class), LONG(Long.class), FLOAT(
            Float.class), DOUBLE(Double.class), NULL(null);

    private Class<?> clazz;

    private ClazzEnum(Class<?> clazz) {
      this.clazz = clazz;
    }

    /**
     * Compares with equals on the given class, so it must not be null. Subclasses do not match,
     * and anything unrecognized maps to NULL.
     */
    public static ClazzEnum toEnum(Class<?> clazz) {
      if (clazz.equals(CHAR.clazz)) {
        return CHAR;
      } else if (clazz.equals(STRING.clazz)) {
        return STRING;
      } else if (clazz.equals(BYTE.clazz)) {
        return BYTE;
      } else if (clazz.equals(SHORT.clazz)) {
        return SHORT;
      } else if (clazz.equals(INTEGER.clazz)) {
        return INTEGER;
      } else if (clazz.equals(LONG.clazz)) {
        return LONG;
      } else if (clazz.equals(FLOAT.clazz)) {
        return FLOAT;
      } else if (clazz.equals(DOUBLE.clazz)) {
        return DOUBLE;
      } else {
        return NULL;
      }
    }
  }
}
