/*
 * Stores single int, long and boolean values and int, short and long arrays, each in its own named
 * record store, and reads them back, plus boolean arrays. Values are encoded with
 * DataOutputStream, big-endian and fixed width, and arrays are prefixed with a 4-byte element
 * count. Every writer opens the store, creating it if needed, writes record 1 and closes it; a
 * failure while encoding, opening or writing deletes the store and is not reported. Readers open
 * the store the same way, decode record 1 and pass any failure on unchanged and unchecked. Each
 * write, and each read that succeeds, ends by requesting a garbage collection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreIO {
   // Every save keeps its value in record 1; on any failure the whole store is deleted.
   public static void saveInt(int value, String name) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         // The record is the 4 bytes of the int, high byte first.
         output.writeInt(value);
         output.flush();
         byte[] data = buffer.toByteArray();
         // Passing true creates the store on the first save.
         RecordStore store = RecordStore.openRecordStore(name, true);

         try {
            // A new store's first record gets ID 1, so both branches keep the value in record 1; a
            // store with records but no record 1 makes setRecord throw, and the store is then
            // deleted.
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e) {
            // Closed before rethrowing because deleteRecordStore in the outer handler fails while
            // the store is still open.
            store.closeRecordStore();
            throw e;
         }

         try {
            output.close();
         } catch (Exception e) {
         }

         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      } catch (Exception e) {
         // Deletion failures are ignored, so a failed save can leave the old store in place.
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception ignored) {
         }
      }

      // Requested after success and failure alike, once the local buffers are no longer
      // referenced.
      Runtime.getRuntime().gc();
   }

   public static void saveLong(long value, String name) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         // The record is the 8 bytes of the long, high byte first.
         output.writeLong(value);
         output.flush();
         byte[] data = buffer.toByteArray();
         RecordStore store = RecordStore.openRecordStore(name, true);

         try {
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e) {
            store.closeRecordStore();
            throw e;
         }

         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      } catch (Exception e) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception ignored) {
         }
      }

      Runtime.getRuntime().gc();
   }

   public static void saveIntArray(int[] values, String name, int count) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         // A negative count stands for the whole array; a count larger than the array throws
         // inside the try, so the store is deleted rather than written.
         if (count < 0) {
            count = values.length;
         }

         // Layout is a 4-byte count, then 4 bytes per value; three values give 4 + 12 = 16 bytes.
         output.writeInt(count);

         for(int index = 0; index < count; ++index) {
            output.writeInt(values[index]);
         }

         output.flush();
         byte[] data = buffer.toByteArray();
         RecordStore store = RecordStore.openRecordStore(name, true);

         try {
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e) {
            store.closeRecordStore();
            throw e;
         }

         try {
            output.close();
         } catch (Exception e) {
         }

         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      } catch (Exception e) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception ignored) {
         }
      }

      Runtime.getRuntime().gc();
   }

   public static void saveShortArray(short[] values, String name, int count) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         // Writes every element: a 4-byte length, then 2 bytes per value, so five shorts take 4 +
         // 10 = 14 bytes.
         int length = values.length;
         output.writeInt(length);

         for(int index = 0; index < length; ++index) {
            output.writeShort(values[index]);
         }

         output.flush();
         byte[] data = buffer.toByteArray();
         RecordStore store = RecordStore.openRecordStore(name, true);

         try {
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e) {
            store.closeRecordStore();
            throw e;
         }

         try {
            output.close();
         } catch (Exception e) {
         }

         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      } catch (Exception e) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception ignored) {
         }
      }

      Runtime.getRuntime().gc();
   }

   public static void saveLongArray(long[] values, String name, int count) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         // Writes every element: a 4-byte length, then 8 bytes per value, so two longs take 4 + 16
         // = 20 bytes.
         int length = values.length;
         output.writeInt(length);

         for(int index = 0; index < length; ++index) {
            output.writeLong(values[index]);
         }

         output.flush();
         byte[] data = buffer.toByteArray();
         RecordStore store = RecordStore.openRecordStore(name, true);

         try {
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e) {
            store.closeRecordStore();
            throw e;
         }

         try {
            output.close();
         } catch (Exception e) {
         }

         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      } catch (Exception e) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception ignored) {
         }
      }

      Runtime.getRuntime().gc();
   }

   public static void saveBoolean(boolean value, String name) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         // DataOutputStream writes one byte, 1 for true and 0 for false.
         output.writeBoolean(value);
         output.flush();
         byte[] data = buffer.toByteArray();
         RecordStore store = null;

         // This extra layer closes the store, if it was opened, on any failure inside it, then
         // rethrows so the outer handler deletes the store.
         try {
            store = RecordStore.openRecordStore(name, true);

            try {
               if (store.getNumRecords() == 0) {
                  store.addRecord(data, 0, data.length);
               } else {
                  store.setRecord(1, data, 0, data.length);
               }
            } catch (Exception e) {
               store.closeRecordStore();
               throw e;
            }

            try {
               output.close();
            } catch (Exception e) {
            }

            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         } catch (Exception e) {
            if (store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception ignored) {
               }
            }

            throw e;
         }
      } catch (Exception e) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception ignored) {
         }
      }

      Runtime.getRuntime().gc();
   }

   public static int loadInt(String name) {
      try {
         RecordStore store = null;

         try {
            // Opening with create set to true means a store never saved is created empty;
            // getRecord(1) then throws, and that exception reaches the caller.
            store = RecordStore.openRecordStore(name, true);
            byte[] record;

            try {
               // getRecord returns a copy of record 1's bytes; an empty store or a missing record
               // 1 throws InvalidRecordIDException here.
               record = store.getRecord(1);
            } catch (Exception e) {
               store.closeRecordStore();
               throw e;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            // A record shorter than 4 bytes makes readInt throw EOFException, which closes the
            // store below and is rethrown.
            int value = input.readInt();

            // Failures while closing are ignored, since the value has already been decoded.
            try {
               input.close();
               store.closeRecordStore();
            } catch (Exception e) {
            }

            store = null;
            Runtime.getRuntime().gc();
            return value;
         } catch (Exception e) {
            if (store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception ignored) {
               }
            }

            throw e;
         }
      } catch (Throwable thrown) {
         // Every failure, checked or not, leaves through here unchanged, so callers can receive a
         // RecordStoreException without a throws clause.
         throw rethrow(thrown);
      }
   }

   public static long loadLong(String name) {
      try {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(name, true);
            byte[] record;

            try {
               record = store.getRecord(1);
            } catch (Exception e) {
               store.closeRecordStore();
               throw e;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            // Needs at least 8 bytes in the record; fewer make readLong throw, and the exception
            // is rethrown after the store is closed.
            long value = input.readLong();

            try {
               input.close();
               store.closeRecordStore();
            } catch (Exception e) {
            }

            store = null;
            Runtime.getRuntime().gc();
            return value;
         } catch (Exception e) {
            if (store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception ignored) {
               }
            }

            throw e;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Fills the caller's array from the record saveIntArray writes; nothing is returned, so results
    * reach the caller only through the array passed in.
    */
   public static void loadIntArray(int[] values, String name) {
      try {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(name, true);
            byte[] record;

            try {
               record = store.getRecord(1);
            } catch (Exception e) {
               store.closeRecordStore();
               throw e;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            // The stored count decides how many values are read: a caller array shorter than it
            // throws ArrayIndexOutOfBoundsException, and elements past it keep their values, so a
            // count of 3 into a 5-element array replaces elements 0 to 2 and leaves 3 and 4.
            int length = input.readInt();
            if (values == null) {
               values = new int[length];
            }

            for(int index = 0; index < length; ++index) {
               values[index] = input.readInt();
            }

            try {
               input.close();
               store.closeRecordStore();
            } catch (Exception e) {
            }

            store = null;
            Runtime.getRuntime().gc();
            return;
         } catch (Exception e) {
            if (store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception ignored) {
               }
            }

            throw e;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static void loadShortArray(short[] values, String name) {
      try {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(name, true);
            byte[] record;

            try {
               record = store.getRecord(1);
            } catch (Exception e) {
               store.closeRecordStore();
               throw e;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            // Reads the count saveShortArray wrote, then 2 bytes per element into the caller's
            // array, which must be at least that long.
            int length = input.readInt();

            for(int index = 0; index < length; ++index) {
               values[index] = input.readShort();
            }

            try {
               input.close();
               store.closeRecordStore();
            } catch (Exception e) {
            }

            store = null;
            Runtime.getRuntime().gc();
            return;
         } catch (Exception e) {
            if (store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception ignored) {
               }
            }

            throw e;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static void loadLongArray(long[] values, String name) {
      try {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(name, true);
            byte[] record;

            try {
               record = store.getRecord(1);
            } catch (Exception e) {
               store.closeRecordStore();
               throw e;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            // Same layout as saveLongArray: a 4-byte count, then 8-byte values read into the
            // caller's array in order.
            int length = input.readInt();

            for(int index = 0; index < length; ++index) {
               values[index] = input.readLong();
            }

            try {
               input.close();
               store.closeRecordStore();
            } catch (Exception e) {
            }

            store = null;
            Runtime.getRuntime().gc();
            return;
         } catch (Exception e) {
            if (store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception ignored) {
               }
            }

            throw e;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static void loadBooleanArray(boolean[] values, String name) {
      try {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(name, true);
            byte[] record;

            try {
               record = store.getRecord(1);
            } catch (Exception e) {
               store.closeRecordStore();
               throw e;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            // Expects a 4-byte count followed by one byte per element; readBoolean turns any
            // nonzero byte into true.
            int length = input.readInt();

            for(int index = 0; index < length; ++index) {
               values[index] = input.readBoolean();
            }

            try {
               input.close();
            } catch (Exception e) {
            }

            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }

            store = null;
            Runtime.getRuntime().gc();
            return;
         } catch (Exception e) {
            if (store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception ignored) {
               }
            }

            throw e;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static boolean loadBoolean(String name) {
      try {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(name, true);
            byte[] record;

            try {
               record = store.getRecord(1);
            } catch (Exception e) {
               store.closeRecordStore();
               throw e;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            // Reads the single byte saveBoolean writes; any nonzero byte reads as true.
            boolean value = input.readBoolean();

            try {
               input.close();
               store.closeRecordStore();
            } catch (Exception e) {
            }

            store = null;
            Runtime.getRuntime().gc();
            return value;
         } catch (Exception e) {
            if (store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception ignored) {
               }
            }

            throw e;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // passes a checked exception on without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets the original exception leave as is; the declared return type only
      // lets callers write throw rethrow(...).
      throw (T)thrown;
   }
}
