package io.proton.core.ipc.codec;

import io.proton.shaded.io.netty.handler.codec.LengthFieldPrepender;

/**
 * Prepends the 4-byte length of each outbound frame.
 */
public class LengthBasedEncoder extends LengthFieldPrepender {
    public LengthBasedEncoder() {
        // The length counts only the payload, not its own 4 bytes, which matches the zero
        // adjustment in the decoder.
        super(4);
    }
}
