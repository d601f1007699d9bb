package unnamed;

import java.util.Vector;

public final class RuleTables {
    public static Vector items = new Vector();
}
