/*
 * Joins group and name with a colon, so ("demo", "a") gives "demo:a"; an empty name throws
 * IllegalArgumentException.
 */
package demo.core;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

public class Ids {
    public static String id(String group, String name) {
        Preconditions.checkArgument(!name.isEmpty(), "empty name");
        return Joiner.on(':').join(group, name);
    }
}
