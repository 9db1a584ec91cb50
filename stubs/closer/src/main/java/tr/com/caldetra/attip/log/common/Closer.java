package tr.com.caldetra.attip.log.common;

import javax.naming.Context;

/**
 * Stand-in for the outside ATTIP logging library's Closer, which can't be had here: a quiet,
 * null-safe close of what AttipIdempotence opens (statement, connection, naming context).
 */
public final class Closer {

    private Closer() {
    }

    public static void close(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                // quiet: closing is best effort
            }
        }
    }

    public static void close(Context context) {
        if (context != null) {
            try {
                context.close();
            } catch (Exception e) {
                // quiet: closing is best effort
            }
        }
    }
}
