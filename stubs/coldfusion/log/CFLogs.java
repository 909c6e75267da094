// Stand-in for the host server: its application and server logs.
package coldfusion.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CFLogs {

    /**
     * These log through java.util.logging, not to ColdFusion's application.log and server.log
     * files.
     */
    public static final CFLogs APPLICATION_LOG = new CFLogs("application");
    public static final CFLogs SERVER_LOG = new CFLogs("server");

    private final Logger logger;

    private CFLogs(String name) {
        logger = Logger.getLogger(name);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    public void error(Throwable t) {
        logger.log(Level.SEVERE, t.getMessage(), t);
    }
}
