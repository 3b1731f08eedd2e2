/*
 * Caches one initialized BackendFS per scheme and authority, creating it on first request.
 * Creation reads the namespace's settings, instantiates the class they name through its public
 * no-argument constructor, and initializes it on the namespace root. Both getOrCreate and close
 * lock the pool, so concurrent callers for one namespace get a single instance.
 */
package io.proton.core.bfs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.FSUtils;
import io.proton.core.conf.NsConf;
import io.proton.core.error.DataException;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.Path;

/**
 * One initialized BackendFS per namespace (scheme and authority), of the namespace's
 * backendfs.impl class.
 */
public class BackendFSPool implements Closeable {

    private final Conf conf;
    private final Map<String, BackendFS> pool = new HashMap<>();

    public BackendFSPool(Conf conf) {
        this.conf = conf;
    }

    public synchronized BackendFS getOrCreate(URI uri) throws IOException {
        String scheme = FSUtils.scheme(conf.hadoopConf(), uri);
        String authority = uri.getAuthority();
        String key = scheme + "://" + authority;
        BackendFS bfs = pool.get(key);
        if (bfs == null) {
            Conf nsConf = NsConf.getNsConf(conf, scheme, authority);
            String impl = nsConf.get(NsConfKeys.NS_BACKEND_FS_IMPL);
            try {
                bfs = Class.forName(impl).asSubclass(BackendFS.class).getConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IOException("Cannot create backend file system " + impl, e);
            }
            // Stored only after initialize returns, so a failed creation leaves no entry and the
            // next call tries again.
            bfs.initialize(URI.create(key + "/"), nsConf);
            pool.put(key, bfs);
        }
        return bfs;
    }

    public BackendFS getOrCreate(String path) throws DataException {
        try {
            return getOrCreate(new Path(path).toUri());
        } catch (IOException e) {
            throw new DataException("Cannot get backend file system of " + path, e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        for (BackendFS bfs : pool.values()) {
            bfs.close();
        }
        pool.clear();
    }
}
