package io.proton.core.conf;

import io.proton.common.conf.Conf;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * A namespace's settings: the client's, overridden by those set under
 * {@code proton.ns.<scheme>.<authority>.}, e.g. {@code proton.ns.hdfs.localhost:8020.block-size}.
 */
public class NsConf {
    private static final String NS_PREFIX = "proton.ns.";
    private static final List<String> PROTON_FS_IMPLS =
            Arrays.asList("io.proton.fs.ProtonFileSystem", "io.proton.fs.CoreFileSystem");

    private NsConf() {
    }

    public static Conf getNsConf(Conf clientConf, String scheme, String authority) {
        // Built from a copy of the client's settings, so the namespace settings go on top and the
        // client's Configuration itself is not changed.
        Configuration conf = new Configuration(clientConf.hadoopConf());
        // getPropsWithPrefix strips the prefix, so proton.ns.hdfs.localhost:8020.block-size sets
        // block-size.
        Map<String, String> nsProps = clientConf.hadoopConf().getPropsWithPrefix(NS_PREFIX + scheme + "." + authority + ".");
        nsProps.forEach(conf::set);
        // The namespace's own file system serves the scheme, never the Proton file systems that
        // may be registered for it.
        String implKey = String.format("fs.%s.impl", scheme);
        if (PROTON_FS_IMPLS.contains(conf.get(implKey))) {
            conf.unset(implKey);
        }
        return Conf.copyOf(conf);
    }
}
