// Stand-in for the host server: the runtime's session storage, set by system properties.
package coldfusion.server;

import coldfusion.runtime.ApplicationException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RuntimeService {

    public String getSessionStorage() {
        return System.getProperty("sessionStorage", "memory");
    }

    public String getSessionStorageHost() {
        return System.getProperty("sessionStorageHost", "localhost");
    }

    public int getSessionStoragePort() {
        return Integer.getInteger("sessionStoragePort", 6379);
    }

    public boolean getSessionStorageSSLEnabled() {
        return false;
    }

    public boolean getRedisSessionStorageCluster() {
        return false;
    }

    /**
     * Passes on any TCP connect within 2000 ms, ignoring password, ssl and nodes; the server's
     * check speaks Redis.
     */
    public void verifySessionStorageConnection(String host, int port, String password, boolean cluster, boolean ssl, String[] nodes) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
        } catch (IOException e) {
            throw new ApplicationException(e);
        }
    }
}
