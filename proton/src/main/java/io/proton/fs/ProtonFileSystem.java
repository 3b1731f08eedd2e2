/*
 * Hadoop FileSystem that forwards its overridden operations to one inner filesystem chosen at
 * initialize time from per-namespace settings. When the cache flag is on, the inner filesystem is
 * a CoreFileSystem; otherwise FSUtils builds one from the namespace's Hadoop configuration. Most
 * overrides pass their arguments straight through and return the delegate's result unchanged.
 * open, create, createNonRecursive and append instead wrap the delegate's streams with this
 * instance's statistics, and setConf/getConf also work before a delegate exists. initialize must
 * run before any other delegated call.
 */
package io.proton.fs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.io.StatsFsInputStream;
import io.proton.common.util.FSUtils;
import io.proton.core.conf.ConfUtils;
import io.proton.core.conf.NsConf;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.BlockStoragePolicySpi;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FSDataOutputStreamBuilder;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.QuotaUsage;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.StorageStatistics;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclStatus;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Progressable;

public class ProtonFileSystem extends FileSystem {

    /**
     * Inner filesystem that receives the forwarded calls. It is null until initialize assigns it,
     * and most methods dereference it without a check, so calling them earlier throws
     * NullPointerException.
     */
    private FileSystem delegateFs;
    /**
     * Configuration kept by setConf. getConf returns it only while delegateFs is still null.
     */
    private Configuration conf;

    @Override
    public void initialize(URI uri, Configuration conf) throws IOException {
        // Runs first so the inherited statistics object exists before open or create wrap streams
        // with it. It also runs while delegateFs is still null, so it must not reach any override
        // here that reads the delegate.
        super.initialize(uri, conf);
        // Namespace settings are looked up by the URI's scheme and authority, on top of the client
        // configuration derived from conf. Two URIs that share a scheme but name different
        // authorities can therefore get different delegate types.
        Conf nsConf = NsConf.getNsConf(ConfUtils.clientConf(conf), uri.getScheme(), uri.getAuthority());
        // The cache flag picks the delegate type. True gives a CoreFileSystem; false falls through
        // to a filesystem created for the same URI from the namespace's Hadoop configuration.
        if (nsConf.get(ConfKeys.CACHE_ENABLED)) {
            delegateFs = new CoreFileSystem();
        } else {
            delegateFs = FSUtils.createFileSystem(uri, nsConf.hadoopConf());
        }
        // Whichever branch ran, the delegate is initialized with the caller's conf and the same
        // URI, not with the namespace configuration used to choose or build it.
        delegateFs.initialize(uri, conf);
    }

    public FileSystem getDelegateFs() {
        // Unlike the other methods, this fails fast with IllegalStateException from the
        // Preconditions check when called before initialize, rather than with a
        // NullPointerException.
        Preconditions.checkState(delegateFs != null, "Delegation filesystem haven't been initialized.");
        return delegateFs;
    }

    @Override
    public String getScheme() {
        // Scheme, service name, name and URI all come from the delegate, so this instance reports
        // whatever identity the delegate derived from the URI it was given.
        return delegateFs.getScheme();
    }

    @Override
    public String getCanonicalServiceName() {
        return delegateFs.getCanonicalServiceName();
    }

    @Override
    public String getName() {
        return delegateFs.getName();
    }

    @Override
    public Path makeQualified(Path path) {
        // Qualification uses the delegate's URI and working directory. setWorkingDirectory also
        // changes that directory on the delegate, so relative paths resolve the same way here as
        // in forwarded calls.
        return delegateFs.makeQualified(path);
    }

    @Override
    public Token<?> getDelegationToken(String renewer) throws IOException {
        // Tokens are issued by the delegate; addDelegationTokens further down forwards the same
        // way, so credentials name the inner store's service.
        return delegateFs.getDelegationToken(renewer);
    }

    @Override
    public FileSystem[] getChildFileSystems() {
        return delegateFs.getChildFileSystems();
    }

    @Override
    public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len) throws IOException {
        // Block locations are computed by the delegate, so the FileStatus passed in should
        // describe a path the delegate knows, such as one returned by listStatus here.
        return delegateFs.getFileBlockLocations(file, start, len);
    }

    @Override
    public BlockLocation[] getFileBlockLocations(Path p, long start, long len) throws IOException {
        return delegateFs.getFileBlockLocations(p, start, len);
    }

    @Override
    public FsServerDefaults getServerDefaults() throws IOException {
        return delegateFs.getServerDefaults();
    }

    @Override
    public FsServerDefaults getServerDefaults(Path p) throws IOException {
        return delegateFs.getServerDefaults(p);
    }

    @Override
    public Path resolvePath(Path p) throws IOException {
        return delegateFs.resolvePath(p);
    }

    @Override
    public FSDataInputStream open(Path f) throws IOException {
        // Read path: this instance's statistics, set by super.initialize, are handed to a
        // StatsFsInputStream around the delegate's stream. That is then wrapped in
        // FSDataInputStream, which requires its inner stream to be Seekable and
        // PositionedReadable.
        return new FSDataInputStream(new StatsFsInputStream(delegateFs.open(f), statistics));
    }

    @Override
    public FSDataInputStream open(Path f, int bufferSize) throws IOException {
        // Same wrapping as open(Path); bufferSize only reaches the delegate.
        return new FSDataInputStream(new StatsFsInputStream(delegateFs.open(f, bufferSize), statistics));
    }

    @Override
    public FSDataOutputStream create(Path f) throws IOException {
        // Each create overload rewraps the delegate's FSDataOutputStream in a new
        // FSDataOutputStream bound to this instance's statistics, so bytes written are counted
        // here too. Closing the outer stream closes the delegate's stream inside it.
        return new FSDataOutputStream(delegateFs.create(f), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, boolean overwrite) throws IOException {
        // Whether an existing file blocks creation when overwrite is false is decided by the
        // delegate; nothing is checked here.
        return new FSDataOutputStream(delegateFs.create(f, overwrite), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, Progressable progress) throws IOException {
        return new FSDataOutputStream(delegateFs.create(f, progress), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, short replication) throws IOException {
        return new FSDataOutputStream(delegateFs.create(f, replication), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, short replication, Progressable progress) throws IOException {
        return new FSDataOutputStream(delegateFs.create(f, replication, progress), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize) throws IOException {
        return new FSDataOutputStream(delegateFs.create(f, overwrite, bufferSize), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize, Progressable progress) throws IOException {
        return new FSDataOutputStream(delegateFs.create(f, overwrite, bufferSize, progress), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize, short replication, long blockSize) throws IOException {
        return new FSDataOutputStream(delegateFs.create(f, overwrite, bufferSize, replication, blockSize), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
        return new FSDataOutputStream(delegateFs.create(f, overwrite, bufferSize, replication, blockSize, progress), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
        return new FSDataOutputStream(delegateFs.create(f, permission, overwrite, bufferSize, replication, blockSize, progress), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, EnumSet<CreateFlag> flags, int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
        // CreateFlag meanings such as CREATE, OVERWRITE or APPEND are applied entirely by the
        // delegate; this layer only adds the statistics wrapping.
        return new FSDataOutputStream(delegateFs.create(f, permission, flags, bufferSize, replication, blockSize, progress), statistics);
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, EnumSet<CreateFlag> flags, int bufferSize, short replication, long blockSize, Progressable progress, Options.ChecksumOpt checksumOpt) throws IOException {
        // checksumOpt is forwarded untouched, so checksum type and bytes-per-checksum are whatever
        // the delegate accepts.
        return new FSDataOutputStream(delegateFs.create(f, permission, flags, bufferSize, replication, blockSize, progress, checksumOpt), statistics);
    }

    @Override
    public FSDataOutputStream createNonRecursive(Path f, boolean overwrite, int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
        // Non-recursive variants wrap the same way. Whether a missing parent directory is an error
        // is the delegate's decision.
        return new FSDataOutputStream(delegateFs.createNonRecursive(f, overwrite, bufferSize, replication, blockSize, progress), statistics);
    }

    @Override
    public FSDataOutputStream createNonRecursive(Path f, FsPermission permission, boolean overwrite, int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
        return new FSDataOutputStream(delegateFs.createNonRecursive(f, permission, overwrite, bufferSize, replication, blockSize, progress), statistics);
    }

    @Override
    public FSDataOutputStream createNonRecursive(Path f, FsPermission permission, EnumSet<CreateFlag> flags, int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
        return new FSDataOutputStream(delegateFs.createNonRecursive(f, permission, flags, bufferSize, replication, blockSize, progress), statistics);
    }

    @Override
    public boolean createNewFile(Path f) throws IOException {
        // Only a flag comes back, so no stream is wrapped and nothing is added to this instance's
        // statistics.
        return delegateFs.createNewFile(f);
    }

    @Override
    public FSDataOutputStream append(Path f) throws IOException {
        // Append streams get the same statistics wrapping as create, for every append overload.
        return new FSDataOutputStream(delegateFs.append(f), statistics);
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize) throws IOException {
        return new FSDataOutputStream(delegateFs.append(f, bufferSize), statistics);
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
        return new FSDataOutputStream(delegateFs.append(f, bufferSize, progress), statistics);
    }

    @Override
    public void concat(Path trg, Path[] psrcs) throws IOException {
        // Concatenation, replication changes and truncation run entirely on the delegate, with no
        // bytes counted in this instance's statistics.
        delegateFs.concat(trg, psrcs);
    }

    @Override
    public short getReplication(Path src) throws IOException {
        return delegateFs.getReplication(src);
    }

    @Override
    public boolean setReplication(Path src, short replication) throws IOException {
        return delegateFs.setReplication(src, replication);
    }

    @Override
    public boolean truncate(Path f, long newLength) throws IOException {
        return delegateFs.truncate(f, newLength);
    }

    @Override
    public boolean delete(Path f) throws IOException {
        return delegateFs.delete(f);
    }

    @Override
    public boolean deleteOnExit(Path f) throws IOException {
        // Paths are registered with the delegate rather than with this instance, so they are
        // handled when the delegate closes, which close below triggers after super.close.
        return delegateFs.deleteOnExit(f);
    }

    @Override
    public boolean cancelDeleteOnExit(Path f) {
        return delegateFs.cancelDeleteOnExit(f);
    }

    @Override
    public boolean exists(Path f) throws IOException {
        return delegateFs.exists(f);
    }

    @Override
    public boolean isDirectory(Path f) throws IOException {
        return delegateFs.isDirectory(f);
    }

    @Override
    public boolean isFile(Path f) throws IOException {
        return delegateFs.isFile(f);
    }

    @Override
    public long getLength(Path f) throws IOException {
        return delegateFs.getLength(f);
    }

    @Override
    public ContentSummary getContentSummary(Path f) throws IOException {
        return delegateFs.getContentSummary(f);
    }

    @Override
    public QuotaUsage getQuotaUsage(Path f) throws IOException {
        return delegateFs.getQuotaUsage(f);
    }

    @Override
    public RemoteIterator<Path> listCorruptFileBlocks(Path path) throws IOException {
        return delegateFs.listCorruptFileBlocks(path);
    }

    @Override
    public FileStatus[] listStatus(Path f, PathFilter filter) throws IOException {
        // Listing and globbing are delegated whole: the filter runs inside the delegate and the
        // returned statuses carry the delegate's paths.
        return delegateFs.listStatus(f, filter);
    }

    @Override
    public FileStatus[] listStatus(Path[] files) throws IOException {
        return delegateFs.listStatus(files);
    }

    @Override
    public FileStatus[] listStatus(Path[] files, PathFilter filter) throws IOException {
        return delegateFs.listStatus(files, filter);
    }

    @Override
    public FileStatus[] globStatus(Path pathPattern) throws IOException {
        return delegateFs.globStatus(pathPattern);
    }

    @Override
    public FileStatus[] globStatus(Path pathPattern, PathFilter filter) throws IOException {
        return delegateFs.globStatus(pathPattern, filter);
    }

    @Override
    public RemoteIterator<LocatedFileStatus> listLocatedStatus(Path f) throws IOException {
        return delegateFs.listLocatedStatus(f);
    }

    @Override
    public RemoteIterator<FileStatus> listStatusIterator(Path p) throws IOException {
        return delegateFs.listStatusIterator(p);
    }

    @Override
    public RemoteIterator<LocatedFileStatus> listFiles(Path f, boolean recursive) throws FileNotFoundException, IOException {
        return delegateFs.listFiles(f, recursive);
    }

    @Override
    public Path getHomeDirectory() {
        return delegateFs.getHomeDirectory();
    }

    @Override
    public boolean mkdirs(Path f) throws IOException {
        return delegateFs.mkdirs(f);
    }

    @Override
    public void copyFromLocalFile(Path src, Path dst) throws IOException {
        // Local copy and move calls run on the delegate, which opens its own streams. Bytes they
        // move therefore bypass the statistics wrapping done in open and create here.
        delegateFs.copyFromLocalFile(src, dst);
    }

    @Override
    public void moveFromLocalFile(Path[] srcs, Path dst) throws IOException {
        delegateFs.moveFromLocalFile(srcs, dst);
    }

    @Override
    public void moveFromLocalFile(Path src, Path dst) throws IOException {
        delegateFs.moveFromLocalFile(src, dst);
    }

    @Override
    public void copyFromLocalFile(boolean delSrc, Path src, Path dst) throws IOException {
        delegateFs.copyFromLocalFile(delSrc, src, dst);
    }

    @Override
    public void copyFromLocalFile(boolean delSrc, boolean overwrite, Path[] srcs, Path dst) throws IOException {
        delegateFs.copyFromLocalFile(delSrc, overwrite, srcs, dst);
    }

    @Override
    public void copyFromLocalFile(boolean delSrc, boolean overwrite, Path src, Path dst) throws IOException {
        delegateFs.copyFromLocalFile(delSrc, overwrite, src, dst);
    }

    @Override
    public void copyToLocalFile(Path src, Path dst) throws IOException {
        delegateFs.copyToLocalFile(src, dst);
    }

    @Override
    public void moveToLocalFile(Path src, Path dst) throws IOException {
        delegateFs.moveToLocalFile(src, dst);
    }

    @Override
    public void copyToLocalFile(boolean delSrc, Path src, Path dst) throws IOException {
        delegateFs.copyToLocalFile(delSrc, src, dst);
    }

    @Override
    public void copyToLocalFile(boolean delSrc, Path src, Path dst, boolean useRawLocalFileSystem) throws IOException {
        delegateFs.copyToLocalFile(delSrc, src, dst, useRawLocalFileSystem);
    }

    @Override
    public Path startLocalOutput(Path fsOutputFile, Path tmpLocalFile) throws IOException {
        // Both halves of the local-output protocol forward to the same delegate, so the temporary
        // file chosen by startLocalOutput is the one completeLocalOutput later consumes.
        return delegateFs.startLocalOutput(fsOutputFile, tmpLocalFile);
    }

    @Override
    public void completeLocalOutput(Path fsOutputFile, Path tmpLocalFile) throws IOException {
        delegateFs.completeLocalOutput(fsOutputFile, tmpLocalFile);
    }

    @Override
    public void close() throws IOException {
        // super.close runs first; for a Hadoop FileSystem it removes this instance from the
        // FileSystem cache and processes its own delete-on-exit set, to which this class adds
        // nothing. Closing the delegate afterwards handles paths registered through deleteOnExit.
        super.close();
        delegateFs.close();
    }

    @Override
    public long getUsed() throws IOException {
        return delegateFs.getUsed();
    }

    @Override
    public long getUsed(Path path) throws IOException {
        return delegateFs.getUsed(path);
    }

    @Override
    public long getBlockSize(Path f) throws IOException {
        return delegateFs.getBlockSize(f);
    }

    @Override
    public long getDefaultBlockSize() {
        // Sizes, block sizes and replication defaults are the delegate's figures, so split
        // planning against this filesystem sees the inner store's values.
        return delegateFs.getDefaultBlockSize();
    }

    @Override
    public long getDefaultBlockSize(Path f) {
        return delegateFs.getDefaultBlockSize(f);
    }

    @Override
    public short getDefaultReplication() {
        return delegateFs.getDefaultReplication();
    }

    @Override
    public short getDefaultReplication(Path path) {
        return delegateFs.getDefaultReplication(path);
    }

    @Override
    public void msync() throws IOException, UnsupportedOperationException {
        // Any UnsupportedOperationException from the delegate passes through unchanged.
        delegateFs.msync();
    }

    @Override
    public void access(Path path, FsAction mode) throws IOException {
        delegateFs.access(path, mode);
    }

    @Override
    public void createSymlink(Path target, Path link, boolean createParent) throws IOException {
        delegateFs.createSymlink(target, link, createParent);
    }

    @Override
    public FileStatus getFileLinkStatus(Path f) throws IOException {
        return delegateFs.getFileLinkStatus(f);
    }

    @Override
    public boolean supportsSymlinks() {
        // Symlink support, link status and link targets are all reported by the delegate.
        return delegateFs.supportsSymlinks();
    }

    @Override
    public Path getLinkTarget(Path f) throws IOException {
        return delegateFs.getLinkTarget(f);
    }

    @Override
    public FileChecksum getFileChecksum(Path f) throws IOException {
        return delegateFs.getFileChecksum(f);
    }

    @Override
    public FileChecksum getFileChecksum(Path f, long length) throws IOException {
        return delegateFs.getFileChecksum(f, length);
    }

    @Override
    public void setVerifyChecksum(boolean verifyChecksum) {
        // Checksum verify and write flags are set on the delegate only. This class keeps no copy,
        // so the streams it wraps follow the delegate's setting.
        delegateFs.setVerifyChecksum(verifyChecksum);
    }

    @Override
    public void setWriteChecksum(boolean writeChecksum) {
        delegateFs.setWriteChecksum(writeChecksum);
    }

    @Override
    public FsStatus getStatus() throws IOException {
        return delegateFs.getStatus();
    }

    @Override
    public FsStatus getStatus(Path p) throws IOException {
        return delegateFs.getStatus(p);
    }

    @Override
    public void setPermission(Path p, FsPermission permission) throws IOException {
        // Permission, owner, time, snapshot, ACL, extended-attribute and storage-policy changes
        // below are forwarded with no checks or caching in this class.
        delegateFs.setPermission(p, permission);
    }

    @Override
    public void setOwner(Path p, String username, String groupname) throws IOException {
        delegateFs.setOwner(p, username, groupname);
    }

    @Override
    public void setTimes(Path p, long mtime, long atime) throws IOException {
        delegateFs.setTimes(p, mtime, atime);
    }

    @Override
    public Path createSnapshot(Path path, String snapshotName) throws IOException {
        return delegateFs.createSnapshot(path, snapshotName);
    }

    @Override
    public void renameSnapshot(Path path, String snapshotOldName, String snapshotNewName) throws IOException {
        delegateFs.renameSnapshot(path, snapshotOldName, snapshotNewName);
    }

    @Override
    public void deleteSnapshot(Path path, String snapshotName) throws IOException {
        delegateFs.deleteSnapshot(path, snapshotName);
    }

    @Override
    public void modifyAclEntries(Path path, List<AclEntry> aclSpec) throws IOException {
        delegateFs.modifyAclEntries(path, aclSpec);
    }

    @Override
    public void removeAclEntries(Path path, List<AclEntry> aclSpec) throws IOException {
        delegateFs.removeAclEntries(path, aclSpec);
    }

    @Override
    public void removeDefaultAcl(Path path) throws IOException {
        delegateFs.removeDefaultAcl(path);
    }

    @Override
    public void removeAcl(Path path) throws IOException {
        delegateFs.removeAcl(path);
    }

    @Override
    public void setAcl(Path path, List<AclEntry> aclSpec) throws IOException {
        delegateFs.setAcl(path, aclSpec);
    }

    @Override
    public AclStatus getAclStatus(Path path) throws IOException {
        return delegateFs.getAclStatus(path);
    }

    @Override
    public void setXAttr(Path path, String name, byte[] value) throws IOException {
        delegateFs.setXAttr(path, name, value);
    }

    @Override
    public void setXAttr(Path path, String name, byte[] value, EnumSet<XAttrSetFlag> flag) throws IOException {
        delegateFs.setXAttr(path, name, value, flag);
    }

    @Override
    public byte[] getXAttr(Path path, String name) throws IOException {
        return delegateFs.getXAttr(path, name);
    }

    @Override
    public Map<String, byte[]> getXAttrs(Path path) throws IOException {
        return delegateFs.getXAttrs(path);
    }

    @Override
    public Map<String, byte[]> getXAttrs(Path path, List<String> names) throws IOException {
        return delegateFs.getXAttrs(path, names);
    }

    @Override
    public List<String> listXAttrs(Path path) throws IOException {
        return delegateFs.listXAttrs(path);
    }

    @Override
    public void removeXAttr(Path path, String name) throws IOException {
        delegateFs.removeXAttr(path, name);
    }

    @Override
    public void setStoragePolicy(Path src, String policyName) throws IOException {
        delegateFs.setStoragePolicy(src, policyName);
    }

    @Override
    public void unsetStoragePolicy(Path src) throws IOException {
        delegateFs.unsetStoragePolicy(src);
    }

    @Override
    public BlockStoragePolicySpi getStoragePolicy(Path src) throws IOException {
        return delegateFs.getStoragePolicy(src);
    }

    @Override
    public Collection<? extends BlockStoragePolicySpi> getAllStoragePolicies() throws IOException {
        return delegateFs.getAllStoragePolicies();
    }

    @Override
    public Path getTrashRoot(Path path) {
        // Trash roots are computed by the delegate from its own home and URI.
        return delegateFs.getTrashRoot(path);
    }

    @Override
    public Collection<FileStatus> getTrashRoots(boolean allUsers) {
        return delegateFs.getTrashRoots(allUsers);
    }

    @Override
    public StorageStatistics getStorageStatistics() {
        // Returns the delegate's storage statistics, not the statistics object this class passes
        // to the streams it wraps.
        return delegateFs.getStorageStatistics();
    }

    @Override
    public FSDataOutputStreamBuilder createFile(Path path) {
        // The builder comes straight from the delegate, so streams it builds are not rewrapped
        // with this instance's statistics the way create's are; appendFile below behaves the same.
        return delegateFs.createFile(path);
    }

    @Override
    public FSDataOutputStreamBuilder appendFile(Path path) {
        return delegateFs.appendFile(path);
    }

    @Override
    public void setConf(Configuration conf) {
        // setConf can be called before initialize has created the delegate, so the null check
        // avoids a NullPointerException. The value is stored locally in either case.
        if (delegateFs != null) {
            delegateFs.setConf(conf);
        }
        this.conf = conf;
    }

    @Override
    public Configuration getConf() {
        if (delegateFs != null) {
            // Once a delegate exists, its configuration is returned, so the local field only
            // answers calls made before initialize.
            return delegateFs.getConf();
        }
        return conf;
    }

    @Override
    public Token<?>[] addDelegationTokens(String renewer, Credentials credentials) throws IOException {
        return delegateFs.addDelegationTokens(renewer, credentials);
    }

    @Override
    public URI getUri() {
        return delegateFs.getUri();
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        // Rename is delegated whole, so semantics such as renaming into an existing directory, and
        // whether failure returns false or throws, are the delegate's.
        return delegateFs.rename(src, dst);
    }

    @Override
    public boolean delete(Path f, boolean recursive) throws IOException {
        return delegateFs.delete(f, recursive);
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        return delegateFs.listStatus(f);
    }

    @Override
    public void setWorkingDirectory(Path new_dir) {
        // The working directory lives only in the delegate; getWorkingDirectory and makeQualified
        // read it back from there.
        delegateFs.setWorkingDirectory(new_dir);

    }

    @Override
    public Path getWorkingDirectory() {
        return delegateFs.getWorkingDirectory();
    }

    @Override
    public boolean mkdirs(Path f, FsPermission permission) throws IOException {
        return delegateFs.mkdirs(f, permission);
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        return delegateFs.getFileStatus(f);
    }
}
