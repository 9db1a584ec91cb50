package tr.com.belmebex.attip.callout;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in for the bus's Java callout. Calls the public static method of AttipIdempotence (from
 * whichever part's jar is on the classpath) that has the given name and number of arguments, and
 * prints what it returns. An XmlObject argument is the path of an XML file, an int is parsed, a
 * String is passed as given.
 *
 * Usage: Callout METHOD [ARGUMENT...]
 */
public final class Callout {

    private Callout() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: Callout METHOD [ARGUMENT...]");
            System.exit(2);
        }
        String[] values = Arrays.copyOfRange(args, 1, args.length);
        Class<?> target = Class.forName("tr.com.belmebex.attip.checkDuplicate.AttipIdempotence");
        for (Method method : target.getMethods()) {
            if (method.getName().equals(args[0]) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == values.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] arguments = new Object[values.length];
                for (int i = 0; i < values.length; i++) {
                    if (types[i] == XmlObject.class) {
                        arguments[i] = XmlObject.Factory.parse(new File(values[i]));
                    } else if (types[i] == int.class) {
                        arguments[i] = Integer.parseInt(values[i]);
                    } else {
                        arguments[i] = values[i];
                    }
                }
                System.out.println(method.invoke(null, arguments));
                return;
            }
        }
        System.err.println("AttipIdempotence has no public static " + args[0] + " with " + values.length + " arguments");
        System.exit(2);
    }
}
