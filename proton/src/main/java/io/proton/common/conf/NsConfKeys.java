/*
 * Declares the namespace configuration keys, each built through the ConfKey builder from a key
 * name, default value, documentation text and version tag. The keys cover the backend filesystem
 * class, block size, block replication, checksum algorithm and chunk size. The chunk size default
 * and its documented lower bound both come from MIN_CHUNK_SIZE.
 */
package io.proton.common.conf;

public class NsConfKeys {
    private NsConfKeys() {
    }

    /**
     * Smallest allowed chunk size in bytes, also used as the chunk-size default.
     */
    public static final int MIN_CHUNK_SIZE = 1024;

    public static final ConfKey<String> NS_BACKEND_FS_IMPL = ConfKey.stringType().key("backendfs.impl")
            .defaultValue("io.proton.core.bfs.object.ObjectBackendFS")
            .doc("The backend filesystem implementation class " +
                    "which must inherit io.proton.core.bfs.BackendFS.")
            .version("1.3.0").build();

    /**
     * The default of 134217728 bytes is 128 MiB (128 × 1024 × 1024).
     */
    public static final ConfKey<Integer> NS_BLOCK_SIZE = ConfKey.intType().key("block-size")
            .defaultValue(134217728)
            .doc("The namespace block size, which will be used for splitting a file to multiple blocks.")
            .version("1.3.0").build();

    public static final ConfKey<Integer> NS_BLOCK_REPLICATION = ConfKey.intType().key("block-replication")
            .defaultValue(1).doc("The number of the replicas of the block.").version("1.3.0").build();

    public static final ConfKey<String> NS_CHECKSUM_TYPE = ConfKey.stringType().key("checksum-type")
            .defaultValue("CRC32C")
            .doc("The checksum algorithm to verify the chunk data, which can be 'CRC32C' or 'CRC32' or 'NULL'. "
                    + "If it was set to 'NULL', the dataserver would not send checksum and the client will not check the data.")
            .version("1.3.0").build();

    /**
     * The power-of-two rule and the range up to ConfKeys.BLOCK_PAGE_SIZE appear only in the doc
     * text, and this declaration checks neither.
     */
    public static final ConfKey<Integer> NS_CHUNK_SIZE = ConfKey.intType().key("chunk-size")
            .defaultValue(MIN_CHUNK_SIZE)
            .doc(String.format("The size of a chunk. Each chunk will produce a checksum. " +
                    "It should be 2^n." +
                    "It should be more than or equal to:%d and less than or equal to:`%s`", MIN_CHUNK_SIZE, ConfKeys.BLOCK_PAGE_SIZE))
            .version("1.3.0").build();

}
