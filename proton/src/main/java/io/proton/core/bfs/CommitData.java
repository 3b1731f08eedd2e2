package io.proton.core.bfs;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What a backend needs to commit or abort a written file. Encoded as the class name followed by
 * the fields the class writes; a class decodes through its public (DataInput) constructor.
 */
public interface CommitData {

    void write(DataOutput out) throws IOException;

    static void encodeTo(OutputStream out, CommitData data) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(out);
        // writeUTF limits the class name to 65535 encoded bytes.
        dataOut.writeUTF(data.getClass().getName());
        data.write(dataOut);
        // Flushes the wrapper but does not close it, so out stays open for the caller.
        dataOut.flush();
    }

    static CommitData decodeFrom(InputStream in) throws IOException {
        DataInputStream dataIn = new DataInputStream(in);
        String className = dataIn.readUTF();
        try {
            Class<? extends CommitData> clazz =
                Class.forName(className, false, CommitData.class.getClassLoader()).asSubclass(CommitData.class);
            // The constructor reads its fields from the same stream, right after the class name.
            return clazz.getConstructor(DataInput.class).newInstance(dataIn);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IOException("Cannot decode commit data of " + className, e);
        }
    }
}
