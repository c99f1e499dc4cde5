/*
 * Keeps a TCP client connection to a configured address and port, feeds each received chunk into a
 * message-splitting evaluator, and exposes tags for parsed fields and for outgoing writes. The
 * constructor builds a channel state machine whose channel actions open sockets through a Netty
 * bootstrap on a shared event loop. Each new channel gets an optional read-timeout handler and a
 * handler that accumulates bytes in a bounded buffer before evaluation. Tag quality and the write
 * tags consult the state machine's current state and channel, so they report not-connected
 * whenever it is outside Connected; connect and disconnect only drive the state machine.
 */
package com.garvozo.xopc.drivers.tcp;

import com.digitalpetri.fsm.FsmContext;
import com.digitalpetri.netty.fsm.ChannelActions;
import com.digitalpetri.netty.fsm.ChannelFsm;
import com.digitalpetri.netty.fsm.ChannelFsmConfig;
import com.digitalpetri.netty.fsm.ChannelFsmFactory;
import com.digitalpetri.netty.fsm.Event;
import com.digitalpetri.netty.fsm.State;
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
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

public class TCPConnection {

    /**
     * Filled only in the constructor: the two write tags first when writing is enabled, then the
     * payload handler's tags.
     */
    private final List<DriverTag> driverTags = Lists.newArrayList();

    private final LoggerEx log;
    private final BufferEvaluator bufferEvaluator;
    /**
     * Shared by connect/disconnect, isConnected and both write tags, which fetch the current
     * channel from it.
     */
    private final ChannelFsm channelFsm;

    private final int port;
    private final TcpDeviceConfig config;

    @Deprecated
    public TCPConnection(int port, TcpDeviceConfig config, Logger parentLog) {
        // Adapts a log4j Logger by building a LoggerEx with the same name.
        this(port, config, LoggerEx.newBuilder().build(parentLog.getName()));
    }

    public TCPConnection(int port, TcpDeviceConfig config, LoggerEx parentLog) {
        this.port = port;
        this.config = config;

        // With parent name "drivers.tcp" and port 5000 this gives
        // "drivers.tcp.TCPConnection[5000]".
        log = LoggerEx.newBuilder().build(String.format("%s.TCPConnection[%s]", parentLog.getName(), port));

        // Persistent and non-lazy; the channel handler's read-timeout message announces a
        // reconnect, which depends on this setting.
        var fsmConfig = ChannelFsmConfig.newBuilder()
            .setPersistent(true)
            .setLazy(false)
            .setChannelActions(new TCPChannelActions())
            .setExecutor(OpcUa.SHARED_EXECUTOR)
            .setScheduler(OpcUa.SHARED_SCHEDULED_EXECUTOR)
            .setLoggerName(log.getName())
            .build();

        channelFsm = ChannelFsmFactory.newChannelFsm(fsmConfig);

        // Evaluated on each call, so parsed tags track the live connection state instead of a
        // snapshot.
        TagQuality tagQuality = () -> isConnected() ? StatusCode.GOOD : new StatusCode(StatusCodes.Bad_NotConnected);

        // A null field or message delimiter is replaced by "", because firstNonNull needs a
        // non-null fallback.
        TCPPayloadHandler payloadHandler = new TCPPayloadHandler(
            config.message().fieldCount(),
            MoreObjects.firstNonNull(config.message().fieldDelimiter(), ""),
            port,
            tagQuality,
            log
        );

        bufferEvaluator = new BufferEvaluatorImpl(
            config.message().messageDelimiterType(),
            MoreObjects.firstNonNull(config.message().messageDelimiter(), ""),
            payloadHandler
        );

        // For port 5000 the addresses are "5000/Writable" and "5000/WritableBytes".
        if (config.write().enabled()) {
            driverTags.add(new MessageWriteTag(String.format("%s/Writable", port)));
            driverTags.add(new MessageBytesWriteTag(String.format("%s/WritableBytes", port)));
        }

        driverTags.addAll(payloadHandler.getDriverTags());
    }

    public void connect() {
        log.debugf("Connecting to %s:%s...", config.connectivity().address(), port);
        channelFsm.connect();
    }

    public void disconnect() {
        log.debugf("Disconnecting from %s:%s...", config.connectivity().address(), port);

        // The returned future is discarded; a failed disconnect is only logged at debug level.
        var ignored = channelFsm.disconnect()
            .whenComplete((r, ex) -> {
                if (ex != null) {
                    log.debugf(
                        "Error disconnecting from %s:%s. %s",
                        config.connectivity().address(),
                        port,
                        ex.getMessage()
                    );
                }
            });
    }

    private final class TCPChannelActions implements ChannelActions {

        @Override
        public CompletableFuture<Channel> connect(FsmContext<State, Event> fsmContext) {
            var channelFuture = new CompletableFuture<Channel>();

            var bootstrap = new Bootstrap()
                .group(OpcUa.SHARED_EVENT_LOOP)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(@NonNull Channel ch) {
                        // A negative inactivity timeout skips the read-timeout handler, so an idle
                        // connection is never closed for silence.
                        if (config.connectivity().inactivityTimeout() >= 0) {
                            ch.pipeline().addLast(
                                new ReadTimeoutHandler(
                                    config.connectivity().inactivityTimeout(), TimeUnit.MILLISECONDS
                                )
                            );
                        }

                        // Added after the timeout handler, so it receives the ReadTimeoutException
                        // through exceptionCaught.
                        ch.pipeline().addLast(
                            new TCPChannelHandler(TCPConnection.this, channelFuture)
                        );
                    }
                });

            // A negative connect timeout leaves Netty's default connect timeout in place.
            if (config.connectivity().connectTimeout() >= 0) {
                bootstrap.option(
                    ChannelOption.CONNECT_TIMEOUT_MILLIS,
                    config.connectivity().connectTimeout()
                );
            }

            if (!TypeUtilities.isNullOrEmpty(config.connectivity().localAddress())) {
                // Port 0 lets the operating system pick the local port while binding to the
                // configured local address.
                bootstrap.localAddress(config.connectivity().localAddress(), 0);
            }

            bootstrap.connect(config.connectivity().address(), port)
                .addListener((GenericFutureListener<? extends Future<? super Void>>) future -> {
                    ChannelFuture f = (ChannelFuture) future;
                    if (f.isSuccess()) {
                        channelFuture.complete(f.channel());
                    } else {
                        // The failure is logged through LogUtil.logOncePerMinute with both an
                        // ERROR and a DEBUG level, then the future fails so the state machine
                        // receives the cause.
                        LogUtil.logOncePerMinute(
                            log,
                            Level.ERROR,
                            Level.DEBUG,
                            String.format(
                                "Error connecting to %s:%s. %s",
                                config.connectivity().address(),
                                port,
                                f.cause().getMessage()
                            )
                        );
                        channelFuture.completeExceptionally(f.cause());
                    }
                });

            return channelFuture;
        }

        @Override
        public CompletableFuture<Void> disconnect(FsmContext<State, Event> ctx, Channel channel) {
            var disconnectFuture = new CompletableFuture<Void>();

            // Placed first in the pipeline so it sees channelInactive and exceptions before other
            // handlers.
            channel.pipeline().addFirst(new ChannelInboundHandlerAdapter() {
                @Override
                public void channelInactive(@NonNull ChannelHandlerContext ctx) {
                    disconnectFuture.complete(null);
                }

                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                    disconnectFuture.completeExceptionally(cause);
                }
            });

            channel.close()
                .addListener((GenericFutureListener<? extends Future<? super Void>>) f ->
                    disconnectFuture.complete(null)
                );

            return disconnectFuture;
        }

    }

    /**
     * One instance per channel; it owns the accumulation buffer for that channel and releases it
     * when removed.
     */
    private static class TCPChannelHandler extends SimpleChannelInboundHandler<ByteBuf> {
        private final LoggerEx log;
        private final TcpDeviceConfig config;
        private final BufferEvaluator bufferEvaluator;
        private final CompletableFuture<Channel> channelFuture;

        /**
         * Starts at 2048 bytes, may grow to 1,048,576; the field is reassigned after every trim.
         */
        private ByteBuf buffer;

        public TCPChannelHandler(TCPConnection connection, CompletableFuture<Channel> channelFuture) {
            this.log = connection.log;
            this.config = connection.config;
            this.bufferEvaluator = connection.bufferEvaluator;
            this.channelFuture = channelFuture;

            this.buffer = Unpooled.buffer(2048, 1_048_576);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
            // Example: 1,000,000 unread bytes are buffered, so maxWritableBytes is 48,576; a
            // 100,000-byte chunk fits the capacity but not the space, so the buffer is cleared and
            // only the new chunk is kept. A 2,000,000-byte chunk takes the else branch and nothing
            // is kept.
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
                // The evaluator sees all bytes accumulated so far, including any left over from
                // earlier reads.
                bufferEvaluator.evaluateBuffer(buffer);

                // Trim not-read bytes
                buffer = BufferUtil.trim(buffer);
            } else {
                // The incoming ByteBuf is still released afterwards by
                // SimpleChannelInboundHandler, so dropping it here does not leak.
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
            // Raised by ReadTimeoutHandler when no data arrives within the inactivity timeout.
            if (cause instanceof ReadTimeoutException) {
                var message = String.format(
                    "Read timed out after %sms of inactivity; reconnecting.",
                    config.connectivity().inactivityTimeout()
                );
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, message);
            } else {
                log.error("Exception caught; connection lost. ", cause);
            }

            // Only affects the future if the connect step has not completed it yet; closing the
            // channel is what ends the connection.
            channelFuture.completeExceptionally(cause);
            ctx.close();
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            // The null check makes release happen once even if removal is signalled again.
            if (buffer != null) {
                buffer.release();
                buffer = null;
            }

            super.handlerRemoved(ctx);
        }
    }

    public boolean isConnected() {
        // Any state other than Connected, including connecting or reconnecting, reads as
        // disconnected.
        return channelFsm.getState() == State.Connected;
    }

    public ImmutableList<DriverTag> getDriverTags() {
        // A copy, so callers cannot change the connection's own list.
        return ImmutableList.copyOf(driverTags);
    }

    @FunctionalInterface
    public interface TagQuality {
        StatusCode getQuality();
    }

    private class MessageWriteTag implements WritableDriverTag {
        private final String address;

        /**
         * Reported until a write succeeds; replaced only after a successful or empty write.
         */
        private volatile DataValue value = new DataValue(new Variant(""));

        private MessageWriteTag(String address) {
            this.address = address;
        }

        @Override
        public StatusCode setValue(DataValue value) {
            Channel channel;
            try {
                // Blocks until the state machine yields a channel; any failure to obtain it is
                // reported as Bad_NotConnected.
                channel = channelFsm.getChannel(false).get();
            } catch (Exception ignored) {
                return new StatusCode(StatusCodes.Bad_NotConnected);
            }

            try {
                // this should always be a string value because this tag is type String
                String s = (String) TypeUtilities.coerce(value.getValue().getValue(), String.class);

                // An empty value writes nothing but still succeeds and updates the read value
                if (!s.isEmpty()) {
                    // Example: value "PING" and configured delimiter "\r\n" typed as backslash
                    // sequences become PING followed by a real carriage return and line feed, sent
                    // as UTF-8.
                    s = prepareValue(s) + prepareValue(MoreObjects.firstNonNull(config.write().delimiter(), ""));
                    ByteBuf buf = Unpooled.wrappedBuffer(s.getBytes(StandardCharsets.UTF_8));

                    var writeTimeout = config.write().timeout();
                    // A positive timeout bounds the wait and a timeout falls into the catch below
                    // as BAD; zero or negative waits with no limit.
                    if (writeTimeout > 0) {
                        channel.writeAndFlush(buf).get(writeTimeout, TimeUnit.MILLISECONDS);
                    } else {
                        channel.writeAndFlush(buf).get();
                    }
                }

                this.value = value;

                return StatusCode.GOOD;
            } catch (Throwable throwable) {
                log.error("Error writing to tag.", throwable);

                return StatusCode.BAD;
            }
        }

        /**
         * Turns two-character sequences such as backslash-n into the control character, and
         * backslash-s into a space.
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
            return address;
        }

        @Override
        public OpcUaDataType getDataType() {
            return OpcUaDataType.String;
        }

        @Override
        public DataValue getValue() {
            // Reads report Bad_NotConnected while disconnected, regardless of the last written
            // value.
            return isConnected() ? value : new DataValue(StatusCodes.Bad_NotConnected);
        }

    }

    /**
     * Sends raw bytes with no escape processing and no delimiter appended.
     */
    private class MessageBytesWriteTag implements WritableDriverTag {
        // If not NULL_VALUE, indicates this tag has been updated with a value
        private volatile DataValue value = new DataValue(new Variant(ByteString.NULL_VALUE));
        
        private final String address;

        private MessageBytesWriteTag(String address) {
            this.address = address;
        }

        @Override
        public StatusCode setValue(DataValue dataValue) {
            Channel channel;
            try {
                channel = channelFsm.getChannel(false).get();
            } catch (Exception ignored) {
                return new StatusCode(StatusCodes.Bad_NotConnected);
            }

            try {
                Object o = dataValue.getValue().getValue();

                if (o instanceof ByteString) {
                    // A null ByteString yields an empty array, so nothing is sent but the write
                    // still succeeds.
                    byte[] bytes = ((ByteString) o).bytesOrEmpty();
                    if (bytes.length > 0) {
                        ByteBuf buf = Unpooled.wrappedBuffer(bytes);

                        var writeTimeout = config.write().timeout();
                        if (writeTimeout > 0) {
                            channel.writeAndFlush(buf).get(writeTimeout, TimeUnit.MILLISECONDS);
                        } else {
                            channel.writeAndFlush(buf).get();
                        }
                    }
                } else {
                    // Any non-ByteString value is rejected before writing, and the stored value
                    // stays as it was.
                    log.errorf("Expected ByteString, received %s instead", o);
                    return StatusCode.BAD;
                }

                // Stored only after the write finished or when there was nothing to send.
                value = dataValue;

                return StatusCode.GOOD;
            } catch (Throwable throwable) {
                log.error("Error writing to tag.", throwable);

                return StatusCode.BAD;
            }
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public OpcUaDataType getDataType() {
            return OpcUaDataType.ByteString;
        }

        @Override
        public DataValue getValue() {
            return isConnected() ? value : new DataValue(StatusCodes.Bad_NotConnected);
        }

    }

}
