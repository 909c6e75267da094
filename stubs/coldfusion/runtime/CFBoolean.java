// Stand-in for the host server: a boolean value of a page.
package coldfusion.runtime;

public final class CFBoolean {

    public static final CFBoolean TRUE = new CFBoolean(true);
    public static final CFBoolean FALSE = new CFBoolean(false);

    private final boolean value;

    private CFBoolean(boolean value) {
        this.value = value;
    }

    public static CFBoolean of(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
