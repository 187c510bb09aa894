// Stand-in for the platform's main-program helpers: the start banner in the log.
package com.daltetra.dip.utils;

import com.daltetra.dip.DKUApp;
import org.apache.log4j.Logger;

public class MainUtils {
    /** Logs which program starts, with version, Java and folders. */
    public static void printHello(String programName) {
        Logger logger = Logger.getLogger("dku");
        DKUApp.DSSVersion v = DKUApp.getDSSVersion();
        logger.info("Starting " + programName + " version " + v.product_version + " (conf " + v.conf_version + ")"
                + ", Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        logger.info("Data dir: " + DKUApp.getBaseFolder() + ", install dir: " + System.getenv("DKUINSTALLDIR"));
    }
}
