/*
 * Static converters between the program's entity objects and generated protobuf messages. They
 * cover block locations, block infos, file statuses, packet headers, checksum types, cache
 * statistics, endpoints and data-server views. Each list converter presizes an ArrayList and
 * applies the single-item converter in order, so output order matches input order. Enum
 * conversions either map by constant name or switch over the known constants and throw
 * IllegalStateException for any other value. The private constructor keeps the class from being
 * instantiated.
 */
package io.proton.core.util;

import io.proton.cache.CacheStat;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.Endpoint;
import io.proton.core.data.PacketHeader;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.server.DataServerState;
import io.proton.core.statistic.DataServerView;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto;

import java.util.ArrayList;
import java.util.List;

public class ProtobufUtils {


    private ProtobufUtils() {
    }

    /**
     * Only DIR and FILE are accepted; any other constant throws, which also makes toFileStatus
     * fail for that entry.
     */
    public static boolean isDir(BaseProto.FileStatus.INodeType type) {
        switch (type) {
            case DIR:
                return true;
            case FILE:
                return false;
            default:
                throw new IllegalStateException("Unknown file status type: " + type);
        }
    }

    public static BaseProto.BlockLocation toBlockLocationPB(BlockLocation location) {
        return BaseProto.BlockLocation.newBuilder()
            .setHost(location.host())
            .setPort(location.port())
            .build();
    }

    /**
     * Takes an array, since BlockInfo exposes its locations as an array; the result is used with
     * addAllLocations in toBlockInfoPB.
     */
    public static List<BaseProto.BlockLocation> toBlockLocationsPB(BlockLocation[] locations) {
        List<BaseProto.BlockLocation> ret = new ArrayList<>(locations.length);
        for (BlockLocation location : locations) {
            ret.add(toBlockLocationPB(location));
        }
        return ret;
    }

    public static BlockLocation toBlockLocation(BaseProto.BlockLocation locationPB) {
        return new BlockLocation(locationPB.getHost(), locationPB.getPort());
    }

    /**
     * Each location is converted as a nested BlockLocation message, keeping the array order.
     */
    public static BaseProto.BlockInfo toBlockInfoPB(BlockInfo blockInfo) {
        return BaseProto.BlockInfo.newBuilder()
            .setBlockId(blockInfo.blockId())
            .setOffset(blockInfo.offset())
            .addAllLocations(toBlockLocationsPB(blockInfo.locations()))
            .setNumBytes(blockInfo.numBytes())
            .build();
    }

    public static List<BaseProto.BlockInfo> toBlockInfosPB(List<BlockInfo> blockInfos) {
        List<BaseProto.BlockInfo> ret = new ArrayList<>(blockInfos.size());
        for (BlockInfo blockInfo : blockInfos) {
            ret.add(toBlockInfoPB(blockInfo));
        }
        return ret;
    }

    /**
     * Rebuilds the locations array with the same length and order as the repeated field, so a
     * round trip keeps replica order.
     */
    public static BlockInfo toBlockInfo(BaseProto.BlockInfo blockInfoPB) {
        BlockInfo.Builder builder = BlockInfo.builder()
            .blockId(blockInfoPB.getBlockId())
            .offset(blockInfoPB.getOffset()).numBytes(blockInfoPB.getNumBytes());
        List<BaseProto.BlockLocation> locationsPB = blockInfoPB.getLocationsList();
        BlockLocation[] locations = new BlockLocation[locationsPB.size()];
        for (int i = 0; i < locationsPB.size(); i++) {
            locations[i] = ProtobufUtils.toBlockLocation(locationsPB.get(i));
        }
        return builder.locations(locations).build();
    }

    public static List<BlockInfo> toBlockInfos(List<BaseProto.BlockInfo> blocks) {
        List<BlockInfo> ret = new ArrayList<>(blocks.size());
        for (BaseProto.BlockInfo block : blocks) {
            ret.add(ProtobufUtils.toBlockInfo(block));
        }
        return ret;
    }

    /**
     * Copies each field one to one; the inode type is reduced to a boolean through isDir.
     */
    public static FileStatus toFileStatus(BaseProto.FileStatus fileStatusPB) {
        return FileStatus.builder()
            .src(fileStatusPB.getSrc())
            .isDir(ProtobufUtils.isDir(fileStatusPB.getInodeType()))
            .mode(fileStatusPB.getMode())
            .group(fileStatusPB.getGroup())
            .owner(fileStatusPB.getOwner())
            .accessTime(fileStatusPB.getAccessTime())
            .modifiedTime(fileStatusPB.getModifiedTime())
            .length(fileStatusPB.getLength())
            .checksum(fileStatusPB.getChecksum())
            .blockSize(fileStatusPB.getBlockSize())
            .replication(fileStatusPB.getReplication())
            .build();
    }

    public static List<FileStatus> toFileStatuses(List<BaseProto.FileStatus> fileStatuses) {
        List<FileStatus> ret = new ArrayList<>(fileStatuses.size());
        for (BaseProto.FileStatus fileStatus : fileStatuses) {
            ret.add(ProtobufUtils.toFileStatus(fileStatus));
        }
        return ret;
    }

    public static DataServerProto.PacketHeader toPacketHeaderPB(PacketHeader packetHeader) {
        return DataServerProto.PacketHeader.newBuilder()
            .setSeqNo(packetHeader.seqNo())
            .setDataLen(packetHeader.dataLen())
            .setLastPacket(packetHeader.lastPacket())
            .build();
    }

    public static PacketHeader toPacketHeader(DataServerProto.PacketHeader packetHeaderPB) {
        return PacketHeader.builder()
            .seqNo(packetHeaderPB.getSeqNo())
            .dataLen(packetHeaderPB.getDataLen())
            .lastPacket(packetHeaderPB.getLastPacket())
            .build();
    }

    /**
     * Maps by constant name, so both enums must declare the same names; otherwise Enum.valueOf
     * throws IllegalArgumentException.
     */
    public static ChecksumType toChecksumType(DataServerProto.ChecksumType checksumTypePB) {
        return ChecksumType.valueOf(checksumTypePB.name());
    }

    public static DataServerProto.ChecksumType toChecksumTypePB(ChecksumType checksumType) {
        return DataServerProto.ChecksumType.valueOf(checksumType.name());
    }

    /**
     * Converts each view by building its endpoint, cache statistics and state with the helpers
     * below; an unknown state throws and aborts the whole list.
     */
    public static List<DataServerView> toDataServerViews(List<BaseProto.DataServerView> dataServerViewsPB) {
        List<DataServerView> dataServerViews = new ArrayList<>(dataServerViewsPB.size());
        for (BaseProto.DataServerView info : dataServerViewsPB) {
            DataServerView dataServerInfo = DataServerView.builder()
                .endpoint(toEndpoint(info.getEndpoint()))
                .cacheStat(toCacheStat(info.getCacheStat()))
                .dataServerState(toDataServerState(info.getState()))
                .lastTickTimeMills(info.getLastTickTimeMills())
                .build();
            dataServerViews.add(dataServerInfo);
        }
        return dataServerViews;
    }

    public static List<BaseProto.DataServerView> toDataServerViewsPB(List<DataServerView> dataServerViews) {
        List<BaseProto.DataServerView> dataServerInfosPB = new ArrayList<>(dataServerViews.size());
        for (DataServerView view : dataServerViews) {
            BaseProto.DataServerView dataServerInfo = BaseProto.DataServerView.newBuilder()
                .setEndpoint(toEndpointPB(view.endpoint()))
                .setCacheStat(toCacheStatPB(view.cacheStat()))
                .setState(toDataServerStatePB(view.state()))
                .setLastTickTimeMills(view.lastTickTimeMills())
                .build();
            dataServerInfosPB.add(dataServerInfo);
        }
        return dataServerInfosPB;
    }



    /**
     * The entity's cacheEntries goes into the message field cacheBlocks, and toCacheStat reads it
     * back into cacheEntries.
     */
    public static BaseProto.CacheStat toCacheStatPB(CacheStat cacheStat) {
        return BaseProto.CacheStat.newBuilder()
            .setName(cacheStat.name())
            .setTotalBytes(cacheStat.totalBytes())
            .setUsedBytes(cacheStat.usedBytes())
            .setCacheBytes(cacheStat.cacheBytes())
            .setCacheBlocks(cacheStat.cacheEntries())
            .setCacheMissCount(cacheStat.cacheMissCount())
            .setCacheHitCount(cacheStat.cacheHitCount())
            .setWriteBytes(cacheStat.writeBytes())
            .setReadBytes(cacheStat.readBytes())
            .build();
    }

    /**
     * Name, total and used bytes go through the constructor, while the other counters are set
     * through update calls. A field added to toCacheStatPB needs a matching update here to survive
     * a round trip.
     */
    public static CacheStat toCacheStat(BaseProto.CacheStat cacheStatPB) {
        CacheStat cacheStat = new CacheStat(cacheStatPB.getName(), cacheStatPB.getTotalBytes(), cacheStatPB.getUsedBytes());
        cacheStat.updateCacheBytes(cacheStatPB.getCacheBytes());
        cacheStat.updateCacheEntries(cacheStatPB.getCacheBlocks());
        cacheStat.updateCacheMissCount(cacheStatPB.getCacheMissCount());
        cacheStat.updateCacheHitCount(cacheStatPB.getCacheHitCount());
        cacheStat.updateWriteBytes(cacheStatPB.getWriteBytes());
        cacheStat.updateReadBytes(cacheStatPB.getReadBytes());
        return cacheStat;
    }

    public static BaseProto.Endpoint toEndpointPB(Endpoint endpoint) {
        return BaseProto.Endpoint.newBuilder()
            .setHost(endpoint.host())
            .setPort(endpoint.port())
            .build();
    }

    public static Endpoint toEndpoint(BaseProto.Endpoint endpoint) {
        return Endpoint.of(endpoint.getHost(), endpoint.getPort());
    }

    /**
     * Only OK and EXPIRED have a protobuf counterpart; any other state throws.
     */
    public static BaseProto.DataServerView.DataServerState toDataServerStatePB(DataServerState state) {
        switch (state) {
            case OK:
                return BaseProto.DataServerView.DataServerState.OK;
            case EXPIRED:
                return BaseProto.DataServerView.DataServerState.EXPIRED;
            default:
                throw new IllegalStateException("Unknow dataserverState type : " + state);
        }
    }

    /**
     * Mirror of toDataServerStatePB; any other protobuf state constant throws.
     */
    public static DataServerState toDataServerState(BaseProto.DataServerView.DataServerState state) {
        switch (state) {
            case OK:
                return DataServerState.OK;
            case EXPIRED:
                return DataServerState.EXPIRED;
            default:
                throw new IllegalStateException("Unknown dataserver state : " + state);
        }
    }

}
