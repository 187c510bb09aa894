// Stand-in for the platform's slow code reporter: logs what a thread was doing when it was found slow.
package com.daltetra.dip.utils;

public class SlowCodeReporter {
    /** What is known about the slow code */
    public interface SlowCodeContext {
        String describe();
    }

    private boolean eventLogging;

    /** Also sends each report to the "dku.perf.slow-code.events" logger, one JSON line per report */
    public SlowCodeReporter withEventLogging() {
        this.eventLogging = true;
        return this;
    }

    public void report(SlowCodeContext context) {
        logger.warn("Slow code detected: " + context.describe());
        if (eventLogging) {
            eventsLogger.info(JSON.json(context));
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.perf.slow-code");
    private static final DKULogger eventsLogger = DKULogger.getLogger("dku.perf.slow-code.events");
}
