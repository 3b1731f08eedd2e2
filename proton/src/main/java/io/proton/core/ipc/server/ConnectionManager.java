package io.proton.core.ipc.server;

import io.proton.core.ipc.AbstractService;
import io.proton.shaded.io.netty.channel.Channel;
import io.proton.shaded.io.netty.channel.group.ChannelGroup;
import io.proton.shaded.io.netty.channel.group.DefaultChannelGroup;
import io.proton.shaded.io.netty.util.concurrent.GlobalEventExecutor;

/**
 * The server's open connections; closed ones leave the group by themselves, and stopping closes
 * the rest.
 */
public class ConnectionManager extends AbstractService {
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    @Override
    protected void doStart() {
    }

    @Override
    protected void doStop() {
        // Blocks until every open connection has closed; an interrupt does not cut the wait short.
        channels.close().awaitUninterruptibly();
    }

    void add(Channel channel) {
        // Called from the server's channelActive for each accepted connection.
        channels.add(channel);
    }
}
