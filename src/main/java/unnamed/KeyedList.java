package unnamed;

import java.util.Vector;

public final class KeyedList {
    private Vector v = new Vector();

    public KeyedList() {
    }

    public final void add(int key, Object val) {
        this.v.addElement(new KeyValue(key, val));
    }

    public final Object find(int key) {
        for (int i = 0; i < this.v.size(); i++) {
            KeyValue kv = (KeyValue)this.v.elementAt(i);
            if(kv != null && kv.key == key) {
                return kv.value;
            }
        }

        return null;
    }

    public final synchronized void remove(int key) {
        for (int i = 0; i < this.v.size(); i++) {
            if(((KeyValue)this.v.elementAt(i)).key == key) {
                this.v.removeElementAt(i);
                return;
            }
        }

    }
}
