// Stand-in for the host server: messages from the caller's package bundle (RB.properties).
package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class RB {

    public static String getString(Object caller, String key, Object... args) {
        Class<?> c = caller instanceof Class ? (Class<?>) caller : caller.getClass();
        ResourceBundle bundle = ResourceBundle.getBundle(c.getPackageName() + ".RB");
        return MessageFormat.format(bundle.getString(key), args);
    }
}
