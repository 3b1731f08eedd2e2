package io.proton.commit;

import io.proton.common.conf.Conf;
import io.proton.core.bfs.FSOutputStream;
import io.proton.fs.CoreFileSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.fs.Path;

/**
 * Stages a magic path's data for its destination through the backend without committing it; on
 * close the data is kept as a pending commit beside the magic path, for the job commit.
 */
public class MagicOutputStream extends OutputStream {
    public static final String MAGIC = "__magic";
    public static final String BASE = "__base";
    public static final String PENDING_SUFFIX = ".pending";

    private final CorePendingOps pendingOps;
    private final Path path;
    private final String destination;
    private final FSOutputStream out;
    private long bytesWritten;
    private boolean closed;

    public MagicOutputStream(CoreFileSystem fs, ExecutorService uploadPool, Conf conf, Path path)
            throws IOException {
        this.pendingOps = new CorePendingOps(fs);
        this.path = path;
        this.destination = destination(path).toString();
        // Data goes to the destination through the backend and stays staged until
        // CorePendingOps.commit runs for its record.
        this.out = fs.backendFS().create(destination, true, false);
    }

    public static boolean isMagic(Path path) {
        // __magic must be a whole path component with a slash on each side; a path ending in
        // /__magic does not match.
        return path.toUri().getPath().contains("/" + MAGIC + "/");
    }

    /**
     * The output directory is the magic directory's parent; the part after __base (or the file
     * name) is the path under it.
     */
    static Path destination(Path magicPath) {
        URI uri = magicPath.toUri();
        String p = uri.getPath();
        // The path must contain /__magic/; otherwise magic is -1 and substring throws.
        int magic = p.indexOf("/" + MAGIC + "/");
        String outputDir = p.substring(0, magic);
        // The search starts at __magic, so a __base component before it is ignored.
        int base = p.indexOf("/" + BASE + "/", magic);
        // Adding 2 skips the slashes on both sides of __base. Example:
        // /out/__magic/j1/a1/__base/x/y.txt gives /out/x/y.txt. Without __base,
        // /out/__magic/j1/y.txt gives /out/y.txt.
        String relative = base >= 0 ? p.substring(base + BASE.length() + 2) : magicPath.getName();
        return new Path(uri.getScheme(), uri.getAuthority(), outputDir + "/" + relative);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        bytesWritten++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // bytesWritten counts what the caller wrote; it is saved as the length committed to the
        // meta server.
        bytesWritten += len;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before closing, so a second close does nothing and the record is saved at most once,
        // even when the first close threw.
        closed = true;
        // The backend stream is closed first so its commitData covers all written data before the
        // record is saved.
        out.close();
        pendingOps.save(new Path(path + PENDING_SUFFIX),
                new CorePendingOps.Pending(destination, bytesWritten, out.commitData()));
    }
}
