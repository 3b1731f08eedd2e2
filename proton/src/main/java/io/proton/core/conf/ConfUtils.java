package io.proton.core.conf;

import io.proton.common.conf.Conf;

import org.apache.hadoop.conf.Configuration;

public class ConfUtils {
    /**
     * Static helpers only; no instances.
     */
    private ConfUtils() {
    }

    /**
     * The client's settings, taken from the Hadoop configuration the file system was given.
     */
    public static Conf clientConf(Configuration conf) {
        return Conf.copyOf(conf);
    }
}
