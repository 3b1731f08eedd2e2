package io.proton.core.ipc.codec;

import io.proton.shaded.io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * Cuts the inbound bytes into frames of a 4-byte length and that many bytes; the length is
 * stripped.
 */
public class LengthBasedDecoder extends LengthFieldBasedFrameDecoder {
    public LengthBasedDecoder() {
        // Arguments: maximum frame length, length field at offset 0, 4 bytes long, no adjustment,
        // and 4 bytes skipped, so the length is dropped.
        super(Integer.MAX_VALUE, 0, 4, 0, 4);
    }
}
