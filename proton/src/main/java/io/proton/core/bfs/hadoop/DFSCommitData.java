/*
 * Commit record of a Hadoop-backed write. write emits tmp then dst as modified-UTF-8 strings, and
 * the DataInput constructor, which CommitData.decodeFrom calls, reads them back in that order.
 */
package io.proton.core.bfs.hadoop;

import io.proton.core.bfs.CommitData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A written temporary file and the destination it is renamed onto on commit.
 */
public class DFSCommitData implements CommitData {

    private final String tmp;
    private final String dst;

    public DFSCommitData(String tmp, String dst) {
        this.tmp = tmp;
        this.dst = dst;
    }

    public DFSCommitData(DataInput in) throws IOException {
        // Reads tmp before dst to mirror write; a different order would swap the two paths.
        this(in.readUTF(), in.readUTF());
    }

    public String tmp() {
        return tmp;
    }

    public String dst() {
        return dst;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(tmp);
        out.writeUTF(dst);
    }

    @Override
    public String toString() {
        return "DFSCommitData{tmp=" + tmp + ", dst=" + dst + "}";
    }
}
