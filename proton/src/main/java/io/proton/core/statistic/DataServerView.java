/*
 * An immutable snapshot of one data server for statistics, assembled field by field through
 * Builder and printed with all four fields by toString. The builder holds mutable copies of the
 * same fields and build copies them into a new view, so one builder can produce several views.
 */
package io.proton.core.statistic;

import io.proton.cache.CacheStat;
import io.proton.common.util.Endpoint;
import io.proton.core.meta.server.DataServerState;
import io.proton.shaded.com.google.common.base.MoreObjects;

/**
 * A data server's endpoint, cache statistics, state and time of its last tick.
 */
public class DataServerView {
    private final Endpoint endpoint;
    private final CacheStat cacheStat;
    private final DataServerState state;
    /**
     * The time of the data server's last tick; the meta server state relies on ticks to tell OK
     * from EXPIRED.
     */
    private final long lastTickTimeMills;

    private DataServerView(Endpoint endpoint, CacheStat cacheStat, DataServerState state, long lastTickTimeMills) {
        this.endpoint = endpoint;
        this.cacheStat = cacheStat;
        this.state = state;
        this.lastTickTimeMills = lastTickTimeMills;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Endpoint endpoint() {
        return endpoint;
    }

    public CacheStat cacheStat() {
        return cacheStat;
    }

    public DataServerState state() {
        return state;
    }

    public long lastTickTimeMills() {
        return lastTickTimeMills;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("endpoint", endpoint)
                .add("cacheStat", cacheStat)
                .add("state", state)
                .add("lastTickTimeMills", lastTickTimeMills)
                .toString();
    }

    /**
     * Nothing is required: a field never set stays null, or 0 for the tick time, and build does
     * not check for that.
     */
    public static class Builder {
        private Endpoint endpoint;
        private CacheStat cacheStat;
        private DataServerState state;
        private long lastTickTimeMills;

        public Builder endpoint(Endpoint endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder cacheStat(CacheStat cacheStat) {
            this.cacheStat = cacheStat;
            return this;
        }

        /**
         * Sets the field read back through state(); the setter and the accessor have different
         * names.
         */
        public Builder dataServerState(DataServerState state) {
            this.state = state;
            return this;
        }

        public Builder lastTickTimeMills(long lastTickTimeMills) {
            this.lastTickTimeMills = lastTickTimeMills;
            return this;
        }

        public DataServerView build() {
            return new DataServerView(endpoint, cacheStat, state, lastTickTimeMills);
        }
    }
}
