// Stand-in for the host server: the page being run, with its variables.
package coldfusion.runtime;

public class PageContext {

    private final VariableScope variables = new VariableScope();

    public VariableScope getVariableScope() {
        return variables;
    }
}
