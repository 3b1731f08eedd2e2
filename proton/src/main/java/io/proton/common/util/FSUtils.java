package io.proton.common.util;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.util.ReflectionUtils;

public class FSUtils {

    private FSUtils() {
    }

    /**
     * The URI's scheme, or the default file system's when the URI has none.
     */
    public static String scheme(Configuration conf, URI uri) {
        String scheme = uri.getScheme();
        // Only the scheme falls back; the URI's authority is left as it is.
        return scheme != null ? scheme : FileSystem.getDefaultUri(conf).getScheme();
    }

    /**
     * Returns a new, uninitialized instance of the FileSystem class that conf maps the URI's scheme
     * to; the caller initializes it.
     */
    public static FileSystem createFileSystem(URI uri, Configuration conf) throws IOException {
        // Hadoop throws an IOException when no FileSystem class is configured for the scheme.
        Class<? extends FileSystem> clazz = FileSystem.getFileSystemClass(scheme(conf, uri), conf);
        // ReflectionUtils also hands conf to instances that are Configurable.
        return ReflectionUtils.newInstance(clazz, conf);
    }

    public static void checkReadParameters(byte[] buf, int off, int len) {
        // Delegates to Bytes, so both callers share the same bounds rule.
        Bytes.checkOverflow(buf, off, len);
    }
}
