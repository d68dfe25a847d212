/*
 * Maps string keys to records in one RecordStore named after the platform vendor, keeping the
 * key-to-record-id Hashtable serialised in record 1. open must run first: it loads that index or
 * starts an empty one. close writes the index back before closing the store. While the store or
 * the index is missing, reads return null and writes report false. write creates a record for a
 * new key, then replaces its bytes or appends to them; writeString encodes text and hands it to
 * write. Each public method locks the class, so write's nested call to read re-enters the same
 * lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RmsStore
{
  private static final String STORE_NAME = AppPlatform.getVendorName();
  private static Hashtable index = null;
  private static RecordStore store = null;
  private RmsStore()
  {
  }

  private static final boolean isOpen() {
    return (store != null) && (index != null);
  }

  public static final synchronized void open() {
    try {
      store = RecordStore.openRecordStore(STORE_NAME, true);
      byte[] reader = null;
      try {
        // On a new store the first added record gets id 1, so the empty record added below
        // reserves that id for the index.
        reader = store.getRecord(1);
      } catch (InvalidRecordIDException e) {
        store.addRecord(new byte[0], 0, 0);
      }
      if (reader != null) {
        DataInputStream in = null;
        try {
          in = new DataInputStream(new ByteArrayInputStream(reader));
          // An unreadable index is ignored and replaced with an empty one below.
          index = (Hashtable)HandleRegistry.readObject(in);
        } catch (Throwable t) {
        } finally {
          try {
            if (in != null)
              in.close(); } catch (IOException e) {
          }
        }
      }

      if (index == null) {
        index = new Hashtable();
      }
    }
    catch (Throwable t) {
      // Errors are only logged. If this happens before the index is set, isOpen stays false and
      // later calls do nothing.
      AppPlatform.logError(new StringBuffer("RMSFile open:").append(t.getMessage()).toString());
    }
  }

  public static final synchronized boolean close() {
    boolean closed = false;
    // Closing a store that is not open counts as success.
    if (isOpen()) {
      ByteArrayOutputStream baos = null;
      try {
        try {
          baos = new ByteArrayOutputStream();
          HandleRegistry.writeObject(index, baos);
          byte[] datas = baos.toByteArray();
          // The index is saved before the store closes. If saving or closing fails, close returns
          // false and the index stays in memory.
          store.setRecord(1, datas, 0, datas.length);
          store.closeRecordStore();
          index.clear();
          // Nulling the index makes isOpen false after a successful close.
          index = null;
          closed = true;
        } catch (Throwable ex) {
          AppPlatform.logError(new StringBuffer("RMSFile close :").append(ex.getMessage()).toString());
        }
      } finally {
        try {
          if (baos != null) {
            baos.close(); } } catch (Exception e) {
        }
      }
    } else {
      closed = true;
    }
    return closed;
  }

  public static final synchronized byte[] read(String key) {
    byte[] data = null;
    if (isOpen())
      try {
        Integer recordId;
        // A missing key or a non-positive id reads as null.
        if (RmsStore.index.containsKey(key) && (recordId = (Integer)RmsStore.index.get(key)) != null)
          if (recordId.intValue() > 0)
            data = store.getRecord(recordId);
      }
      catch (Throwable t) {
        AppPlatform.logError(new StringBuffer("RMSFile read:").append(t.getMessage()).toString());
      }
    return data;
  }

  /**
   * 写字符串形式数据
   */
  public static final synchronized boolean writeString(String key, String str, boolean isAppend) {
    boolean result = false;
    ByteArrayOutputStream baos = null;
    if (isOpen())
      try {
        baos = new ByteArrayOutputStream();
        // Uses the platform's default encoding. The writer is flushed so that its buffered
        // characters reach baos.
        OutputStreamWriter writer = new OutputStreamWriter(baos);
        writer.write(str);
        writer.flush();
        byte[] data = baos.toByteArray();
        // The result is whatever write reports; encoding errors give false without logging.
        result = write(key, data, isAppend);
      } catch (Throwable t) {
      } finally {
        try {
          if (baos != null) {
            baos.close(); } } catch (IOException e) {
        }
      }
    return result;
  }

  /**
   * 写数据到底层二进制文件中
   */
  public static final synchronized boolean write(String key, byte[] data, boolean isAppend) {
    boolean result = false;
    if (isOpen())
      try {
        // Null data writes nothing but still reports true.
        if (data != null) {
          Integer recordId;
          // A new key gets a fresh empty record. The new mapping lives only in memory until close
          // saves the index.
          if ((recordId = (Integer) RmsStore.index.get(key)) == null || recordId.intValue() <= 0) {
            recordId = new Integer(store.addRecord(new byte[0], 0, 0));
            RmsStore.index.put(key, recordId);
          }
          if ((recordId != null) && (recordId.intValue() > 0)) {
            if (isAppend) {
              // Append example: a stored record of 3 bytes plus 2 new bytes gives a 5-byte record,
              // with the new bytes at offset 3.
              byte[] oldData = read(key);
              // an empty record reads back as null
              if (oldData == null) {
                oldData = new byte[0];
              }
              byte[] newData = new byte[oldData.length + data.length];
              System.arraycopy(oldData, 0, newData, 0, oldData.length);
              System.arraycopy(data, 0, newData, oldData.length,
                  data.length);
              store.setRecord(recordId, newData, 0, newData.length);
            } else {
              store.setRecord(recordId, data, 0, data.length);
            }
          }
        }
        result = true;
      } catch (Throwable t) {
        AppPlatform.logError(new StringBuffer("RMSFile save:").append(t.getMessage()).toString());
      }
    return result;
  }
}
