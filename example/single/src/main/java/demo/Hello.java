/*
 * Joins "Hello" and the name with ", ", so "demo" gives "Hello, demo"; a null name throws
 * NullPointerException first.
 */
package demo;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public class Hello {
    public static String greet(String name) {
        Preconditions.checkNotNull(name, "name");
        return Joiner.on(", ").join(ImmutableList.of("Hello", name));
    }
}
