/*
 * Small shared helpers. runQuietly runs an action that may throw a checked exception and logs any
 * Exception as a warning instead; an Error still propagates.
 */
package io.proton.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

    private CommonUtils() {
    }

    @FunctionalInterface
    public interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action and logs, instead of throwing, any failure.
     */
    public static void runQuietly(Action action) {
        try {
            action.run();
        } catch (Exception e) {
            LOG.warn("Ignored failure", e);
        }
    }
}
