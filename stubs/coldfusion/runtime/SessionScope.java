// Stand-in for the host server: a browser session's variables.
package coldfusion.runtime;

import java.util.LinkedHashMap;

public class SessionScope extends LinkedHashMap<Object, Object> {
}
