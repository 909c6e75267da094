// Stand-in for the host server: where the server's root folder is.
package coldfusion.server;

import java.io.File;

public class CFService {

    public static String _rootdir;

    public static File getFile(String name) {
        return new File(_rootdir + File.separator + "lib", name);
    }
}
