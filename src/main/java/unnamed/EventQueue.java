/*
 * A single static Vector that any code can read or change directly.
 */
package unnamed;

import java.util.Vector;

public final class EventQueue {
    public static Vector items = new Vector();
}
