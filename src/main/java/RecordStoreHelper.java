/*
 * Static helpers for MIDP record stores, classpath resources and HTTP downloads. Each store method
 * opens the named store, performs one operation and closes it again, reporting failure through its
 * return value (false, -1 or a one-byte sentinel array) instead of throwing. The int converters
 * use big-endian order, so intToBytes and bytesToInt round-trip a value kept in a four-byte
 * record.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * Utility helper for RecordStore operations, resource streams and network downloads.
 */
public class RecordStoreHelper {
    /**
     * Opening with the create flag set makes the store if absent; any exception returns false.
     */
    public static boolean createStore(String name){
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.closeRecordStore();
            return true;
        } catch (Exception e){
        }
        return false;
    }

    /**
     * Opening without the create flag throws when the store is absent, so true means it already
     * existed.
     */
    public static boolean storeExists(String name){
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.closeRecordStore();
            return true;
        } catch (Exception e){
        }
        return false;
    }

    /**
     * The store must already exist; the result is the new record id, or -1 if the open or write
     * fails.
     */
    public static int addRecord(String name, byte[] data){
        int recordId = -1;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);

            recordId = store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e){
        }
        return recordId;
    }

    /**
     * index is an RMS record id, and those start at 1, not 0.
     */
    public static boolean setRecord(String name, int index, byte[] dataSet){
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);

            store.setRecord(index, dataSet, 0, dataSet.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e){
        }
        return false;
    }

    /**
     * -1 marks failure, distinct from the 0 an existing empty store returns.
     */
    public static int getRecordCount(String name){
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            int recordCount = store.getNumRecords();
            store.closeRecordStore();

            return recordCount;
        } catch (Exception e){
        }
        return -1;
    }

    public static byte[] readRecord(String name, int index){
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] readData = new byte[store.getRecordSize(index)];
            store.getRecord(index, readData, 0);
            store.closeRecordStore();

            return readData;
        } catch (Exception e){
        }
        // Failure yields a one-element array holding -1 rather than null, so callers can read
        // element 0 without a null check.
        return new byte[]{-1};
    }

    /**
     * Masking with 0xff stops sign extension before shifting, e.g. bytes 1, 2, 3, 4 give
     * 0x01020304 = 16909060.
     */
    public static int bytesToInt(byte b1, byte b2, byte b3, byte b4){
        return ((b1 & 0xff) << 24) + ((b2 & 0xff) << 16) + ((b3 & 0xff) << 8) + (b4 & 0xff);
    }

    /**
     * Big-endian split, the inverse of bytesToInt, e.g. 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToBytes(int value){
        byte[] bytes = new byte[4];

        bytes[0] = (byte)((value >> 24) & 0xff);
        bytes[1] = (byte)((value >> 16) & 0xff);
        bytes[2] = (byte)((value >> 8) & 0xff);
        bytes[3] = (byte)(value & 0xff);

        return bytes;
    }

    /** Helper method to get a data stream from a resource. */
    static public DataInputStream openResourceStream(String path){
        try {
            // Any exception here yields null, so callers must check the stream before reading.
            return new DataInputStream(new Object().getClass().getResourceAsStream(path));
        } catch (Exception e) {}
        return null;
    }

    static public byte[] downloadBytes(String url){
        HttpConnection c = null;
        InputStream is = null;
        try
        {
            // Collecting first frees heap for the response buffer, which holds the whole body at
            // once.
            System.gc();
            c = (HttpConnection) Connector.open(url);

            is = c.openInputStream();
            // The length header sizes the buffer; when the server omits it getLength returns -1,
            // the negative array size throws and the method returns null.
            byte[] data = new byte[(int)c.getLength()];
            new DataInputStream(is).readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        } finally
        {
            // Closes the stream and then the connection on every path, swallowing close errors so
            // they cannot replace the returned value.
            try
            {
                if (is != null)
                    is.close();
                if (c != null)
                    c.close();
            } catch (Exception e){
            }
        }
    }
}
