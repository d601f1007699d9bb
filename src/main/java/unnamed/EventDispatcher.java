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

    public final void dispatch(byte b, boolean b2, Widget widget) {
        if (b == 0) {
            return;
        }
        if (widget == null) {
            if (!b2) {
                handleAction(2105, widget);
                return;
            }
            if (GameCanvas.getInstance().scene instanceof GameScreen) {
                handleAction(1004, widget);
                return;
            }
        } else {
            if (b == 2 || b == 19) {
                if (widget == null) {
                    return;
                }
                if (b2 && widget.originX <= 0) {
                    this.stage.popItem();
                    return;
                }
                if (!b2 && widget.originY <= 0) {
                    this.stage.popItem();
                    return;
                }
                if (b2) {
                    handleAction(widget.originX, widget);
                    return;
                }
                handleAction(widget.originY, widget);
                return;
            } else if (b == 3) {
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
                if (b2) {
                    handleAction(widget.originX, widget);
                    return;
                }
                handleAction(widget.originY, widget);
                return;
            } else {
                if (widget == null) {
                    return;
                }
                if (b2) {
                    handleAction(widget.originX, widget);
                    return;
                }
                handleAction(widget.originY, widget);
            }
        }
    }

    public void handleAction(int n, Widget widget) {
    }

    // Layout: entry count, one size per entry, then the entry data.
    // The last byte of the file is appended to the result as a trailer.
    public static Vector readPackedEntries(String name) {
        final Vector<byte[]> vector = new Vector<byte[]>();
        DataInputStream dataInputStream = null;
        byte[] trailer = null;
        try {
            byte[] array = new byte[4];
            byte[] array2 = GameUtil.readRecord(name);
            if (array2 == null) {
                try {
                    dataInputStream = new DataInputStream(new String().getClass().getResourceAsStream(name));
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[1024];
                    for (int read; (read = dataInputStream.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                    array2 = out.toByteArray();
                } catch (Exception ex2) {
                    dataInputStream = null;
                    return null;
                }
            }
            trailer = new byte[] { array2[array2.length - 1] };
            System.arraycopy(array2, 0, array, 0, 4);
            final int bytesToInt = GameUtil.bytesToInt(array);
            final byte[] array4 = new byte[4];
            final Vector<Integer> vector2 = new Vector<Integer>();
            for (int i = 0; i < bytesToInt; ++i) {
                System.arraycopy(array2, 4 * (i + 1), array4, 0, 4);
                vector2.addElement(new Integer(GameUtil.bytesToInt(array4)));
            }
            int n = 0;
            byte[] array5;
            for (int j = 0; j < vector2.size(); ++j) {
                array5 = new byte[Integer.parseInt(String.valueOf(vector2.elementAt(j)))];
                System.arraycopy(array2, 4 + 4 * vector2.size() + n, array5, 0, array5.length);
                n += array5.length;
                vector.addElement(array5);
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
        vector.addElement(trailer);
        return vector;
    }

    public static Vector unpackEntries(final byte[] array) {
        final Vector<byte[]> vector = new Vector<byte[]>();
        final byte[] array2 = new byte[4];
        System.arraycopy(array, 0, array2, 0, 4);
        final int bytesToInt = GameUtil.bytesToInt(array2);
        final byte[] array3 = new byte[4];
        final Vector<Integer> vector2 = new Vector<Integer>();
        for (int i = 0; i < bytesToInt; ++i) {
            System.arraycopy(array, 4 * (i + 1), array3, 0, 4);
            vector2.addElement(new Integer(GameUtil.bytesToInt(array3)));
        }
        int n = 0;
        for (int j = 0; j < vector2.size(); ++j) {
            final byte[] array4 = new byte[Integer.parseInt(String.valueOf(vector2.elementAt(j)))];
            System.arraycopy(array, 4 + 4 * vector2.size() + n, array4, 0, array4.length);
            n += array4.length;
            vector.addElement(array4);
        }
        vector.addElement(null);
        return vector;
    }

    public static short[][] loadShortTable(String s, int n) {
        try {
            return parseShortTable(loadCheckedMap(s, n));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] loadCheckedMap(String s, int n) {
        try {
            final byte[] data = ResourceUtil.readResourceBytes(s);
            final byte[] array = data;
            if (data.length % 2 != 0) {
                return null;
            }
            if (s.endsWith(".map")) {
                // the checksum skips bytes 2-3 and the stored checksum at 6-9
                GameUtil.checksum.reset();
                GameUtil.checksum.update(array, 0, 2);
                GameUtil.checksum.update(array, 4, 2);
                GameUtil.checksum.update(array, 10, array.length - 10);
                if (ResourceUtil.readInt(array, 6) != GameUtil.checksum.getValue()) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("\u6548\u9a8c").append(s).append("=").append(GameUtil.checksum.getValue()).append("\t\u6548\u9a8c\u5931\u8d25").toString();
                    return null;
                }
                final StringBuffer sb2 = new StringBuffer();
                sb2.append("\u6548\u9a8c").append(s).append("=").append(GameUtil.checksum.getValue()).append("\t\u6548\u9a8c\u6210\u529f").toString();
            }
            if (ResourceUtil.readShort(array, 0) != n && n != -1) {
                return null;
            }
            return array;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static short[][] parseShortTable(byte[] array) {
        if (array == null) {
            return null;
        }
        int n = 0;
        short[] array2 = null;
        final Vector<short[]> vector = new Vector<short[]>();
        for (int i = 1; i < array.length / 2; ++i) {
            if (array2 == null) {
                array2 = new short[ResourceUtil.readShort(array, i << 1)];
            }
            else {
                array2[n++] = ResourceUtil.readShort(array, i << 1);
                if (n != array2.length) {
                    continue;
                }
                vector.addElement(array2);
                array2 = null;
                n = 0;
            }
        }
        short[][] array3 = null;
        if (vector.size() > 0) {
            array3 = new short[vector.size()][];
            for (int j = 0; j < array3.length; ++j) {
                array3[j] = (short[])vector.elementAt(j);
            }
        }
        return array3;
    }

    public static String[] parseStringTable(final byte[] array) {
        try {
            int i = 0;
            int n = 0;
            i += 2;
            final String[] array2 = new String[ResourceUtil.readShort(array, 2)];
            i += 2;
            while (i < array.length) {
                final int length = ResourceUtil.readShort(array, i);
                i += 2;
                array2[n++] = GameUtil.decodeUtf8(array, i, length);
                i += length;
            }
            return array2;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String[] loadStringTable(final String s) {
        final byte[] data = ResourceUtil.readResourceBytes(s);
        return parseStringTable(data);
    }

    public EventDispatcher() {
        this.stage = null;
    }
}
