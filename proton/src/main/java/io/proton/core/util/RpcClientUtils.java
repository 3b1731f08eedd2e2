package io.proton.core.util;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.net.HostAndPort;
import io.proton.shaded.com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcClientUtils {
    private static final Logger LOG = LoggerFactory.getLogger(RpcClientUtils.class);

    private RpcClientUtils() {
    }

    /**
     * Runs the call, retrying a failure up to maxRetryTimes more times. A remote error that maps to
     * its own IOException (file not found, already exists, ...) is the answer and is never retried;
     * unchecked exceptions are not retried either. A ServiceException is unwrapped to its
     * IOException cause.
     */
    public static <T> T retryableRpcCall(Callable<T> call, int maxRetryTimes) throws IOException {
        // maxRetryTimes 2 allows up to 3 calls. Zero or less allows exactly one.
        for (int retries = 0; ; retries++) {
            try {
                return call.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // A ServiceException whose cause is not an IOException is wrapped whole. A checked
                // non-IO exception is wrapped too.
                IOException ioe = e instanceof ServiceException && e.getCause() instanceof IOException
                        ? (IOException) e.getCause()
                        : e instanceof IOException ? (IOException) e : new IOException(e);
                if (retries >= maxRetryTimes || ResponseUtils.isMapped(ioe)) {
                    throw ioe;
                }
                // There is no delay between attempts; the next call starts right away.
                LOG.warn("Rpc call failed, retry {} of {}: {}", retries + 1, maxRetryTimes, ioe.toString());
            }
        }
    }

    /**
     * Builds the stub from the meta server's "host:port" in META_SERVER_ADDRESS.
     */
    public static <S> S createMetaStub(Conf conf, Function<Endpoint, S> stubFactory) {
        String address = Preconditions.checkNotNull(conf.get(ConfKeys.META_SERVER_ADDRESS), "%s is not set", ConfKeys.META_SERVER_ADDRESS);
        // fromString accepts a host without a port, but getPort then throws IllegalStateException.
        // The port must be given.
        HostAndPort hostAndPort = HostAndPort.fromString(address);
        return stubFactory.apply(Endpoint.of(hostAndPort.getHost(), hostAndPort.getPort()));
    }
}
