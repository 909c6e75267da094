// Stand-in for the host server: the base of the errors a page sees.
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {

    public ApplicationException() {
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
