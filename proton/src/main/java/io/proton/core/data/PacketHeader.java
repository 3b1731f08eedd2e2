/*
 * Immutable header whose only constructor is private, so headers come from Builder. Each builder
 * setter returns the builder for chaining. build copies the current values, so one builder can
 * make several headers, and any field left unset is 0 or false.
 */
package io.proton.core.data;

import io.proton.shaded.com.google.common.base.MoreObjects;

/**
 * Header of a packet of the block read stream: its sequence number, data length and whether it
 * is the last one.
 */
public class PacketHeader {
    private final long seqNo;
    /**
     * An int, so one packet's data length is at most Integer.MAX_VALUE bytes.
     */
    private final int dataLen;
    private final boolean lastPacket;

    private PacketHeader(long seqNo, int dataLen, boolean lastPacket) {
        this.seqNo = seqNo;
        this.dataLen = dataLen;
        this.lastPacket = lastPacket;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long seqNo() {
        return seqNo;
    }

    public int dataLen() {
        return dataLen;
    }

    public boolean lastPacket() {
        return lastPacket;
    }

    @Override
    public String toString() {
        // Uses Guava's helper, giving e.g. PacketHeader{seqNo=3, dataLen=512, lastPacket=false}.
        return MoreObjects.toStringHelper(this)
                .add("seqNo", seqNo)
                .add("dataLen", dataLen)
                .add("lastPacket", lastPacket)
                .toString();
    }

    public static class Builder {
        private long seqNo;
        private int dataLen;
        private boolean lastPacket;

        public Builder seqNo(long seqNo) {
            this.seqNo = seqNo;
            return this;
        }

        public Builder dataLen(int dataLen) {
            this.dataLen = dataLen;
            return this;
        }

        public Builder lastPacket(boolean lastPacket) {
            this.lastPacket = lastPacket;
            return this;
        }

        public PacketHeader build() {
            return new PacketHeader(seqNo, dataLen, lastPacket);
        }
    }
}
