/*
 * Hadoop FileSystem that sends namespace operations (status, listing, rename, delete, mkdirs,
 * block locations) to a MetaClient. Writes go through a BackendFS wrapped in CoreFSOutputStream,
 * and reads go through CoreFSInputStream with a shared peer connection pool. initialize must run
 * before any other call, because it builds the client configuration, metadata client, backend,
 * upload thread pool and connection pool. close releases all of these after the superclass close.
 * Every path is qualified against this file system's URI and working directory before its string
 * form goes to the metadata client.
 */
package io.proton.fs;

import io.proton.commit.CorePendingOps;
import io.proton.commit.MagicOutputStream;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.FSUtils;
import io.proton.common.util.FuseUtils;
import io.proton.common.util.HadoopUtil;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.conf.ConfUtils;
import io.proton.core.data.client.ConnFactory;
import io.proton.core.data.client.ConnPool;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.ListResponse;
import io.proton.core.meta.client.MetaClient;
import io.proton.fs.utils.ClientUtils;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreFileSystem extends FileSystem {

	private static final Logger LOG = LoggerFactory.getLogger(CoreFileSystem.class);
	private static final String MULTIPART_THREAD_POOL_PREFIX = "corefs-multipart-thread-pool";

	private Path workingDir;
	private String scheme;
	private Conf clientConf;
	private URI uri;
	private int listBatchSize;
	private MetaClient metaClient;
	private BackendFS backendFS;
	private ExecutorService uploadThreadPool;
	private ConnPool<Endpoint, Peer> peerPool;

	@Override
	public void initialize(URI uri, Configuration conf) throws IOException {
		// register the pending ops implementation in the configuration
		conf.set("pending.ops.impl", CorePendingOps.class.getName());
		// The superclass is initialized before setConf and before the scheme is resolved from the
		// configuration.
		super.initialize(uri, conf);
		setConf(conf);
		this.scheme = FSUtils.scheme(conf, uri);

		String username = UserGroupInformation.getCurrentUser().getShortUserName();
		// The default working directory is /user/<current short user name>, qualified with the
		// given URI.
		this.workingDir = new Path("/user", username).makeQualified(uri, null);
		// Rebuilt from the resolved scheme and the given authority only, so getUri reports that
		// scheme and drops any path in the URI passed in.
		this.uri = URI.create(scheme + "://" + uri.getAuthority());
		this.clientConf = ConfUtils.clientConf(conf);
		this.metaClient = new MetaClient(clientConf);
		this.backendFS = new BackendFSPool(clientConf).getOrCreate(uri);
		// Listing batch size and upload pool size are read from per-scheme keys, formatted with
		// the resolved scheme.
		this.listBatchSize = clientConf.get(ConfKeys.LIST_BATCH_SIZE.format(scheme));
		int uploadThreadSize = clientConf.get(ConfKeys.MULTIPART_THREAD_POOL_SIZE.format(scheme));
		this.uploadThreadPool = ThreadPools.newWorkerPool(MULTIPART_THREAD_POOL_PREFIX, uploadThreadSize);

		this.peerPool = new ConnPool<>(
				createConnFactory(clientConf),
				clientConf.get(ConfKeys.CLIENT_DATA_CONN_POOL_SIZE),
				clientConf.get(ConfKeys.CLIENT_DATA_CONN_POOL_TTL));
	}

	/**
	 * The configured class must expose a public constructor taking a Conf; any reflective failure
	 * becomes an unchecked RuntimeException, and the generic cast is unchecked.
	 */
	private ConnFactory<Endpoint, Peer> createConnFactory(Conf conf) {
		try {
			Class<?> clazz = Class.forName(conf.get(InternalConfKeys.PEER_FACTORY_IMPL));
			return (ConnFactory<Endpoint, Peer>) clazz.getConstructor(Conf.class).newInstance(conf);
		} catch (ClassNotFoundException | InvocationTargetException |
				InstantiationException | IllegalAccessException | NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	public MetaClient metaClient() {
		return this.metaClient;
	}

	public BackendFS backendFS() {
		return this.backendFS;
	}

	@Override
	public String getScheme() {
		return this.scheme;
	}

	@Override
	public URI getUri() {
		return this.uri;
	}

	@Override
	public FSDataInputStream open(Path path, int bufferSize) throws IOException {
		path = makeQualified(path);
		return new FSDataInputStream(
				new CoreFSInputStream(metaClient, clientConf, path, peerPool, backendFS));
	}

	@Override
	public FSDataOutputStream create(
			Path f, FsPermission permission, boolean overwrite,
			int bufferSize, short replication, long blockSize,
			Progressable progress) throws IOException {
		Path qualified = makeQualified(f);
		Path parent = qualified.getParent();

		// An existing directory always fails, and an existing file fails unless overwrite is set.
		CoreFileStatus status = getFileStatusOrNull(qualified);
		if (status != null) { // path exists
			if (status.isDirectory()) {
				throw new FileAlreadyExistsException(qualified + " is a directory");
			} else if (!overwrite) {
				throw new FileAlreadyExistsException(qualified + " already exists");
			} else {
				LOG.debug("Overwriting file {}", qualified);
			}
		} else if (parent != null) {
			// The parent is checked only when the target is absent; a parent that is a file fails,
			// while a missing parent is not an error here.
			CoreFileStatus parentStatus = getFileStatusOrNull(parent);
			if (parentStatus != null && !parentStatus.isDirectory()) {
				throw new ParentNotDirectoryException("Not a directory: " + parent);
			}
		}

		// Magic paths skip the backend create and are written through MagicOutputStream on the
		// shared upload thread pool.
		if (MagicOutputStream.isMagic(qualified)) {
			return new FSDataOutputStream(
					new MagicOutputStream(this, uploadThreadPool, clientConf, qualified),
					null);
		}

		FSOutputStream backOut = backendFS.create(qualified.toString(), overwrite, false);
		CoreFSOutputStream coreOut = new CoreFSOutputStream(backOut, metaClient,
				qualified.toString(), permission.toOctal(), true);

		// with FUSE enabled and a new file, write it once and then re-create it with overwrite
		if (status == null && FuseUtils.fuseEnabled()) {
			coreOut.close();
			backOut = backendFS.create(qualified.toString(), true, false);
			coreOut = new CoreFSOutputStream(backOut, metaClient,
					qualified.toString(), permission.toOctal(), true);
		}
		return new FSDataOutputStream(coreOut, null);
	}

	@Override
	public FSDataOutputStream createNonRecursive(Path path,
			FsPermission permission,
			EnumSet<CreateFlag> flag,
			int bufferSize,
			short replication,
			long blockSize,
			Progressable progress) throws IOException {
		Path qualified = makeQualified(path);
		// Of the flags only OVERWRITE is used; buffer size, replication, block size and progress
		// pass through to create, which does not use them.
		return create(qualified, permission, flag.contains(CreateFlag.OVERWRITE),
				bufferSize, replication, blockSize, progress);
	}

	@Override
	public FSDataOutputStream append(
			Path f, int bufferSize, Progressable progress) {
		return null;
	}

	@Override
	public boolean rename(Path src, Path dst) throws IOException {
		Path qualifiedSrc = makeQualified(src);
		Path qualifiedDst = makeQualified(dst);
		try {
			// An IOException from the metadata client is logged and reported as false; any other
			// exception still propagates.
			metaClient.rename(qualifiedSrc.toString(), qualifiedDst.toString());
		} catch (IOException e) {
			LOG.error("Failed to rename path, src: {}, dst: {}", src, dst, e);
			return false;
		}

		return true;
	}

	@Override
	public boolean delete(Path path, boolean recursive) throws IOException {
		LOG.debug("Delete path {} - recursive {}", path, recursive);
		Path qualified = makeQualified(path);
		try {
			// Only a missing path turns into false; other IOExceptions reach the caller.
			metaClient.delete(qualified.toString(), recursive);
		} catch (FileNotFoundException ignore) {
			return false;
		}
		return true;
	}

	@Override
	public RemoteIterator<LocatedFileStatus> listLocatedStatus(Path path) throws IOException {
		Path qualified = makeQualified(path);
		// Listing is paged lazily by the iterator, listBatchSize entries per request.
		return new ListFilesIterator(this, metaClient, qualified.toString(), listBatchSize);
	}

	@Override
	public CoreFileStatus[] listStatus(Path path) throws IOException {
		Path qualified = makeQualified(path);

		List<CoreFileStatus> fileStatuses = new ArrayList<>();
		// The empty marker requests the first page, and each later request passes the previous
		// response's nextMarker until hasMore is false; every entry is held in memory before the
		// array is returned.
		String marker = "";
		ListResponse response;
		do {
			response = metaClient.list(qualified.toString(), marker, listBatchSize);
			for (FileStatus status : response.results()) {
				fileStatuses.add(ClientUtils.toHadoopFileStatus(status));
			}
			marker = response.nextMarker();
		} while (response.hasMore());

		return fileStatuses.toArray(new CoreFileStatus[0]);
	}

	@Override
	public RemoteIterator<org.apache.hadoop.fs.FileStatus> listStatusIterator(Path p) throws IOException {
		return new RemoteIterator<org.apache.hadoop.fs.FileStatus>() {
			// The first batch is fetched as soon as the iterator is created.
			private DirectoryEntries entries = listStatusBatch(p, null);
			private int index = 0;

			@Override
			public boolean hasNext() {
				// True if the current batch still has unread entries or the server reported more
				// batches.
				return entries.getEntries().length > index || entries.hasMore();
			}

			private void fetchMore() throws IOException {
				byte[] token = entries.getToken();
				entries = listStatusBatch(p, token);
				index = 0;
			}

			@Override
			public org.apache.hadoop.fs.FileStatus next() throws IOException {
				if (!hasNext()) {
					throw new NoSuchElementException("No more items in iterator");
				} else {
					if (index == entries.getEntries().length) {
						fetchMore();
						// A fetched batch can come back empty, so hasNext is checked again before
						// indexing into it.
						if (!hasNext()) {
							throw new NoSuchElementException("No more items in iterator");
						}
					}

					return entries.getEntries()[index++];
				}
			}
		};
	}

	@Override
	public void setWorkingDirectory(Path newDir) {
		this.workingDir = newDir;
	}

	@Override
	public Path getWorkingDirectory() {
		return this.workingDir;
	}

	@Override
	public boolean mkdirs(Path path, FsPermission permission) throws IOException {
		Path qualified = makeQualified(path);
		// The method either throws from the metadata client or returns true; it never returns
		// false.
		metaClient.mkdirs(qualified.toString(), permission.toOctal(), true);
		return true;
	}

	@Override
	public CoreFileStatus getFileStatus(Path path) throws IOException {
		Path qualified = makeQualified(path);
		return ClientUtils.hadoopFileStatus(metaClient, qualified);
	}

	/**
	 * Only FileNotFoundException becomes null; other IOExceptions propagate to the caller.
	 */
	private CoreFileStatus getFileStatusOrNull(Path path) throws IOException {
		try {
			return getFileStatus(path);
		} catch (FileNotFoundException ignored) {
			return null;
		}
	}

	@Override
	public FileChecksum getFileChecksum(Path f, long length) throws IOException {
		Path qualified = makeQualified(f);
		// length is only validated here and does not change which checksum is returned.
		Preconditions.checkArgument(length >= 0);
		CoreFileStatus fileStatus = ClientUtils.hadoopFileStatus(metaClient, qualified);
		if (fileStatus.isDirectory()) {
			throw new FileNotFoundException(String.format("Path is not a file, %s", qualified));
		}
		// With checksums disabled for this scheme the method returns null, meaning no checksum is
		// available.
		if (clientConf.get(ConfKeys.CHECKSUM_ENABLED.format(scheme))) {
			return new CoreChecksum(fileStatus.checksum());
		}
		return null;
	}

	@Override
	public BlockLocation[] getFileBlockLocations(org.apache.hadoop.fs.FileStatus file, long start, long len)
			throws IOException {
		// When per-scheme block locations are disabled, Hadoop's default implementation is used.
		if (!clientConf.get(ConfKeys.BLOCK_LOCATION_ENABLED.format(scheme))) {
			return super.getFileBlockLocations(file, start, len);
		}
		Preconditions.checkArgument(file != null, "File status must be non-null");
		Preconditions.checkArgument(start >= 0, "Start offset must be non-negative");
		Preconditions.checkArgument(len >= 0, "Length must be non-negative");
		if (!file.isFile()) {
			throw new FileNotFoundException("The path is not a file:" + file.getPath());
		}
		// A start at or past the end returns no locations; for example, start 100 on a 100-byte
		// file.
		if (file.getLen() <= start) {
			return new BlockLocation[0];
		}
		// The range is clamped to the file; a 1000-byte file with start 900 and len 500 queries
		// 100 bytes.
		List<BlockInfo> blocks = metaClient.getBlocks(file.getPath().toString(),
				start, Math.min(len, file.getLen() - start));
		return ClientUtils.toBlockLocation(blocks);
	}

	private void stopAll() {
		// Each close runs quietly, so one failure does not stop the remaining resources from being
		// released.
		CommonUtils.runQuietly(metaClient::close);
		CommonUtils.runQuietly(backendFS::close);
		// Waits up to 30 seconds for pending upload tasks while shutting the pool down.
		HadoopUtil.shutdownHadoopExecutors(uploadThreadPool, LOG, 30, TimeUnit.SECONDS);
		CommonUtils.runQuietly(peerPool::close);
	}

	@Deprecated
	@Override
	public long getDefaultBlockSize() {
		// Read from the Hadoop configuration, not clientConf; getLongBytes accepts size suffixes
		// on the value.
		return getConf().getLongBytes(
				NsConfKeys.NS_BLOCK_SIZE.key(),
				NsConfKeys.NS_BLOCK_SIZE.defaultValue());
	}

	@Override
	public void close() throws IOException {
		try {
			// stopAll sits in finally so client resources are released even when the superclass
			// close throws.
			super.close();
		} finally {
			stopAll();
		}
	}

	@Override
	public String getCanonicalServiceName() {
		return null;
	}
}
