/*
 * Keeps a static handle-to-object table, and converts a fixed set of value types to and from a
 * tagged binary form. writeObject emits a one-byte type tag and then the payload, recursing into
 * Vector, Hashtable and Object[] elements through the same DataOutputStream. readObject reads the
 * tag, rebuilds the matching value and recurses the same way. Length-prefixed arrays go through
 * readLength, readElements and readBytes, which reject negative or overflowing lengths. They read
 * in bounded chunks, so a declared length larger than the stream fails before the full array is
 * allocated.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 对象序列化/反序列化。
 */
public final class HandleRegistry
{
  /**
   * 句柄缓存。
   */
  private static final Hashtable cache = new Hashtable();

  private HandleRegistry()
  {
    // 防止构造
  }

  /**
   * 获取缓存大小。
   * 
   * @return 缓存大小。
   */
  public static final int cacheSize()
  {
    return cache.size();
  }

  /**
   * 从缓存中删除指定对象。
   * 
   * @param handle 待删除的句柄。
   */
  public static final void removeFromCache(Integer handle)
  {
    // A null handle is ignored.
    if (handle == null)
      return;
    cache.remove(handle);
  }

  /**
   * 将给定对象加入缓存，并返回句柄。
   * 
   * @param object 待缓存的对象。
   * @return 该对象的句柄。
   */
  public static final Integer addToCache(Object object)
  {
    Integer handle = null;
    // A null object gets no handle, and null is returned.
    if (object != null)
    {
      // Handles start at the object's hash code and probe upward. For example, if handle 42
      // already holds a different object, this one is stored under 43. Adding the same object
      // again walks past 42, finds it at 43 and keeps that handle.
      handle = new Integer(object.hashCode());
      // 哈希码相同的另一对象已占用该句柄时，取下一个空闲句柄
      while (cache.containsKey(handle) && cache.get(handle) != object)
        handle = new Integer(handle.intValue() + 1);
      cache.put(handle, object);
    }
    return handle;
  }

  /**
   * 根据句柄返回对应的对象。
   * 
   * @param handle 指定对象的句柄。
   * @return 与参数 <CODE>handle</CODE> 对应的对象。
   */
  public static final Object getFromCache(Integer handle)
  {
    if (handle == null)
      return null;
    return cache.get(handle);
  }

  /**
   * 从流中读取长度值，长度不能为负数。
   */
  private static int readLength(DataInputStream in) throws IOException
  {
    int length = in.readInt();
    // A negative count is rejected with IOException before anything is allocated.
    if (length < 0)
      throw new IOException("数据长度无效:" + length);
    return length;
  }

  /**
   * 从流中分段读取指定长度的字节。
   */
  private static byte[] readBytes(DataInputStream in, int length) throws IOException
  {
    // At most 4096 bytes are buffered per step, so a huge declared length costs memory only for
    // bytes the stream really supplies. For length 10000 the loop reads 4096, 4096 and 1808 bytes,
    // and length 0 yields an empty array without reading.
    byte[] chunk = new byte[Math.min(length, 4096)];
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0)
    {
      int n = Math.min(remaining, chunk.length);
      // readFully throws EOFException if the stream ends before n bytes arrive.
      in.readFully(chunk, 0, n);
      buffer.write(chunk, 0, n);
      remaining -= n;
    }
    return buffer.toByteArray();
  }

  /**
   * 分段读取 length 个 size 字节的元素，数据不足时在分配数组之前失败。
   */
  private static DataInputStream readElements(DataInputStream in, int length, int size) throws IOException
  {
    // Guards the byte count length * size against int overflow; for 8-byte longs, any length above
    // 268435455 is rejected.
    if (length > Integer.MAX_VALUE / size)
      throw new IOException("数据长度无效:" + length);
    // The element bytes are read in full first, so the caller allocates its typed array only once
    // the data is known to exist.
    return new DataInputStream(new ByteArrayInputStream(readBytes(in, length * size)));
  }

  /**
   * 从流中读取数据成为对象。
   * 
   * @param in 输入流。
   * @return 从流中读取到的数据。
   * @throws IOException
   */
  public static final Object readObject(DataInputStream in) throws IOException
  {
    // 先读取一个 type
    byte type = in.readByte();
    AppPlatform.logVerbose("readFromStream data type:" + type);
    Hashtable table;
    Vector v;
    Object[] data;
    int length;
    byte[] byteArray;
    short[] shortArray;
    DataInputStream elements;

    // The tags 0x00 to 0x0c must match those that writeObject emits. An unknown tag throws
    // RuntimeException, not IOException.
    switch (type)
    {
      // null
      case 0x00:
        return null;

      // integer
      case 0x01:
        return new Integer(in.readInt());

      // long


      case 0x02:
        return new Long(in.readLong());

      // string


      case 0x03:
        // readUTF expects the two-byte length prefix and the modified UTF-8 that writeUTF
        // produces.
        return in.readUTF();

      // byte array


      case 0x04:
        byteArray = readBytes(in, readLength(in));
        return byteArray;

      // short array


      case 0x05:
        length = readLength(in);
        elements = readElements(in, length, 2);
        shortArray = new short[length];
        for (int i = 0; i < shortArray.length; i++)
          shortArray[i] = elements.readShort();
        return shortArray;

      // int array


      case 0x06:
        length = readLength(in);
        elements = readElements(in, length, 4);
        int[] intArray = new int[length];
        for (int i = 0; i < intArray.length; i++)
          intArray[i] = elements.readInt();
        return intArray;

      // long array


      case 0x07:
        length = readLength(in);
        elements = readElements(in, length, 8);
        long[] longArray = new long[length];
        for (int i = 0; i < longArray.length; i++)
          longArray[i] = elements.readLong();
        return longArray;

      // vector


      case 0x08:
        // Vector, Hashtable and Object[] counts are not checked against the stream, because their
        // elements vary in size; each element is read recursively.
        length = readLength(in);
        v = new Vector();
        for (int i = 0; i < length; i++)
          v.addElement(readObject(in));
        return v;

      // hashtable


      case 0x09:
        length = readLength(in);
        table = new Hashtable();
        // Java evaluates arguments left to right, so the key is read before its value, in the
        // order writeObject emits them.
        for (int i = 0; i < length; i++)
          table.put(readObject(in), readObject(in));
        return table;

      // object array


      case 0x0a:
        length = readLength(in);
        // Elements are gathered in a Vector first, so the Object[] of the declared length is
        // created only after every element has been read.
        v = new Vector();
        for (int i = 0; i < length; i++)
          v.addElement(readObject(in));
        data = new Object[length];
        v.copyInto(data);
        return data;

      // boolean
      case 0x0b:
        return new Boolean(in.readBoolean());

      // boolean array
      case 0x0c:
        length = readLength(in);
        elements = readElements(in, length, 1);
        boolean[] booleanArray = new boolean[length];
        for (int i = 0; i < booleanArray.length; i++)
          booleanArray[i] = elements.readBoolean();
        return booleanArray;

      default:
        throw new RuntimeException("未知的数据类型:" + type);
    }

  }

  /**
   * 将数据写入流。
   * 支持的数据类型: null,Integer,Long,String,byte[],short[],int[],long[],Vector,Hashtable,Object[],Boolean,boolean[]
   * 
   * @param data 待写入的数据。
   * @param obj 输出流对象。DataOutputStream 或其他 OutputStream。
   * @throws IOException
   */
  public static final void writeObject(Object data, Object obj) throws IOException
  {
    // A DataOutputStream argument is used directly, and any other OutputStream is wrapped. Nested
    // calls pass this same out, so one wrapper serves the whole tree.
    DataOutputStream out = null;
    if (obj != null && obj instanceof DataOutputStream)
    {
      out = (DataOutputStream)obj;
    }
    else if (obj != null && obj instanceof OutputStream)
    {
      out = new DataOutputStream((OutputStream)obj);
    }

    try
    {
      // The instanceof chain takes the first type that matches, and the tag written for it decides
      // which readObject case decodes it.
      if (data == null)
      {
        // null
        out.writeByte((byte)0x00);
      }
      // java.lang.Integer
      else if (data instanceof Integer)
      {
        out.writeByte((byte)0x01);
        out.writeInt(((Integer)data).intValue());
      }
      // java.lang.Long
      else if (data instanceof Long)
      {
        out.writeByte((byte)0x02);
        out.writeLong(((Long)data).longValue());
      }
      // java.lang.String
      else if (data instanceof String)
      {
        out.writeByte((byte)0x03);
        // writeUTF emits a two-byte length, and throws UTFDataFormatException when the encoded
        // string exceeds 65535 bytes.
        out.writeUTF((String)data);
      }
      // byte[]
      else if (data instanceof byte[])
      {
        out.writeByte((byte)0x04);
        byte[] v = (byte[])data;
        out.writeInt(v.length);
        out.write(v);
      }
      // short[]
      else if (data instanceof short[])
      {
        out.writeByte((byte)0x05);
        short[] v = (short[])data;
        int length = v.length;
        out.writeInt(length);
        for (int i = 0; i < length; i++)
          out.writeShort(v[i]);
      }
      // int[]
      else if (data instanceof int[])
      {
        out.writeByte((byte)0x06);
        int[] v = (int[])data;
        int length = v.length;
        out.writeInt(length);
        for (int i = 0; i < length; i++)
          out.writeInt(v[i]);
      }
      // long[]
      else if (data instanceof long[])
      {
        out.writeByte((byte)0x07);
        long[] v = (long[])data;
        int length = v.length;
        out.writeInt(length);
        for (int i = 0; i < length; i++)
          out.writeLong(v[i]);
      }
      // java.util.Vector
      else if (data instanceof java.util.Vector)
      {
        out.writeByte((byte)0x08);
        java.util.Vector v = (java.util.Vector)data;
        int size = v.size();
        out.writeInt(size);
        for (int i = 0; i < size; i++)
          writeObject(v.elementAt(i), out);
      }
      // java.util.Hashtable
      else if (data instanceof java.util.Hashtable)
      {
        out.writeByte((byte)0x09);
        java.util.Hashtable table = (java.util.Hashtable)data;
        int size = table.size();
        out.writeInt(size);
        // Exactly size keys are taken from the enumeration, and each key is written before its
        // value.
        Enumeration keys = table.keys();
        Object key;
        for (int i = 0; i < size; i++)
        {
          key = keys.nextElement();
          writeObject(key, out);
          writeObject(table.get(key), out);
        }
      }
      // Object[]
      else if (data instanceof Object[])
      {
        out.writeByte((byte)0x0a);
        Object[] objects = (Object[])data;
        int length = objects.length;
        out.writeInt(length);
        for (int i = 0; i < length; i++)
          writeObject(objects[i], out);
      }
      else if (data instanceof Boolean)
      {
        out.writeByte((byte)0x0b);
        out.writeBoolean(((Boolean)data).booleanValue());
      }
      else if (data instanceof boolean[])
      {
        out.writeByte((byte)0x0c);
        boolean[] v = (boolean[])data;
        int length = v.length;
        out.writeInt(length);
        for (int i = 0; i < length; i++)
          out.writeBoolean(v[i]);
      }
      else
      {
        throw new RuntimeException("未知的数据类型:" + data.getClass().getName());
      }
    }
    catch (Exception ex)
    {
      // Errors, including the unknown-type RuntimeException, are printed through Logger.printError
      // and then rethrown unchanged.
      Logger.printError(ex);
      throw ex;
    }
  }
}
