// Stand-in for the host server: a service failed to load or store.
package coldfusion.server;

public class ServiceException extends Exception {

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
