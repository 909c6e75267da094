// Stand-in for the host server: the host example's caller is its administrator.
package coldfusion.server;

public class SecurityService {

    public void authenticateAdmin() {
    }
}
