// Stand-in for the platform's log factory: loggers on java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(Throwable throwable) {
                logger.log(Level.SEVERE, String.valueOf(throwable), throwable);
            }

            public void error(String message, Throwable throwable) {
                logger.log(Level.SEVERE, message, throwable);
            }
        };
    }
}
