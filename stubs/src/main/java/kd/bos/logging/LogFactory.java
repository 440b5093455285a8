// Stand-in for the host platform's logger factory; hands on to java.util.logging, with "{}" placeholders.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                // Info messages are logged at java.util.logging's FINE level, which its default
                // setup does not print.
                logger.log(Level.FINE, message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.log(Level.FINE, fill(format, args));
            }

            @Override
            public void error(String message) {
                logger.log(Level.SEVERE, message);
            }

            @Override
            public void error(String format, Object... args) {
                logger.log(Level.SEVERE, fill(format, args));
            }
        };
    }

    private static String fill(String format, Object... args) {
        StringBuilder text = new StringBuilder(format);
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at < 0) {
                break;
            }
            text.replace(at, at + 2, String.valueOf(arg));
        }
        return text.toString();
    }
}
