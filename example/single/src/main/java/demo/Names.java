/*
 * Right-pads each name with dots to eight characters in a new list, so "ab" becomes "ab......";
 * longer names are kept unchanged.
 */
package demo;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import java.util.List;

public class Names {
    public static List<String> padded(List<String> names) {
        List<String> out = Lists.newArrayList();
        for (String n : names) out.add(Strings.padEnd(n, 8, '.'));
        return out;
    }
}
