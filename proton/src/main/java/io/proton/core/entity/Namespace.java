/*
 * Describes a namespace identified by its id, scheme and name, together with its configuration.
 * Block size and replication are read once from that configuration in the constructor and
 * range-checked, so any existing instance holds values within the bounds below. Two namespaces are
 * equal when id, scheme and name match, whatever their configuration.
 */
package io.proton.core.entity;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Objects;

public class Namespace {
    public static int MIN_BLOCK_SIZE = 512;
    /**
     * 512 MiB, that is 536870912 bytes; together with MIN_BLOCK_SIZE this bounds blockSize
     * inclusively, so 512 passes and 511 fails.
     */
    public static int MAX_BLOCK_SIZE = 512 * 1024 * 1024;

    private final short id;
    private final String scheme;
    private final String name;

    private final Conf conf;

    private final int blockSize;
    private final int replication;

    private Namespace(short id, String scheme, String name, Conf conf) {
        this.id = id;
        this.scheme = scheme;
        this.name = name;
        this.conf = conf;
        // Both values are read before the checks below, so the checks see what the conf held at
        // this moment. A failing check throws IllegalArgumentException and no instance is created.
        this.blockSize = conf.get(NsConfKeys.NS_BLOCK_SIZE);
        this.replication = conf.get(NsConfKeys.NS_BLOCK_REPLICATION);

        Preconditions.checkArgument(id >= 0, "Namespace id should not be negative number");
        // Any slash is rejected; for example, the name "a/b" fails.
        Preconditions.checkArgument(!name.contains("/"),
                "Name cannot contain any slash: %s", name);
        Preconditions.checkArgument(blockSize >= MIN_BLOCK_SIZE,
                "Block size %s must be >= %s", blockSize, MIN_BLOCK_SIZE);
        Preconditions.checkArgument(blockSize <= MAX_BLOCK_SIZE,
                "Block size %s must be <= %s", blockSize, MAX_BLOCK_SIZE);
        Preconditions.checkArgument(replication >= 1,
                "Replication %s must be >= 1", replication);
    }

    public static Namespace of(short id, String scheme, String name, Conf conf) {
        return new Namespace(id, scheme, name, conf);
    }

    public short id() {
        return id;
    }

    public String scheme() {
        return scheme;
    }

    public String name() {
        return name;
    }

    public Conf conf() {
        return conf;
    }

    public Map<String, String> props() {
        return conf.unmodifiableMap();
    }

    public int blockSize() {
        return blockSize;
    }

    public int replication() {
        return replication;
    }

    /**
     * Derives the key from scheme and name only; the id takes no part.
     */
    public String asKey() {
        return MetaURI.nsKey(scheme, name);
    }

    @Override
    public int hashCode() {
        // Only the identity fields are hashed, matching equals(); conf, block size and replication
        // are ignored.
        return Objects.hash(id, scheme, name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Namespace)) return false;
        Namespace ns = (Namespace) o;
        return Objects.equals(id, ns.id) && Objects.equals(scheme, ns.scheme) && Objects.equals(name, ns.name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("scheme", scheme)
                .add("name", name)
                .add("props", conf.unmodifiableMap())
                .toString();
    }
}
