/*
 * Reads a binary table file into short arrays held by a LevelData. loadFromResource opens a
 * classpath resource and hands it to readAnimation. readAnimation consumes a fixed sequence of
 * counted tables, keeps six arrays from them and sets fileId from the digits of the file name. A
 * read failure is swallowed, so the result keeps whatever arrays were allocated before the failure
 * and leaves later ones null. The stream is closed before the fields are assigned.
 */
package unnamed;

import java.io.DataInputStream;

public class LevelData {
      public short fileId;
      public short modelId;
      /**
       * Pairs of shorts, so its length is twice the header count read from the file.
       */
      public short[] headerData;
      /**
       * Holds the [first, last] item-index pairs built while reading the item groups, not the
       * section table.
       */
      public short[] sectionRanges;
      /**
       * Four shorts per section record; the second short of each record came from a single signed
       * byte.
       */
      public short[] sectionData;
      public short[] itemData;
      public short[] rectData;
      public short[] rangeData;
      boolean cached;

      public LevelData() {
      }

      /**
       * Scans backwards and returns the last match, or -1 when the character is absent or the text
       * is empty; for "/a/12.bin", '/' gives 2 and '.' gives 5.
       */
      private static int lastIndexOf(String text, char target) {
            for(int i = text.length() - 1; i > -1; --i) {
                  if (text.charAt(i) == target) {
                        return i;
                  }
            }

            return -1;
      }

      public static LevelData loadFromResource(String path, boolean firstFlag, boolean secondFlag) {
            String resourceOwner = new String();
            // Class.getResourceAsStream resolves a path without a leading '/' relative to the
            // java.lang package, so callers need absolute paths. A missing resource gives null;
            // every read then fails into readAnimation's catch, leaving all tables null.
            DataInputStream stream = new DataInputStream(resourceOwner.getClass().getResourceAsStream(path));
            return readAnimation(path, stream, true);
      }

      /**
       * Tables are read strictly in file order: header pairs, sections, grouped items, grouped
       * rects, four record tables that are not kept, then range pairs. Each table starts with its
       * own count, so skipping or reordering a read shifts every later table.
       */
      public static LevelData readAnimation(String path, DataInputStream stream, boolean cached) {
            short[] header = null;
            short[] sections = null;
            short[] items = null;
            short[] rects = null;
            short[] ranges = null;
            short[] groupRanges = null;
            LevelData animation = new LevelData(cached);

            try {
                  // A leading short and a UTF string are consumed and discarded before the first
                  // table.
                  stream.readShort();
                  stream.readUTF();
                  // The count is a signed byte, so at most 127 header pairs; a negative count
                  // throws NegativeArraySizeException, which the catch swallows.
                  byte headerCount = stream.readByte();
                  header = new short[headerCount << 1];

                  for(int i = 0; i < headerCount; ++i) {
                        header[i * 2] = stream.readShort();
                        header[i * 2 + 1] = stream.readShort();
                  }

                  short sectionCount = stream.readShort();
                  sections = new short[sectionCount << 2];

                  for(int i = 0; i < sectionCount; ++i) {
                        sections[i * 4] = stream.readShort();
                        sections[i * 4 + 1] = (short)stream.readByte();
                        sections[i * 4 + 2] = stream.readShort();
                        sections[i * 4 + 3] = stream.readShort();
                  }

                  // itemLength is the total number of shorts, not entries, and must be at least
                  // four times the sum of all group entry counts. A shorter array makes a later
                  // write throw, and the catch swallows it with the arrays only partly filled.
                  short itemLength = stream.readShort();
                  items = new short[itemLength];
                  short groupCount = stream.readShort();
                  short itemPos = 0;
                  groupRanges = new short[groupCount << 1];

                  for(int i = 0; i < groupCount; ++i) {
                        // Each group records its start in items; for a first group of 2 entries,
                        // the start is 0, itemPos ends at 8, and the last index is 7. An empty
                        // group gets a last index one below its start.
                        groupRanges[i * 2] = itemPos;
                        short entryCount = stream.readShort();

                        for(int j = 0; j < entryCount; ++j) {
                              items[itemPos++] = stream.readShort();
                              items[itemPos++] = stream.readShort();
                              items[itemPos++] = stream.readShort();
                              items[itemPos++] = (short)stream.readByte();
                        }

                        // last index of this group's entries
                        groupRanges[i * 2 + 1] = (short)(itemPos - 1);
                  }

                  // rects holds four shorts per entry across all groups, so rectCount must cover
                  // the sum of every group's entry count.
                  short rectCount = stream.readShort();
                  byte rectGroupCount = stream.readByte();
                  rects = new short[rectCount << 2];
                  short rectPos = 0;
                  byte[] rectGroupStarts = new byte[rectGroupCount];
                  short rectTotal = 0;

                  for(int i = 0; i < rectGroupCount; ++i) {
                        rectGroupStarts[i] = (byte)rectTotal;
                        short entryCount = stream.readShort();

                        for(int j = 0; j < entryCount; ++j) {
                              rects[rectPos++] = stream.readShort();
                              rects[rectPos++] = stream.readShort();
                              rects[rectPos++] = stream.readShort();
                              rects[rectPos++] = stream.readShort();
                        }

                        rectTotal += entryCount;
                  }

                  // the following tables are read past but not kept
                  short wideCount = stream.readShort();
                  // Each record takes six slots: four plain shorts, then the int is handed to
                  // ResourceUtil.splitInt at offset i*6+4.
                  short[] skippedWideRecords = new short[wideCount * 6];

                  for(int i = 0; i < wideCount; ++i) {
                        skippedWideRecords[i * 6] = stream.readShort();
                        skippedWideRecords[i * 6 + 1] = stream.readShort();
                        skippedWideRecords[i * 6 + 2] = stream.readShort();
                        skippedWideRecords[i * 6 + 3] = stream.readShort();
                        ResourceUtil.splitInt(stream.readInt(), skippedWideRecords, i * 6 + 4);
                  }

                  short shortCount = stream.readShort();
                  short[] skippedShortRecords = new short[shortCount << 2];

                  for(int i = 0; i < shortCount; ++i) {
                        skippedShortRecords[i * 4] = stream.readShort();
                        skippedShortRecords[i * 4 + 1] = stream.readShort();
                        ResourceUtil.splitInt(stream.readInt(), skippedShortRecords, i * 4 + 2);
                  }

                  short nextShortCount = stream.readShort();
                  short[] skippedShortRecordsNext = new short[nextShortCount << 2];

                  for(int i = 0; i < nextShortCount; ++i) {
                        skippedShortRecordsNext[i * 4] = stream.readShort();
                        skippedShortRecordsNext[i * 4 + 1] = stream.readShort();
                        ResourceUtil.splitInt(stream.readInt(), skippedShortRecordsNext, i * 4 + 2);
                  }

                  short nextWideCount = stream.readShort();
                  short[] skippedWideRecordsNext = new short[nextWideCount * 6];

                  for(int i = 0; i < nextWideCount; ++i) {
                        skippedWideRecordsNext[i * 6] = stream.readShort();
                        skippedWideRecordsNext[i * 6 + 1] = stream.readShort();
                        skippedWideRecordsNext[i * 6 + 2] = stream.readShort();
                        skippedWideRecordsNext[i * 6 + 3] = stream.readShort();
                        ResourceUtil.splitInt(stream.readInt(), skippedWideRecordsNext, i * 6 + 4);
                  }

                  short rangeCount = stream.readShort();
                  // Range pairs, two shorts each, form the last table read.
                  ranges = new short[rangeCount << 1];

                  for(int i = 0; i < rangeCount; ++i) {
                        ranges[i * 2] = stream.readShort();
                        ranges[i * 2 + 1] = stream.readShort();
                  }
            } catch (Exception e) {
            } finally {
                  // Closing errors are swallowed too; the stream is closed whether parsing
                  // succeeded or failed.
                  try {
                        if (stream != null) {
                              stream.close();
                        }
                  } catch (Exception e) {
                  }

            }

            // These assignments run even after a failed read, so callers must expect null or
            // partly filled arrays.
            animation.headerData = header;
            animation.sectionRanges = groupRanges;
            animation.sectionData = sections;
            animation.itemData = items;
            animation.rectData = rects;
            animation.rangeData = ranges;
            String name = path;
            int dot = lastIndexOf(path, '.');
            // fileId comes from the text between the last '/' and the last '.': "/a/12.bin" gives
            // 12. A non-numeric name throws NumberFormatException, and a name with no '.' makes
            // substring throw; neither is caught here.
            animation.fileId = (short)Integer.parseInt(name.substring(lastIndexOf(name, '/') + 1, dot));
            return animation;
      }

      /**
       * Only this constructor sets cached; modelId starts at 0 and nothing here changes it.
       */
      private LevelData(boolean cached) {
            this.fileId = 0;
            this.modelId = 0;
            this.cached = cached;
      }
}
