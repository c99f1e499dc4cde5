/*
 * Runs a TCP client connection through a netty channel state machine and passes received bytes,
 * gathered in a per-channel buffer, to a BufferEvaluator. The evaluator is configured with the
 * message delimiter settings and a payload handler. connect and disconnect only drive the state
 * machine, which calls TCPChannelActions to open and close channels. Every new channel gets a
 * fresh TCPChannelHandler and buffer, while the evaluator, settings and log are shared across
 * reconnects. The payload handler's tags, plus two optional write-back tags, are exposed through
 * getDriverTags. Tag quality and write-tag values depend on whether the state machine is currently
 * Connected.
 */
package com.garvozo.xopc.drivers.tcp;

import com.digitalpetri.netty.fsm.ChannelActions;
import com.digitalpetri.netty.fsm.ChannelFsm;
import com.digitalpetri.netty.fsm.ChannelFsmConfig;
import com.digitalpetri.netty.fsm.ChannelFsmFactory;
import com.digitalpetri.netty.fsm.Event;
import com.digitalpetri.netty.fsm.State;
import com.digitalpetri.strictmachine.FsmContext;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.xopc.driver.api.tags.DriverTag;
import com.garvozo.xopc.driver.api.tags.WritableDriverTag;
import com.garvozo.xopc.drivers.common.BufferEvaluator;
import com.garvozo.xopc.drivers.common.BufferEvaluatorImpl;
import com.garvozo.xopc.drivers.common.BufferUtil;
import com.garvozo.xopc.drivers.common.configuration.settings.TCPDriverSettings;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jetbrains.annotations.NotNull;

/**
 * A persistent TCP client connection that feeds received data into a {@link BufferEvaluator} and,
 * when write-back is enabled, exposes tags for writing messages back to the remote end.
 */
public class TCPConnection {

    /**
     * Filled only in the constructor: write-back tags first, then the payload handler's tags.
     */
    private final List<DriverTag> driverTags = Lists.newArrayList();
    private final LoggerEx log;

    /**
     * Created once and shared by every channel handler, so it outlives individual connections.
     */
    private final BufferEvaluator bufferEvaluator;
    private final ChannelFsm channelFsm;
    private final int port;
    private final TCPDriverSettings settings;

    /**
     * Wraps a log4j Logger by building a LoggerEx with the same name, then delegates to the main
     * constructor.
     */
    @Deprecated
    public TCPConnection(
        int port,
        TCPDriverSettings settings,
        Logger parentLog
    ) {
        this(port, settings, LoggerEx.newBuilder().build(parentLog.getName()));
    }

    /**
     * Builds the state machine, payload handler, evaluator and tag list; connect() must still be
     * called to start connecting.
     */
    public TCPConnection(
        int port,
        TCPDriverSettings settings,
        LoggerEx parentLog
    ) {
        this.port = port;
        this.settings = settings;

        // For example, parent name "drv" and port 5000 give the logger name
        // "drv.TCPConnection[5000]".
        this.log = LoggerEx.newBuilder()
            .build(String.format("%s.TCPConnection[%s]", parentLog.getName(), port));

        // The state machine is persistent and not lazy, and it runs its callbacks on the shared
        // OPC UA executor and scheduler.
        ChannelFsmConfig fsmConfig = ChannelFsmConfig.newBuilder()
            .setPersistent(true)
            .setLazy(false)
            .setChannelActions(new TCPChannelActions())
            .setExecutor(OpcUa.SHARED_EXECUTOR)
            .setScheduler(OpcUa.SHARED_SCHEDULED_EXECUTOR)
            .setLoggerName(log.getName())
            .build();

        this.channelFsm = ChannelFsmFactory.newChannelFsm(fsmConfig);

        // Reports GOOD while the state machine is Connected and status code 2156527616 in every
        // other state; this is evaluated on each call rather than cached.
        TagQuality tagQuality = () -> isConnected() ? StatusCode.GOOD : new StatusCode(2156527616L);

        // Null field and message delimiters become empty strings, so the handler and evaluator
        // never receive null.
        TCPPayloadHandler payloadHandler = new TCPPayloadHandler(
            settings.getFieldCount(),
            MoreObjects.firstNonNull(settings.getFieldDelimiter(), ""),
            port,
            tagQuality,
            log
        );

        this.bufferEvaluator = new BufferEvaluatorImpl(
            settings.getMessageDelimiterType(),
            MoreObjects.firstNonNull(settings.getMessageDelimiter(), ""),
            payloadHandler
        );

        // With port 5000 the write-back tag addresses are "5000/Writable" and
        // "5000/WritableBytes".
        if (settings.isWriteBackEnabled()) {
            driverTags.add(
                new MessageWriteTag(String.format("%s/Writable", port))
            );
            driverTags.add(
                new MessageBytesWriteTag(String.format("%s/WritableBytes", port))
            );
        }

        driverTags.addAll(payloadHandler.getDriverTags());
    }

    public void connect() {
        log.debugf("Connecting to %s:%s...", settings.getAddress(), port);
        channelFsm.connect();
    }

    public void disconnect() {
        log.debugf("Disconnecting from %s:%s...", settings.getAddress(), port);
        // Disconnect runs asynchronously, and a failure is only logged at debug level, never
        // thrown to the caller.
        channelFsm.disconnect().whenComplete((r, ex) -> {
            if (ex != null) {
                log.debugf(
                    "Error disconnecting from %s:%s. %s",
                    settings.getAddress(), port, ex.getMessage());
            }
        });
    }

    /**
     * Callbacks the state machine uses to open a channel and to close one.
     */
    private final class TCPChannelActions implements ChannelActions {
        @Override
        public CompletableFuture<Channel> connect(FsmContext<State, Event> ctx) {
            // This future completes when the connect attempt finishes; a later exceptionCaught in
            // the handler has no effect once it is already complete.
            CompletableFuture<Channel> channelFuture = new CompletableFuture<>();

            Bootstrap bootstrap = new Bootstrap()
                .group(OpcUa.SHARED_EVENT_LOOP)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(@NotNull Channel ch) {
                        // A negative inactivity timeout skips the read-timeout handler entirely.
                        if (settings.getInactivityTimeout() >= 0) {
                            ch.pipeline().addLast(
                                new ReadTimeoutHandler(settings.getInactivityTimeout(), TimeUnit.MILLISECONDS)
                            );
                        }

                        // Added after the timeout handler, so a ReadTimeoutException travels on to
                        // TCPChannelHandler.exceptionCaught.
                        ch.pipeline().addLast(
                            new TCPChannelHandler(TCPConnection.this, channelFuture)
                        );
                    }
                });

            // A negative connect timeout leaves netty's default in place.
            if (settings.getConnectTimeout() >= 0) {
                bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, settings.getConnectTimeout());
            }

            if (!TypeUtilities.isNullOrEmpty(settings.getLocalAddress())) {
                // Port 0 lets the system pick the local port, so only the local interface is
                // fixed.
                bootstrap.localAddress(settings.getLocalAddress(), 0);
            }

            bootstrap.connect(settings.getAddress(), port).addListener(given -> {
                ChannelFuture f = (ChannelFuture) given;
                if (f.isSuccess()) {
                    channelFuture.complete(f.channel());
                } else {
                    LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG, String.format(
                        "Error connecting to %s:%s. %s",
                        settings.getAddress(),
                        port,
                        f.cause().getMessage()));

                    // The failure is passed on through the future so the state machine sees the
                    // connect as failed.
                    channelFuture.completeExceptionally(f.cause());
                }
            });

            return channelFuture;
        }

        /**
         * The returned future completes on channel inactivity, on close completion, or
         * exceptionally on an exception; whichever happens first wins.
         */
        @Override
        public CompletableFuture<Void> disconnect(FsmContext<State, Event> ctx, Channel channel) {
            CompletableFuture<Void> disconnectFuture = new CompletableFuture<>();

            // Placed first in the pipeline, and its overrides don't forward channelInactive or
            // exceptionCaught to later handlers.
            channel.pipeline().addFirst(new ChannelInboundHandlerAdapter() {
                @Override
                public void channelInactive(@NotNull ChannelHandlerContext ctx) {
                    disconnectFuture.complete(null);
                }

                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                    disconnectFuture.completeExceptionally(cause);
                }
            });

            // Completes even if the close itself failed, so disconnect does not hang on a failed
            // close.
            channel.close().addListener(f -> disconnectFuture.complete(null));

            return disconnectFuture;
        }
    }

    /**
     * One instance per channel, adding each read to its own buffer before the shared evaluator
     * sees it.
     */
    private static class TCPChannelHandler extends SimpleChannelInboundHandler<ByteBuf> {

        private final LoggerEx log;
        private final TCPDriverSettings settings;
        private final BufferEvaluator bufferEvaluator;
        private final CompletableFuture<Channel> channelFuture;

        private ByteBuf buffer;

        public TCPChannelHandler(TCPConnection connection, CompletableFuture<Channel> channelFuture) {
            this.log = connection.log;
            this.settings = connection.settings;
            this.bufferEvaluator = connection.bufferEvaluator;
            this.channelFuture = channelFuture;

            // Starts at 2048 bytes and can grow to at most 1048576 bytes.
            this.buffer = Unpooled.buffer(2048, 1048576);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
            // Example with the maximum 1048576: if 1046000 bytes are held, 2576 remain writable; a
            // 4000-byte read clears the buffer and then writes. A read over 1048576 bytes drops
            // both the read and the buffer.
            if (msg.readableBytes() <= buffer.maxCapacity()) {
                if (msg.readableBytes() > buffer.maxWritableBytes()) {
                    log.errorf(
                        "Readable bytes (%d) larger than max writable bytes (%d); buffered data will be discarded.",
                        msg.readableBytes(),
                        buffer.maxWritableBytes()
                    );

                    buffer.clear();
                }

                buffer.writeBytes(msg);
                bufferEvaluator.evaluateBuffer(buffer);
                // The field is reassigned to whatever BufferUtil.trim returns, so it may refer to
                // a new ByteBuf after each read.
                buffer = BufferUtil.trim(buffer);
            } else {
                log.errorf(
                    "Readable bytes (%d) larger than buffer capacity (%d); incoming and buffered data will be discarded.",
                    msg.readableBytes(),
                    buffer.maxCapacity()
                );

                buffer.clear();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            if (cause instanceof ReadTimeoutException) {
                String message = String.format("Read timed out after %sms of inactivity; reconnecting.", settings.getInactivityTimeout());
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, message);
            } else {
                log.error("Exception caught; connection lost. ", cause);
            }

            // Has no effect if the connect future already succeeded; closing the channel is what
            // ends this connection.
            channelFuture.completeExceptionally(cause);
            ctx.close();
        }
    }

    public boolean isConnected() {
        return channelFsm.getState() == State.Connected;
    }

    /**
     * Returns a copy so callers cannot change the internal list.
     */
    public ImmutableList<DriverTag> getDriverTags() {
        return ImmutableList.copyOf(driverTags);
    }

    /**
     * String write-back tag that sends text on the current channel and keeps the last value
     * written.
     */
    private class MessageWriteTag implements WritableDriverTag {

        /**
         * Volatile because writes store it and readers may read it on other threads.
         */
        private volatile DataValue value = new DataValue(new Variant(""));

        private final String address;

        private MessageWriteTag(String address) {
            this.address = address;
        }

        @Override
        public StatusCode setValue(DataValue value) {
            Channel channel;

            try {
                channel = channelFsm.getChannel(false).get();
            } catch (Exception ignored) {
                // If the current channel can't be obtained, nothing is sent and the stored value
                // stays unchanged.
                return new StatusCode(2156527616L);
            }

            try {
                String s = (String) TypeUtilities.coerce(value.getValue().getValue(), String.class);

                // An empty string is not sent but is still stored and reported as GOOD.
                if (s.length() > 0) {
                    // For example, value "A\tB" with delimiter "\r\n", written as backslash
                    // sequences, is sent as A, tab, B, CR, LF in UTF-8.
                    s = prepareValue(s) + prepareValue(MoreObjects.firstNonNull(settings.getWriteBackDelimiter(), ""));
                    ByteBuf buf = Unpooled.wrappedBuffer(s.getBytes(StandardCharsets.UTF_8));

                    // A positive timeout bounds the wait; zero or negative waits until the write
                    // completes. A timeout throws, is caught below, and returns BAD without
                    // storing the value.
                    int writeTimeout = settings.getWriteTimeout();
                    if (writeTimeout > 0) {
                        channel.writeAndFlush(buf).get(writeTimeout, TimeUnit.MILLISECONDS);
                    } else {
                        channel.writeAndFlush(buf).get();
                    }
                }

                // Stored only after the send has finished, or after an empty string was skipped.
                this.value = value;

                return StatusCode.GOOD;
            } catch (Throwable t) {
                log.error("Error writing to tag.", t);
                return StatusCode.BAD;
            }
        }

        /**
         * Turns the two-character sequences backslash plus r, n, t, f or b into those control
         * characters, and backslash plus s into a space.
         */
        private String prepareValue(String value) {
            value = value.replace("\\r", "\r");
            value = value.replace("\\n", "\n");
            value = value.replace("\\t", "\t");
            value = value.replace("\\f", "\f");
            value = value.replace("\\b", "\b");
            value = value.replace("\\s", " ");

            return value;
        }

        @Override
        public String getAddress() {
            return this.address;
        }

        @Override
        public BuiltinDataType getDataType() {
            return BuiltinDataType.String;
        }

        @Override
        public DataValue getValue() {
            // The stored value is shown only while connected; otherwise the tag reports status
            // 2156527616.
            return isConnected() ? value : new DataValue(2156527616L);
        }
    }

    /**
     * Byte-string write-back tag that sends raw bytes unchanged, with no delimiter added.
     */
    private class MessageBytesWriteTag implements WritableDriverTag {

        /**
         * Starts as a null ByteString rather than an empty one.
         */
        private volatile DataValue value = new DataValue(new Variant(ByteString.NULL_VALUE));

        private final String address;

        private MessageBytesWriteTag(String address) {
            this.address = address;
        }

        @Override
        public StatusCode setValue(DataValue value) {
            Channel channel;

            try {
                channel = channelFsm.getChannel(false).get();
            } catch (Exception ignored) {
                return new StatusCode(2156527616L);
            }

            try {
                Object o = value.getValue().getValue();

                if (o instanceof ByteString) {
                    // bytesOrEmpty turns a null ByteString into an empty array, which sends
                    // nothing but is still stored as GOOD.
                    byte[] bs = ((ByteString) o).bytesOrEmpty();

                    if (bs.length > 0) {
                        ByteBuf buf = Unpooled.wrappedBuffer(bs);

                        int writeTimeout = settings.getWriteTimeout();
                        if (writeTimeout > 0) {
                            channel.writeAndFlush(buf).get(writeTimeout, TimeUnit.MILLISECONDS);
                        } else {
                            channel.writeAndFlush(buf).get();
                        }
                    }

                    this.value = value;

                    return StatusCode.GOOD;
                } else {
                    // A value that is not a ByteString is rejected, and the stored value stays
                    // unchanged.
                    log.errorf("Expected ByteString, received %s instead", o);
                    return StatusCode.BAD;
                }
            } catch (Throwable t) {
                log.error("Error writing to tag.", t);
                return StatusCode.BAD;
            }
        }

        @Override
        public String getAddress() {
            return this.address;
        }

        @Override
        public BuiltinDataType getDataType() {
            return BuiltinDataType.ByteString;
        }

        @Override
        public DataValue getValue() {
            // As with the string tag, the last written value is visible only while connected.
            return isConnected() ? value : new DataValue(2156527616L);
        }
    }

    /**
     * Lets the payload handler ask for the current connection-based status whenever it needs it.
     */
    public interface TagQuality {
        StatusCode getQuality();
    }
}
