/*
 * Opens or creates a named MIDP record store and, when it has no records, seeds it with three
 * "new" text records and two zero integers. Integers are kept as four big-endian bytes: toBytes
 * writes them and readInt rebuilds them. Other methods read records by id, append strings or byte
 * arrays, close the store, or delete and recreate it under the saved name.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {
 public RecordStore store;
 private String name;
 
 public SaveStore(String in) {
  try {
   store = RecordStore.openRecordStore(in, true);
   name = in;
   if(store.getNumRecords() == 0) {
    // On a freshly created store these five records get ids 1 to 5.
    String def = "new";
    store.addRecord(def.getBytes(), 0, def.getBytes().length);
    store.addRecord(def.getBytes(), 0, def.getBytes().length);
    store.addRecord(def.getBytes(), 0, def.getBytes().length);
    store.addRecord(toBytes(0), 0, 4);
    store.addRecord(toBytes(0), 0, 4);
    }
   }
  catch(Exception e) {
   // Exceptions are only printed, so a failed open leaves store null.
   System.out.println(e);
   }
 }
 
 public static final int readInt(byte[] array, int pos)
 {
  // Each byte is made unsigned first, so bytes 00 00 01 FF give 256 + 255 = 511.
  return (unsigned(array[pos])<<24) +
         (unsigned(array[pos+1])<<16) +
         (unsigned(array[pos+2])<<8) +
         unsigned(array[pos+3]);
 }
 public static final byte[] toBytes(int value)
 {
  int cp = value;
  byte[] b = new byte[4];
  // Fills from the low byte up, so 511 becomes {0, 0, 1, -1}.
  b[3] = (byte)(cp & 0x000000FF);
  cp = cp >> 8;
  b[2] = (byte)(cp & 0x000000FF);
  cp = cp >> 8;
  b[1] = (byte)(cp & 0x000000FF);
  cp = cp >> 8;
  b[0] = (byte)(cp & 0x000000FF);
  return b;
 }
 
 public static final void writeInt(int value, byte[] array, int pos)
 {
  System.arraycopy(toBytes(value), 0, array, pos, 4);
 }
 
 public static final int unsigned(byte x)
 {
  int out = x;
  // Adding 0x100 maps -1 to 255 and -128 to 128.
  if(x < 0) out += 0x100;
  return out;
 }
 
 public final byte[] getRecord(int index)
  throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException
 {
  return store.getRecord(index);
 }
 
 public final String getRecordString(int index)
  throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException
 {
  byte[] tmp;
  
  if((tmp=getRecord(index)) != null)
   return new String(tmp);
  return null;
 }
 
 public final void close() {
  try { store.closeRecordStore(); }
  catch(Exception e) { }
  store = null;
 }
 
 /**
  * Returns false if closing, deleting or reopening fails; a successful clear leaves the store
  * empty, without the constructor's seed records.
  */
 public final boolean clear() {
  try {
   store.closeRecordStore();
   RecordStore.deleteRecordStore(name);
   store = RecordStore.openRecordStore(name, true);
   }
  catch(RecordStoreException e) {
   e.printStackTrace();
   return false;
   }
  
  return true;
 }
 
 public final void addString(String in)
  throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
 {
  byte[] tmp;
  // A null string is skipped rather than stored.
  if(in == null) return;
  tmp = in.getBytes();
  store.addRecord(tmp, 0, tmp.length);
 }
 
 public final void addBytes(byte[] in)
  throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
 {
  if(in == null) return;
  store.addRecord(in, 0, in.length);
 }
}
