/*
 * Collects Hadoop helpers: a committer-factory configuration key and a static pass-through that
 * shuts down an executor through HadoopExecutors, logging with the given logger and waiting up to
 * the given timeout.
 */
package io.proton.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.util.concurrent.HadoopExecutors;
import org.slf4j.Logger;

public class HadoopUtil {

    public static final String COMMITTER_FACTORY_CLASS = "mapreduce.outputcommitter.factory.class";

    public static final String COMMITTER_CLASS = "";

    private HadoopUtil() {}

    public static void shutdownHadoopExecutors(
            ExecutorService executorService, Logger logger, long timeout, TimeUnit unit) {
        HadoopExecutors.shutdown(executorService, logger, timeout, unit);
    }
}
