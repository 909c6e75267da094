// Stand-in for the host server: conversions of page values.
package coldfusion.runtime;

public class Cast {

    public static boolean _boolean(Object value) {
        if (value instanceof CFBoolean) {
            return ((CFBoolean) value).booleanValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")) {
            return true;
        }
        if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no")) {
            return false;
        }
        return Double.parseDouble(text) != 0;
    }

    public static double _double(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Double.parseDouble(String.valueOf(value).trim());
    }
}
