/*
 * Times a block of code in wall-clock milliseconds and is meant for try-with-resources.
 * Construction records the start and runs the optional start hook; close takes the elapsed time
 * and hands it to the optional finish hook. The factory methods either take hooks directly or
 * build a pair that logs start and end messages at info or debug level.
 */
package io.proton.common.util;

import org.slf4j.Logger;

public class TrackDurations implements AutoCloseable {
    private final long started;
    private long finished;
    private final PostHook finishHook;

    private TrackDurations(PreHook startHook, PostHook finishHook) {
        this.started = System.currentTimeMillis();
        this.finished = this.started;
        this.finishHook = finishHook;

        if (startHook != null) {
            startHook.run(started);
        }
    }

    @Override
    public void close() {
        this.finished = System.currentTimeMillis();
        if (finishHook != null) {
            long duration = this.finished - this.started;
            finishHook.run(duration);
        }
    }

    /**
     * Splits milliseconds into minutes, seconds and millis; for example 125042 ms gives 125
     * seconds and 2 minutes, printed as "2 min 05.042 sec".
     */
    public static String durationString(long duration) {
        long seconds = duration / 1000;
        long minutes = seconds / 60;

        return String.format("%d min %02d.%03d sec",
            minutes, seconds % 60, duration % 1000);
    }

    public static TrackDurations of(PreHook preHook, PostHook postHook) {
        return new TrackDurations(preHook, postHook);
    }

    public static TrackDurations of(PostHook postHook) {
        return new TrackDurations(null, postHook);
    }

    public static TrackDurations of(
        Logger log, boolean logAtInfo, String msgTemplate, Object... args) {
        // The message is formatted once here, so the start and end log lines share the same text
        // and the arguments are read at creation time.
        String logMsg = String.format(msgTemplate, args);

        return new TrackDurations(start -> {
            if (logAtInfo) {
                log.info("Starting - {}", logMsg);
            } else {
                log.debug("Starting - {}", logMsg);
            }

        }, duration -> {
            if (logAtInfo) {
                log.info("Ending - {}", logMsg + ": duration " + durationString(duration));
            } else {
                log.debug("Ending - {}", logMsg + ": duration " + durationString(duration));
            }
        });
    }

    /**
     * The hook performed after run action.
     */
    public interface PostHook {
        void run(long duration);
    }

    /**
     * The hook performed before run action.
     */
    public interface PreHook {
        void run(long started);
    }
}
