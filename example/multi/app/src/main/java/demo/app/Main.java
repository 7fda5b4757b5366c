/*
 * Logs one id per name, "demo:a" then "demo:b", each built by Ids.id from group "demo" and the
 * name.
 */
package demo.app;

import com.google.common.collect.ImmutableList;
import demo.core.Ids;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Main {
    private static final Log LOG = LogFactory.getLog(Main.class);

    public static void main(String[] args) {
        for (String n : ImmutableList.of("a", "b")) LOG.info(Ids.id("demo", n));
    }
}
