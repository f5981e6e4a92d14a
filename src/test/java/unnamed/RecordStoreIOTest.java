/*
 * Checks RecordStoreIO's save and load helpers against a real RecordStore, after startPhone has
 * run once for the class. The record helper opens a store without creating it, asserts that it
 * holds exactly one record and returns that record's bytes, so each test can check how many bytes
 * a save wrote. The tests cover how a second save under the same name behaves, how an array count
 * limits what is written and read, and what happens when a save fails or a name was never saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RecordStoreIO beside the game running in this JVM, on store names the game does not use.
 */
public class RecordStoreIOTest {
   @BeforeClass
   public static void startPhone() throws Exception {
      // Runs once before any test in the class, since every test calls RecordStore through
      // RecordStoreIO or through record.
      PhoneHost.inProcess();
   }

   private static byte[] record(String name) throws Exception {
      // Passing false means a missing store throws instead of being created empty, so a name that
      // was never saved fails here.
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
         // A second save under one name must replace the value rather than append a record, so
         // record 1 is always the latest value.
         assertEquals("one value, one record", 1, store.getNumRecords());
         return store.getRecord(1);
      } finally {
         // Closing in finally releases the store even when the count assertion fails.
         store.closeRecordStore();
      }
   }

   @Test
   public void eachSaveKeepsOneRecordThatItsLoadReadsBack() throws Exception {
      RecordStoreIO.saveInt(7, "test-int");
      // The second save overwrites the first, so the load reads -8 and not 7.
      RecordStoreIO.saveInt(-8, "test-int");
      assertEquals(-8, RecordStoreIO.loadInt("test-int"));
      RecordStoreIO.saveLong(1L << 40, "test-long");
      assertEquals(1L << 40, RecordStoreIO.loadLong("test-long"));
      // A long takes exactly 8 bytes, with no length or type prefix.
      assertEquals(8, record("test-long").length);
      RecordStoreIO.saveBoolean(true, "test-bool");
      assertTrue(RecordStoreIO.loadBoolean("test-bool"));
      short[] shorts = {1, -2, 3, 4, 5};
      RecordStoreIO.saveShortArray(shorts, "test-shorts", 2);
      // Although the count is 2, the record holds a 4-byte length plus 5 × 2 bytes, so the load
      // below fills all five shorts.
      assertEquals("the short array is written whole: its length, 2 bytes each", 14, record("test-shorts").length);
      short[] shortsRead = new short[5];
      RecordStoreIO.loadShortArray(shortsRead, "test-shorts");
      assertArrayEquals(shorts, shortsRead);
      long[] longs = {3L, -4L, 1L << 50};
      RecordStoreIO.saveLongArray(longs, "test-longs", -1);
      long[] longsRead = new long[3];
      RecordStoreIO.loadLongArray(longsRead, "test-longs");
      assertArrayEquals(longs, longsRead);
   }

   @Test
   public void anIntArrayCountLimitsWhatIsSavedAndLoaded() throws Exception {
      RecordStoreIO.saveIntArray(new int[] {1, 2, 3, 4, 5}, "test-ints", 3);
      // A count of 3 writes the length and only three ints: 4 + 3 × 4 = 16 bytes.
      assertEquals(4 + 3 * 4, record("test-ints").length);
      int[] read = {9, 9, 9, 9, 9};
      RecordStoreIO.loadIntArray(read, "test-ints");
      // The load fills only the three saved slots, and the 9s past them stay untouched.
      assertArrayEquals(new int[] {1, 2, 3, 9, 9}, read);
      // A count of -1 saves the whole two-element array.
      RecordStoreIO.saveIntArray(new int[] {6, 7}, "test-ints", -1);
      RecordStoreIO.loadIntArray(read, "test-ints");
      // Only slots 0 and 1 are overwritten, so the 3 left by the earlier load survives.
      assertArrayEquals(new int[] {6, 7, 3, 9, 9}, read);
   }

   @Test
   public void aFailedSaveDeletesTheStoreAndLoadingAMissingValueThrows() throws Exception {
      RecordStoreIO.saveIntArray(new int[] {1, 2}, "test-failed", -1);
      // a count past the array's end
      RecordStoreIO.saveIntArray(new int[] {1, 2}, "test-failed", 5);
      try {
         // The failed save removed the store that the first save made, so the load has nothing to
         // read and must throw.
         RecordStoreIO.loadIntArray(new int[2], "test-failed");
         fail("the store was deleted");
      } catch (Exception expected) {
      }
      try {
         RecordStoreIO.loadLong("test-never-saved");
         fail("nothing was saved");
      } catch (Exception expected) {
      }
   }
}
