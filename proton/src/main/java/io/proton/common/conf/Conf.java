package io.proton.common.conf;

import java.util.HashMap;
import java.util.Map;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;

/**
 * Typed view over a Hadoop configuration: a key that is not set reads as its default.
 */
public class Conf {
    private final Configuration hadoopConf;

    private Conf(Configuration hadoopConf) {
        this.hadoopConf = hadoopConf;
    }

    /**
     * Copies the configuration, so later changes to it are not seen through this Conf.
     */
    public static Conf copyOf(Configuration conf) {
        return new Conf(new Configuration(conf));
    }

    public <T> T get(ConfKey<T> key) {
        // Surrounding whitespace is trimmed before parsing. An unset key gives the default, which
        // is null when none was set. A bad number throws NumberFormatException.
        String value = hadoopConf.getTrimmed(key.key());
        return value == null ? key.defaultValue() : key.parse(value);
    }

    /**
     * Reads the key when it is set, otherwise the fallback key (or the fallback's default).
     */
    public <T> T getOr(ConfKey<T> key, ConfKey<T> fallback) {
        // Whether the key is set is judged on the raw value; only then is it read through get.
        return hadoopConf.get(key.key()) != null ? get(key) : get(fallback);
    }

    public Configuration hadoopConf() {
        return hadoopConf;
    }

    public Map<String, String> unmodifiableMap() {
        // A snapshot: later changes to the configuration are not reflected in the returned map.
        Map<String, String> props = new HashMap<>();
        for (Map.Entry<String, String> e : hadoopConf) {
            props.put(e.getKey(), e.getValue());
        }
        return Collections.unmodifiableMap(props);
    }
}
