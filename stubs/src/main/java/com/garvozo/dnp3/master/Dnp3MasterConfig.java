/* Stand-in for the DNP3 master library: the settings of a master. */
package com.garvozo.dnp3.master;

import io.netty.channel.EventLoopGroup;
import io.netty.util.HashedWheelTimer;

import java.time.Duration;
import java.util.concurrent.ExecutorService;

/**
 * Where the outstation is (host, port, link addresses), how long to wait for a response, how large request fragments
 * may be, and the executor, event loop and timer the master runs on.
 */
public class Dnp3MasterConfig {

    private final String hostname;
    private final int port;
    private final String localAddress;
    private final Duration timeout;
    private final int sourceAddress;
    private final int destinationAddress;
    private final ExecutorService executor;
    private final EventLoopGroup eventLoop;
    private final HashedWheelTimer wheelTimer;
    private final int maxFragmentSize;

    private Dnp3MasterConfig(Builder builder) {
        this.hostname = builder.hostname;
        this.port = builder.port;
        this.localAddress = builder.localAddress;
        this.timeout = builder.timeout;
        this.sourceAddress = builder.sourceAddress;
        this.destinationAddress = builder.destinationAddress;
        this.executor = builder.executor;
        this.eventLoop = builder.eventLoop;
        this.wheelTimer = builder.wheelTimer;
        this.maxFragmentSize = builder.maxFragmentSize;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public int getSourceAddress() {
        return sourceAddress;
    }

    public int getDestinationAddress() {
        return destinationAddress;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public EventLoopGroup getEventLoop() {
        return eventLoop;
    }

    public HashedWheelTimer getWheelTimer() {
        return wheelTimer;
    }

    public int getMaxFragmentSize() {
        return maxFragmentSize;
    }

    public static class Builder {

        private final String hostname;
        private int port = 20000;
        private String localAddress = "";
        private Duration timeout = Duration.ofSeconds(5);
        private int sourceAddress = 3;
        private int destinationAddress = 4;
        private ExecutorService executor;
        private EventLoopGroup eventLoop;
        private HashedWheelTimer wheelTimer;
        private int maxFragmentSize = 2048;

        public Builder(String hostname) {
            this.hostname = hostname;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setLocalAddress(String localAddress) {
            this.localAddress = localAddress;
            return this;
        }

        public Builder setTimeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setSourceAddress(int sourceAddress) {
            this.sourceAddress = sourceAddress;
            return this;
        }

        public Builder setDestinationAddress(int destinationAddress) {
            this.destinationAddress = destinationAddress;
            return this;
        }

        /**
         * Accepted for the callers; the stand-in master sends unconfirmed user data only.
         */
        public Builder setLinkLayerConfirmationEnabled(boolean linkLayerConfirmationEnabled) {
            return this;
        }

        public Builder setExecutor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public Builder setEventLoop(EventLoopGroup eventLoop) {
            this.eventLoop = eventLoop;
            return this;
        }

        public Builder setWheelTimer(HashedWheelTimer wheelTimer) {
            this.wheelTimer = wheelTimer;
            return this;
        }

        public Builder setMaxFragmentSize(int maxFragmentSize) {
            this.maxFragmentSize = maxFragmentSize;
            return this;
        }

        public Dnp3MasterConfig build() {
            return new Dnp3MasterConfig(this);
        }
    }
}
