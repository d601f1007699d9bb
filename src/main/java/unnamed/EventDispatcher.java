/*
 * Turns soft-key presses into action ids for the widget on top of a SceneManager's stack, and
 * reads the game's binary resources. SceneManager holds an instance and calls dispatch with the
 * hud's soft-key state, which side was pressed and its top widget; dispatch either calls
 * handleAction, which does nothing in this class, or pops the stack. The static loaders decode
 * packed entry containers, checksummed short-table files and length-prefixed string tables.
 * readPackedEntries, loadCheckedMap, loadShortTable and parseStringTable catch failures and return
 * null, while unpackEntries and parseShortTable let exceptions reach the caller.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class EventDispatcher {

    public SceneManager stage;

    public EventDispatcher(SceneManager sceneManager) {
        this.stage = null;
        this.stage = sceneManager;
    }

    /**
     * softKeyState is the hud's state for the pressed key, leftSoftKey tells which of the two keys
     * it was, and widget is the top of the stack or null when the stack is empty. State 0 is
     * ignored outright.
     */
    public final void dispatch(byte softKeyState, boolean leftSoftKey, Widget widget) {
        if (softKeyState == 0) {
            return;
        }
        // With an empty stack the right key raises action 2105, while the left key raises 1004
        // only while the current scene is a GameScreen and otherwise does nothing.
        if (widget == null) {
            if (!leftSoftKey) {
                handleAction(2105, widget);
                return;
            }
            if (GameCanvas.getInstance().scene instanceof GameScreen) {
                handleAction(1004, widget);
                return;
            }
        } else {
            // In states 2 and 19 a side whose action id is zero or negative acts as a close: the
            // top item is popped instead of calling handleAction.
            if (softKeyState == 2 || softKeyState == 19) {
                if (widget == null) {
                    return;
                }
                if (leftSoftKey && widget.leftAction <= 0) {
                    this.stage.popItem();
                    return;
                }
                if (!leftSoftKey && widget.rightAction <= 0) {
                    this.stage.popItem();
                    return;
                }
                if (leftSoftKey) {
                    handleAction(widget.leftAction, widget);
                    return;
                }
                handleAction(widget.rightAction, widget);
                return;
            } else if (softKeyState == 3) {
                if (widget instanceof ListMenu) {
                    widget.onKey(18, KeyMap.fireKeyCode);
                    return;
                }
                if (widget.type == 7099) {
                    handleAction(((OptionWidget)widget).values[widget.getIndex()], widget);
                    return;
                }
                if (widget.type == 2105) {
                    widget.onKey(-1, KeyMap.digitKeyChars[widget.getIndex() + 1]);
                    return;
                }
                if (leftSoftKey) {
                    handleAction(widget.leftAction, widget);
                    return;
                }
                handleAction(widget.rightAction, widget);
                return;
            } else {
                // Any other non-zero state passes the side's action id straight to handleAction,
                // even when it is zero or negative.
                if (widget == null) {
                    return;
                }
                if (leftSoftKey) {
                    handleAction(widget.leftAction, widget);
                    return;
                }
                handleAction(widget.rightAction, widget);
            }
        }
    }

    /**
     * Empty here, so presses take effect only through an instance whose class overrides it;
     * actionId comes from leftAction, rightAction or option values, or is 2105 or 1004 with a null
     * source.
     */
    public void handleAction(int actionId, Widget source) {
    }

    // Layout: entry count, one size per entry, then the entry data.
    // The last byte of the file is appended to the result as a trailer.
    public static Vector readPackedEntries(String name) {
        final Vector<byte[]> entries = new Vector<byte[]>();
        DataInputStream dataInputStream = null;
        byte[] trailer = null;
        try {
            byte[] countBytes = new byte[4];
            // A stored record named name takes priority; only when readRecord returns null is the
            // class-path resource of the same name read, in 1024-byte chunks until end of stream.
            byte[] data = GameUtil.readRecord(name);
            if (data == null) {
                try {
                    dataInputStream = new DataInputStream(new String().getClass().getResourceAsStream(name));
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[1024];
                    for (int read; (read = dataInputStream.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                    data = out.toByteArray();
                } catch (Exception ex2) {
                    // Any failure while reading the resource, such as a missing one, ends the
                    // method with null.
                    dataInputStream = null;
                    return null;
                }
            }
            // Taken before parsing, so an empty array fails here with an index exception, which
            // the outer catch turns into null.
            trailer = new byte[] { data[data.length - 1] };
            System.arraycopy(data, 0, countBytes, 0, 4);
            final int count = GameUtil.bytesToInt(countBytes);
            final byte[] sizeBytes = new byte[4];
            final Vector<Integer> sizes = new Vector<Integer>();
            // Size i sits in the four bytes after the count, at offset 4*(i+1), decoded by the
            // same bytesToInt as the count.
            for (int i = 0; i < count; ++i) {
                System.arraycopy(data, 4 * (i + 1), sizeBytes, 0, 4);
                sizes.addElement(new Integer(GameUtil.bytesToInt(sizeBytes)));
            }
            int offset = 0;
            byte[] entry;
            for (int j = 0; j < sizes.size(); ++j) {
                entry = new byte[Integer.parseInt(String.valueOf(sizes.elementAt(j)))];
                // Entry data starts right after the size table, at 4 + 4*count, and entries follow
                // back to back. With count 2 and sizes 3 and 5 the header is 12 bytes, entry 0 is
                // bytes 12-14 and entry 1 is bytes 15-19. A size running past the data or a
                // negative size throws and yields null.
                System.arraycopy(data, 4 + 4 * sizes.size() + offset, entry, 0, entry.length);
                offset += entry.length;
                entries.addElement(entry);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                }
            }
        }
        entries.addElement(trailer);
        return entries;
    }

    /**
     * Decodes the same count, size table and entry layout from an array already in memory, but
     * appends null instead of a trailer, so the vector holds count+1 elements.
     */
    public static Vector unpackEntries(final byte[] data) {
        final Vector<byte[]> entries = new Vector<byte[]>();
        final byte[] countBytes = new byte[4];
        System.arraycopy(data, 0, countBytes, 0, 4);
        final int count = GameUtil.bytesToInt(countBytes);
        final byte[] sizeBytes = new byte[4];
        final Vector<Integer> sizes = new Vector<Integer>();
        for (int i = 0; i < count; ++i) {
            System.arraycopy(data, 4 * (i + 1), sizeBytes, 0, 4);
            sizes.addElement(new Integer(GameUtil.bytesToInt(sizeBytes)));
        }
        int offset = 0;
        for (int j = 0; j < sizes.size(); ++j) {
            final byte[] entry = new byte[Integer.parseInt(String.valueOf(sizes.elementAt(j)))];
            System.arraycopy(data, 4 + 4 * sizes.size() + offset, entry, 0, entry.length);
            offset += entry.length;
            entries.addElement(entry);
        }
        entries.addElement(null);
        return entries;
    }

    /**
     * A file rejected by loadCheckedMap reaches parseShortTable as null and comes back as null;
     * parse exceptions are caught and also give null.
     */
    public static short[][] loadShortTable(String path, int expectedHeader) {
        try {
            return parseShortTable(loadCheckedMap(path, expectedHeader));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] loadCheckedMap(String path, int expectedHeader) {
        try {
            final byte[] data = ResourceUtil.readResourceBytes(path);
            // Odd lengths are rejected because parseShortTable reads the data as 2-byte values.
            if (data.length % 2 != 0) {
                return null;
            }
            // Only paths ending in .map are checksummed; other files go straight to the header
            // test. GameUtil.checksum is shared static state, so it is reset before each use.
            if (path.endsWith(".map")) {
                // the checksum skips bytes 2-3 and the stored checksum at 6-9
                GameUtil.checksum.reset();
                GameUtil.checksum.update(data, 0, 2);
                GameUtil.checksum.update(data, 4, 2);
                GameUtil.checksum.update(data, 10, data.length - 10);
                // The stored checksum is the int at offset 6.
                if (ResourceUtil.readInt(data, 6) != GameUtil.checksum.getValue()) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("\u6548\u9a8c").append(path).append("=").append(GameUtil.checksum.getValue()).append("\t\u6548\u9a8c\u5931\u8d25").toString();
                    return null;
                }
                final StringBuffer sb2 = new StringBuffer();
                sb2.append("\u6548\u9a8c").append(path).append("=").append(GameUtil.checksum.getValue()).append("\t\u6548\u9a8c\u6210\u529f").toString();
            }
            // The first short must equal expectedHeader, and passing -1 accepts any header. This
            // runs after the checksum, so a .map file has to pass both.
            if (ResourceUtil.readShort(data, 0) != expectedHeader && expectedHeader != -1) {
                return null;
            }
            return data;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The first short is skipped as a header. After it, each row is a length followed by that many
     * shorts: hdr, 2, 7, 9, 1, 4 gives rows {7, 9} and {4}. A row still incomplete at the end is
     * dropped, and with no complete rows the result is null rather than an empty array.
     */
    public static short[][] parseShortTable(byte[] data) {
        if (data == null) {
            return null;
        }
        int filled = 0;
        short[] row = null;
        final Vector<short[]> rows = new Vector<short[]>();
        for (int i = 1; i < data.length / 2; ++i) {
            if (row == null) {
                row = new short[ResourceUtil.readShort(data, i << 1)];
            }
            else {
                row[filled++] = ResourceUtil.readShort(data, i << 1);
                if (filled != row.length) {
                    continue;
                }
                rows.addElement(row);
                row = null;
                filled = 0;
            }
        }
        short[][] table = null;
        if (rows.size() > 0) {
            table = new short[rows.size()][];
            for (int j = 0; j < table.length; ++j) {
                table[j] = rows.elementAt(j);
            }
        }
        return table;
    }

    /**
     * Bytes 0-1 are skipped, the short at offset 2 sizes the array, and from offset 4 each string
     * is a short byte length followed by that many bytes for decodeUtf8. Fewer strings than the
     * count leave trailing nulls; more strings, null data or a length past the end return null.
     */
    public static String[] parseStringTable(final byte[] data) {
        try {
            int pos = 0;
            int count = 0;
            pos += 2;
            final String[] strings = new String[ResourceUtil.readShort(data, 2)];
            pos += 2;
            while (pos < data.length) {
                final int length = ResourceUtil.readShort(data, pos);
                pos += 2;
                strings[count++] = GameUtil.decodeUtf8(data, pos, length);
                pos += length;
            }
            return strings;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the resource and parses it directly, with no header or checksum test.
     */
    public static String[] loadStringTable(final String path) {
        return parseStringTable(ResourceUtil.readResourceBytes(path));
    }

    /**
     * Leaves stage null, so it has to be set before dispatch reaches a popItem call.
     */
    public EventDispatcher() {
        this.stage = null;
    }
}
