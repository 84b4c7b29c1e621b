// Stand-in for the maker's own logging factory, which no registry serves: it hands out slf4j loggers.
package it.sellatec.ellips.capi.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EllipsLoggerFactory {
    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
