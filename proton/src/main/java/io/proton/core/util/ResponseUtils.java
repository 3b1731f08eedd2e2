package io.proton.core.util;

import io.proton.core.error.CommonCode;
import io.proton.core.error.MetaCode;
import io.proton.core.error.ReturnCode;
import io.proton.shaded.com.google.common.base.Throwables;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.BaseProto;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;

/**
 * Both directions of the RPC error mapping: a server-side failure becomes a response code, and a
 * remote code becomes the matching IOException on the client.
 */
public class ResponseUtils {

    /**
     * Failures that travel as their own MetaCode and come back as the same exception type.
     */
    private enum Mapped {
        /**
         * Each constant is matched both by code on the client and by exception type on the server.
         * Codes and types should each appear once.
         */
        NOT_EXISTS(MetaCode.NOT_EXISTS, FileNotFoundException.class, FileNotFoundException::new),
        ALREADY_EXISTS(MetaCode.ALREADY_EXISTS, FileAlreadyExistsException.class, FileAlreadyExistsException::new),
        PARENT_NOT_DIR(MetaCode.PARENT_NOT_DIR, ParentNotDirectoryException.class, ParentNotDirectoryException::new),
        DIR_NOT_EMPTY(MetaCode.DIR_NOT_EMPTY, PathIsNotEmptyDirectoryException.class,
                message -> new PathIsNotEmptyDirectoryException(message) {
                    // The constructor takes a path and quotes it; the remote message is kept as it is.
                    @Override
                    public String getMessage() {
                        return message;
                    }
                });

        private final MetaCode code;
        private final Class<? extends IOException> type;
        private final Function<String, IOException> create;

        Mapped(MetaCode code, Class<? extends IOException> type, Function<String, IOException> create) {
            this.code = code;
            this.type = type;
            this.create = create;
        }
    }

    private ResponseUtils() {
    }

    /**
     * The answer to a failed call. A ServiceException, the way a blocking service reports a
     * failure, is replaced by its cause. Unmapped failures are INTERNAL_ERROR, timeouts TIMEOUT.
     */
    public static BaseProto.ResponseHeader errorHeader(String requestId, Throwable t, boolean debug) {
        // Only a ServiceException with a cause is unwrapped. One without a cause keeps its own
        // class and message.
        Throwable e = t instanceof ServiceException && t.getCause() != null ? t.getCause() : t;
        // TimeoutException is checked first, but any Mapped type matched below overrides it.
        ReturnCode code = (e instanceof TimeoutException ? CommonCode.TIMEOUT : CommonCode.INTERNAL_ERROR).returnCode();
        // The loop does not stop at a match, so the last matching constant wins. A subclass must
        // come after its superclass to keep its own code.
        for (Mapped m : Mapped.values()) {
            if (m.type.isInstance(e)) {
                code = m.code.returnCode();
            }
        }
        BaseProto.ResponseHeader.Builder header = BaseProto.ResponseHeader.newBuilder()
                .setRequestId(requestId)
                .setCode(code.code())
                .setMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getName())
                .setExceptionClass(e.getClass().getName());
        if (debug) {
            // The stack is sent only with debug. toRemoteException turns it into the cause.
            header.setStack(Throwables.getStackTraceAsString(e));
        }
        return header.build();
    }

    /**
     * The mapped codes give their IOException type, any other code an IOException; both carry the
     * remote message. With debug the remote stack is the cause.
     */
    public static Throwable toRemoteException(BaseProto.ResponseHeader header, boolean debug) {
        // This is the result for any code not in Mapped, including TIMEOUT and INTERNAL_ERROR.
        IOException e = new IOException(header.getMessage());
        for (Mapped m : Mapped.values()) {
            if (m.code.code() == header.getCode()) {
                e = m.create.apply(header.getMessage());
            }
        }
        if (debug && !header.getStack().isEmpty()) {
            // The remote class and stack travel as text in the cause's message. No server
            // exception object is rebuilt.
            e.initCause(new IOException("Remote " + header.getExceptionClass() + ": " + header.getStack()));
        }
        return e;
    }

    /**
     * Whether the failure is one of the types a mapped code comes back as.
     */
    static boolean isMapped(Throwable e) {
        for (Mapped m : Mapped.values()) {
            if (m.type.isInstance(e)) {
                return true;
            }
        }
        return false;
    }
}
