/*
 * Keeps int-keyed values as KeyValue pairs in a Vector in insertion order; duplicate keys may be
 * added, and each lookup or removal scans the entries linearly.
 */
package unnamed;

import java.util.Vector;

public final class KeyedList {
    private Vector entries = new Vector();

    public KeyedList() {
    }

    public final void add(int key, Object val) {
        this.entries.addElement(new KeyValue(key, val));
    }

    /**
     * Returns the first matching entry's value, or null when no key matches.
     */
    public final Object find(int key) {
        for (int i = 0; i < this.entries.size(); i++) {
            KeyValue kv = (KeyValue)this.entries.elementAt(i);
            if(kv != null && kv.key == key) {
                return kv.value;
            }
        }

        return null;
    }

    public final synchronized void remove(int key) {
        for (int i = 0; i < this.entries.size(); i++) {
            // Only the first entry with this key is removed.
            if(((KeyValue)this.entries.elementAt(i)).key == key) {
                this.entries.removeElementAt(i);
                return;
            }
        }

    }
}
