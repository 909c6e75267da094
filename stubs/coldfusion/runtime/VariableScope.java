// Stand-in for the host server: a page's variables.
package coldfusion.runtime;

import java.util.LinkedHashMap;

public class VariableScope extends LinkedHashMap<Object, Object> {
}
