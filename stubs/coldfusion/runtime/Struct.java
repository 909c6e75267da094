// Stand-in for the host server: a struct.
package coldfusion.runtime;

import java.util.LinkedHashMap;

public class Struct extends LinkedHashMap<Object, Object> {
}
