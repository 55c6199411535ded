package ch.dalravio.lightcockpit.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Activates the loggers: starts the Log4j 2 context with the configuration in log4j2.xml.
 */
public class LoggerController {

    public LoggerController() {
        // The cast needs Log4j core as the logging implementation, or it throws
        // ClassCastException.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        LogManager.getLogger(LoggerController.class).info("Loggers active, configuration: " + context.getConfiguration().getName());
    }
}
