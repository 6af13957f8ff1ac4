/*
 * Writes log entries through log4j, using a logger named after the caller's class; init does
 * nothing, so no setup is needed before logging.
 */
package sources;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class ConsoleSource implements ISources {
    @Override
    public void init(Object config) {
        // Nothing will be implemented
    }

    @Override
    public void info(Class clazz, Object message) {
        Logger logger = Logger.getLogger(clazz);
        logger.info(message);
    }

    @Override
    public void error(Class clazz, Throwable t) {
        Logger logger = Logger.getLogger(clazz);
        // The stack trace is flattened into the message text here, whereas the other error method
        // hands the throwable to log4j itself.
        logger.error(ExceptionUtils.getStackTrace(t));
    }

    @Override
    public void error(Class clazz, String message, Throwable t) {
        Logger logger = Logger.getLogger(clazz);
        logger.error(message, t);
    }
}
