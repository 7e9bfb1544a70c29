// Stand-in for the host server's logger class: only the members the upgrade tool calls, handed on
// to log4j's Logger for the given class.
package com.xerox.docushare.impl.util;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

public class DSLogger {

    private final Logger logger;

    private DSLogger(Logger logger) {
        this.logger = logger;
    }

    public static DSLogger getInstance(Class<?> cls) {
        return new DSLogger(Logger.getLogger(cls));
    }

    public void addAppender(Appender appender) {
        logger.addAppender(appender);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void error(Object message) {
        logger.error(message);
    }
}
