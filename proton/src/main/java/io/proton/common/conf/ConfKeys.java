/*
 * Declares the client's settings as static constants. A plain ConfKey is read directly. A
 * DynConfKey becomes a concrete key through format before Conf reads it; for example,
 * LIST_BATCH_SIZE.format("x") gives proton.x.list.batch-size with a default of 1000. Keys built
 * without defaultValue read as null when unset.
 */
package io.proton.common.conf;

/**
 * The client's settings. A DynConfKey's name holds one %s, filled with a scheme or a bucket.
 */
public class ConfKeys {
    /**
     * Holds constants only, so it is never instantiated.
     */
    private ConfKeys() {
    }

    /**
     * The three scheme-level credential keys have no default, so an unset one reads null; by its
     * description, a bucket's own key comes first, such as TOS_BUCKET_ACCESS_KEY_ID formatted with
     * the bucket name.
     */
    public static final DynConfKey<String> ACCESS_KEY_ID = ConfKey.stringType().key("fs.%s.access-key-id")
            .doc("The access key id of a scheme, used when the bucket has none.").buildDyn();

    public static final DynConfKey<String> SECRET_ACCESS_KEY = ConfKey.stringType().key("fs.%s.secret-access-key")
            .doc("The secret access key of a scheme, used when the bucket has none.").buildDyn();

    public static final DynConfKey<String> SESSION_TOKEN = ConfKey.stringType().key("fs.%s.session-token")
            .doc("The session token of a scheme, used when the bucket has none.").buildDyn();

    /**
     * Formatted with a bucket name: format("b") gives fs.tos.bucket.b.access-key-id.
     */
    public static final DynConfKey<String> TOS_BUCKET_ACCESS_KEY_ID = ConfKey.stringType().key("fs.tos.bucket.%s.access-key-id")
            .doc("The access key id of a bucket.").buildDyn();

    public static final DynConfKey<String> TOS_BUCKET_SECRET_ACCESS_KEY = ConfKey.stringType().key("fs.tos.bucket.%s.secret-access-key")
            .doc("The secret access key of a bucket.").buildDyn();

    public static final DynConfKey<String> TOS_BUCKET_SESSION_TOKEN = ConfKey.stringType().key("fs.tos.bucket.%s.session-token")
            .doc("The session token of a bucket.").buildDyn();

    /**
     * No default, so Conf.get returns null when the path is unset.
     */
    public static final ConfKey<String> TOS_CREDENTIAL_FILE_PATH = ConfKey.stringType().key("fs.tos.credential.file.path")
            .doc("The absolute path of a Hadoop XML file holding the credentials.").build();

    /**
     * A long key, so the default needs the L suffix; 60000 ms is one minute, and a value such as
     * 60s throws when read.
     */
    public static final ConfKey<Long> TOS_CREDENTIAL_FILE_REFRESH_INTERVAL = ConfKey.longType().key("fs.tos.credential.file.refresh-interval-ms")
            .defaultValue(60000L)
            .doc("How long, in milliseconds, credentials read from the file stay valid.").build();

    public static final ConfKey<Integer> TOS_REQUEST_MAX_RETRY_TIMES = ConfKey.intType().key("fs.tos.request.max-retry-times")
            .defaultValue(3)
            .doc("How many times a failed credential request is retried.").build();

    /**
     * Any value other than true, ignoring case, reads as false, so a misspelt true leaves the
     * cache off.
     */
    public static final ConfKey<Boolean> CACHE_ENABLED = ConfKey.booleanType().key("proton.cache.enabled")
            .defaultValue(false)
            .doc("Whether ProtonFileSystem goes through the meta and data servers instead of the namespace file system.").build();

    /**
     * Formatted per scheme; the default of true carries over to every formatted key through
     * withKey.
     */
    public static final DynConfKey<Boolean> CHECKSUM_ENABLED = ConfKey.booleanType().key("proton.%s.checksum.enabled")
            .defaultValue(true)
            .doc("Whether getFileChecksum returns the checksum the meta server keeps.").buildDyn();

    public static final DynConfKey<Boolean> BLOCK_LOCATION_ENABLED = ConfKey.booleanType().key("proton.%s.block-location.enabled")
            .defaultValue(true)
            .doc("Whether block locations come from the meta server.").buildDyn();

    public static final DynConfKey<Integer> LIST_BATCH_SIZE = ConfKey.intType().key("proton.%s.list.batch-size")
            .defaultValue(1000)
            .doc("How many entries one listing call asks for.").buildDyn();

    /**
     * Read per scheme; Integer.valueOf throws on a value that is not an integer, such as 8.0.
     */
    public static final DynConfKey<Integer> MULTIPART_THREAD_POOL_SIZE = ConfKey.intType().key("proton.%s.multipart.thread-pool-size")
            .defaultValue(8)
            .doc("The number of threads uploading parts.").buildDyn();

    public static final ConfKey<Integer> CLIENT_DATA_CONN_POOL_SIZE = ConfKey.intType().key("proton.client.data.conn-pool.size")
            .defaultValue(64)
            .doc("The most pooled connections to data servers.").build();

    /**
     * Like the timeouts below, an int in milliseconds; 60000 is one minute.
     */
    public static final ConfKey<Integer> CLIENT_DATA_CONN_POOL_TTL = ConfKey.intType().key("proton.client.data.conn-pool.ttl-ms")
            .defaultValue(60000)
            .doc("How long, in milliseconds, an idle pooled connection to a data server is kept.").build();

    public static final ConfKey<Integer> CLIENT_DATA_READ_TIMEOUT_MS = ConfKey.intType().key("proton.client.data.read-timeout-ms")
            .defaultValue(60000)
            .doc("The read timeout of a data server connection, in milliseconds.").build();

    public static final ConfKey<Integer> CLIENT_DATA_WRITE_TIMEOUT_MS = ConfKey.intType().key("proton.client.data.write-timeout-ms")
            .defaultValue(60000)
            .doc("The write timeout of a data server connection, in milliseconds.").build();

    /**
     * 1048576 bytes is 1 MiB, 2 to the 20th; by its description, a forward seek longer than this
     * is not done by skipping in the current block reader.
     */
    public static final ConfKey<Long> CLIENT_FORWARD_SEEK_LIMIT = ConfKey.longType().key("proton.client.forward-seek-limit")
            .defaultValue(1048576L)
            .doc("The longest forward seek, in bytes, done by skipping in the current block reader.").build();

    public static final ConfKey<Boolean> CLIENT_RPC_DEBUG = ConfKey.booleanType().key("proton.client.rpc.debug")
            .defaultValue(false)
            .doc("Whether servers send the stack of a remote exception.").build();

    /**
     * Counts retries after the first try, so the default of 3 allows up to four tries in all.
     */
    public static final ConfKey<Integer> CLIENT_RPC_MAX_RETRIES = ConfKey.intType().key("proton.client.rpc.max-retries")
            .defaultValue(3)
            .doc("How many times a failed call that may be retried is retried.").build();

    public static final ConfKey<Integer> CLIENT_RPC_TIMEOUT = ConfKey.intType().key("proton.client.rpc.timeout-ms")
            .defaultValue(60000)
            .doc("The timeout of one RPC call, in milliseconds.").build();

    /**
     * The per-server cap of 4 sits under the overall cap of 64 set by RPC_CLIENT_MAX_CONNS.
     */
    public static final ConfKey<Integer> RPC_CLIENT_MAX_CONNS_PER_ROUTE = ConfKey.intType().key("proton.rpc.client.max-conns-per-route")
            .defaultValue(4)
            .doc("The most RPC connections to one server.").build();

    public static final ConfKey<Integer> RPC_CLIENT_MAX_CONNS = ConfKey.intType().key("proton.rpc.client.max-conns")
            .defaultValue(64)
            .doc("The most RPC connections in all.").build();

    /**
     * Has no default, so Conf.get returns null when it is unset. Conf.getOr with
     * RPC_CLIENT_NETTY_EVENT_LOOP_NUM as the fallback reads that general key instead, or its
     * default of 4.
     */
    public static final ConfKey<Integer> RPC_CLIENT_META_NETTY_EVENT_LOOP_NUM = ConfKey.intType().key("proton.rpc.client.meta.netty.event-loop-num")
            .doc("The event loop threads of the meta client; proton.rpc.client.netty.event-loop-num when unset.").build();

    public static final ConfKey<Integer> RPC_CLIENT_NETTY_EVENT_LOOP_NUM = ConfKey.intType().key("proton.rpc.client.netty.event-loop-num")
            .defaultValue(4)
            .doc("The event loop threads of an RPC client.").build();

    public static final ConfKey<Integer> RPC_SERVER_HANDLER_NUM = ConfKey.intType().key("proton.rpc.server.handler-num")
            .defaultValue(16)
            .doc("The threads that run the calls of an RPC server.").build();

    /**
     * No default, so an unset address reads null.
     */
    public static final ConfKey<String> META_SERVER_ADDRESS = ConfKey.stringType().key("proton.meta.server.address")
            .doc("The host:port of the meta server.").build();

    public static final ConfKey<Integer> DATA_SERVER_CHUNKS_IN_PACKET = ConfKey.intType().key("proton.data-server.chunks-in-packet")
            .defaultValue(64)
            .doc("How many chunks a data server sends in one packet.").build();

    /**
     * 1048576 is 1 MiB, the same default as the forward seek limit, but the two keys are set
     * separately.
     */
    public static final ConfKey<Integer> BLOCK_PAGE_SIZE = ConfKey.intType().key("proton.block.page-size")
            .defaultValue(1048576)
            .doc("The page size of a cached block, the largest chunk size.").build();

    /**
     * The value is a fully qualified class name, read as plain text.
     */
    public static final ConfKey<String> FS_CHECKSUM_GETTER_IMPL = ConfKey.stringType().key("proton.fs.checksum.getter.impl")
            .defaultValue("io.proton.fs.ProtonChecksum")
            .doc("The BaseChecksum class that builds file checksums.").build();

    /**
     * No default, so a scheme without this key reads null.
     */
    public static final DynConfKey<String> FS_CHECKSUM_TYPE = ConfKey.stringType().key("proton.%s.checksum.type")
            .doc("The checksum type of a scheme.").buildDyn();

    public static final DynConfKey<Integer> INIT_PARALLELISM_UPLOAD_PARTS = ConfKey.intType().key("fs.%s.multipart.upload.init-parallelism")
            .defaultValue(4)
            .doc("How many parts upload at once at first.").buildDyn();

    /**
     * No default, so an unset key reads null. By its description, null means neither DelayTime nor
     * AvgThroughput, so only the upload pool bounds the parts.
     */
    public static final DynConfKey<String> DYNAMIC_ADJUST_THROUGHPUT_STRATEGY = ConfKey.stringType().key("fs.%s.multipart.upload.adjust-strategy")
            .doc("DelayTime or AvgThroughput adjusts the parallel part uploads; with anything else only the upload pool bounds them.").buildDyn();

    /**
     * 1000 ms, so under DelayTime an average part delay above one second lowers the parallelism.
     */
    public static final DynConfKey<Long> WRITE_QOS_DELAY_THRESHOLD = ConfKey.longType().key("fs.%s.multipart.upload.delay-threshold-ms")
            .defaultValue(1000L)
            .doc("The average part delay, in milliseconds, above which DelayTime lowers the parallelism.").buildDyn();

    /**
     * 1.1 means throughput must grow by more than 10 percent before AvgThroughput raises the
     * parallelism.
     */
    public static final DynConfKey<Double> DYNAMIC_INCREASE_RATIO = ConfKey.doubleType().key("fs.%s.multipart.upload.increase-ratio")
            .defaultValue(1.1)
            .doc("The throughput growth over which AvgThroughput raises the parallelism.").buildDyn();

    /**
     * 0.9 means a fall of more than 10 percent lowers the parallelism.
     */
    public static final DynConfKey<Double> DYNAMIC_DECREASE_RATIO = ConfKey.doubleType().key("fs.%s.multipart.upload.decrease-ratio")
            .defaultValue(0.9)
            .doc("The throughput fall under which AvgThroughput lowers the parallelism.").buildDyn();

    /**
     * An int in milliseconds; the default of 1000 adjusts once a second.
     */
    public static final DynConfKey<Integer> DYNAMIC_THROUGHPUT_ADJUSTMENT_INTERVAL = ConfKey.intType().key("fs.%s.multipart.upload.adjust-interval-ms")
            .defaultValue(1000)
            .doc("How often, in milliseconds, the parallelism is adjusted.").buildDyn();
}
