/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtilities {
    private static final LogUtilities INSTANCE = new LogUtilities();

    public static LogUtilities getInstance() {
        return INSTANCE;
    }

    public Logger getApplicationLogger(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }
}
