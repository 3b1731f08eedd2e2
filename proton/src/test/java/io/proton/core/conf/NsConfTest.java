/*
 * Checks how ConfUtils.clientConf and NsConf.getNsConf layer settings. A key prefixed
 * proton.ns.<scheme>.<authority>. overrides the plain client key for that namespace only.
 * Per-scheme client keys override built-in defaults.
 */
package io.proton.core.conf;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NsConfTest {
    @Test
    public void namespaceSettingsOverrideClientSettings() {
        Configuration hadoopConf = new Configuration(false);
        hadoopConf.set("block-size", "4096");
        // Only nn1:8020 gets this override, so nn2:8020 below falls back to the plain 4096.
        hadoopConf.set("proton.ns.hdfs.nn1:8020.block-size", "1048576");
        hadoopConf.set("fs.hdfs.impl", "io.proton.fs.ProtonFileSystem");
        hadoopConf.set("proton.hdfs.list.batch-size", "7");
        Conf clientConf = ConfUtils.clientConf(hadoopConf);

        Conf ns1 = NsConf.getNsConf(clientConf, "hdfs", "nn1:8020");
        assertEquals(1048576, (int) ns1.get(NsConfKeys.NS_BLOCK_SIZE));
        // fs.hdfs.impl is set on the client but is absent from the namespace's Hadoop
        // configuration.
        assertNull(ns1.hadoopConf().get("fs.hdfs.impl"));
        assertEquals(4096, (int) NsConf.getNsConf(clientConf, "hdfs", "nn2:8020").get(NsConfKeys.NS_BLOCK_SIZE));
        // Replication is set nowhere, so the default 1 applies.
        assertEquals(1, (int) ns1.get(NsConfKeys.NS_BLOCK_REPLICATION));

        assertEquals(7, (int) clientConf.get(ConfKeys.LIST_BATCH_SIZE.format("hdfs")));
        // Only the hdfs batch size is configured, so tos keeps the default 1000.
        assertEquals(1000, (int) clientConf.get(ConfKeys.LIST_BATCH_SIZE.format("tos")));
        // With neither key set, getOr yields 4.
        assertEquals(4, (int) clientConf.getOr(ConfKeys.RPC_CLIENT_META_NETTY_EVENT_LOOP_NUM,
                ConfKeys.RPC_CLIENT_NETTY_EVENT_LOOP_NUM));
    }
}
