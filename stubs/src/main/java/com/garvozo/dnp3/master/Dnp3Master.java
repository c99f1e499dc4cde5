/* Stand-in for the DNP3 master library: a DNP3 master over TCP (link frames, transport segments, application requests). */
package com.garvozo.dnp3.master;

import com.garvozo.dnp3.InternalIndicator;
import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.application.Dnp3Response;
import com.garvozo.dnp3.application.FunctionCode;
import com.garvozo.dnp3.link.LinkLayer;
import com.garvozo.dnp3.master.points.AnalogInputDecoder;
import com.garvozo.dnp3.master.points.AnalogOutputDecoder;
import com.garvozo.dnp3.master.points.BinaryOutputDecoder;
import com.garvozo.dnp3.master.points.CounterDecoder;
import com.garvozo.dnp3.master.points.DoubleBitBinaryInputDecoder;
import com.garvozo.dnp3.master.points.FrozenAnalogInputDecoder;
import com.garvozo.dnp3.master.points.FrozenCounterDecoder;
import com.garvozo.dnp3.master.points.OctetStringDecoder;
import com.garvozo.dnp3.master.points.PointDecoder;
import com.garvozo.dnp3.master.points.SingleBitBinaryInputDecoder;
import com.garvozo.dnp3.objects.Dnp3Object;
import com.garvozo.dnp3.objects.Dnp3ObjectContainer;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.g12.AbstractControlBlock;
import com.garvozo.dnp3.objects.g41.AbstractAnalogOutputBlock;
import com.garvozo.dnp3.objects.g50.Group50Variation2;
import com.garvozo.dnp3.objects.header.Count1;
import com.garvozo.dnp3.objects.serialization.ObjectDecoder;
import com.garvozo.dnp3.objects.serialization.ObjectEncoder;
import com.garvozo.dnp3.objects.serialization.SerializationException;
import com.garvozo.dnp3.points.AnalogInput;
import com.garvozo.dnp3.points.AnalogOutput;
import com.garvozo.dnp3.points.BinaryOutput;
import com.garvozo.dnp3.points.Counter;
import com.garvozo.dnp3.points.DoubleBitBinaryInput;
import com.garvozo.dnp3.points.FrozenAnalogInput;
import com.garvozo.dnp3.points.FrozenCounter;
import com.garvozo.dnp3.points.OctetString;
import com.garvozo.dnp3.points.Point;
import com.garvozo.dnp3.points.SingleBitBinaryInput;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DNP3 master on a TCP connection to one outstation. Requests go out one at a time (the others wait in a queue),
 * each answered by a response or failed after the configured timeout. Responses asking for a confirmation are
 * confirmed (unless a read says otherwise); unsolicited responses are confirmed and their objects handed to the
 * {@link DataManager}. Once {@link #connect()} is called the master keeps trying to connect until it is connected or
 * {@link #disconnect()} is called.
 */
public class Dnp3Master {

    private static final long RECONNECT_DELAY_MS = 1000;

    private static volatile EventLoopGroup defaultEventLoop;
    private static volatile HashedWheelTimer defaultWheelTimer;

    private final Logger logger = LoggerFactory.getLogger(Dnp3Master.class);

    private final Dnp3MasterConfig config;
    private final DataManager dataManager = new DataManager();
    private final List<Dnp3MasterConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<IndicatorListener> indicatorListeners = new CopyOnWriteArrayList<>();
    private final Executor executor;
    private final EventLoopGroup eventLoop;
    private final HashedWheelTimer wheelTimer;

    private final Object lock = new Object();
    private final Deque<PendingRequest> queue = new ArrayDeque<>();
    private PendingRequest current;
    private ByteArrayOutputStream responseData;
    private int applicationSequence = 0;
    private int transportSequence = 0;
    private final LinkLayer.Reassembler reassembler = new LinkLayer.Reassembler();

    private volatile Channel channel;
    private volatile String status = "Disconnected";
    private volatile boolean connectWanted = false;
    private volatile int lastIndications = -1;
    private CompletableFuture<Dnp3Master> connectFuture;

    public Dnp3Master(Dnp3MasterConfig config) {
        this.config = config;
        this.executor = config.getExecutor() != null ? config.getExecutor() : ForkJoinPool.commonPool();
        this.eventLoop = config.getEventLoop() != null ? config.getEventLoop() : defaultEventLoop();
        this.wheelTimer = config.getWheelTimer() != null ? config.getWheelTimer() : defaultWheelTimer();
    }

    private static synchronized EventLoopGroup defaultEventLoop() {
        if (defaultEventLoop == null) {
            defaultEventLoop = new NioEventLoopGroup(1);
        }
        return defaultEventLoop;
    }

    private static synchronized HashedWheelTimer defaultWheelTimer() {
        if (defaultWheelTimer == null) {
            defaultWheelTimer = new HashedWheelTimer();
        }
        return defaultWheelTimer;
    }

    public Dnp3MasterConfig getConfig() {
        return config;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    /**
     * @return "Connected", "Connecting" or "Disconnected".
     */
    public String getStatus() {
        return status;
    }

    public void addConnectionListener(Dnp3MasterConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(Dnp3MasterConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void addIndicatorListener(IndicatorListener listener) {
        indicatorListeners.add(listener);
    }

    public void removeIndicatorListener(IndicatorListener listener) {
        indicatorListeners.remove(listener);
    }

    // Connection

    /**
     * Connects to the outstation; completes once connected, retrying in the background while the outstation cannot
     * be reached (each failed attempt is reported to the connection listeners).
     */
    public CompletableFuture<Dnp3Master> connect() {
        synchronized (lock) {
            Channel ch = channel;
            if (ch != null && ch.isActive()) {
                return CompletableFuture.completedFuture(this);
            }
            connectWanted = true;
            if (connectFuture == null || connectFuture.isDone()) {
                connectFuture = new CompletableFuture<>();
                attemptConnect();
            }
            return connectFuture;
        }
    }

    private void attemptConnect() {
        status = "Connecting";
        Bootstrap bootstrap = new Bootstrap()
            .group(eventLoop)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) config.getTimeout().toMillis())
            .option(ChannelOption.TCP_NODELAY, true)
            .handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ch.pipeline().addLast(new FrameDecoder(), new FrameHandler());
                }
            });

        InetSocketAddress remote = new InetSocketAddress(config.getHostname(), config.getPort());
        String local = config.getLocalAddress();
        ChannelFuture future = local == null || local.isBlank()
            ? bootstrap.connect(remote)
            : bootstrap.connect(remote, new InetSocketAddress(local, 0));

        future.addListener(f -> {
            CompletableFuture<Dnp3Master> toComplete = null;
            synchronized (lock) {
                if (f.isSuccess()) {
                    if (!connectWanted) {
                        future.channel().close();
                        return;
                    }
                    channel = future.channel();
                    status = "Connected";
                    lastIndications = -1;
                    toComplete = connectFuture;
                } else {
                    status = connectWanted ? "Connecting" : "Disconnected";
                }
            }
            if (f.isSuccess()) {
                logger.debug("Connected to {}", remote);
                connectionListeners.forEach(Dnp3MasterConnectionListener::onConnect);
                CompletableFuture<Dnp3Master> done = toComplete;
                executor.execute(() -> done.complete(this));
            } else {
                logger.debug("Connect to {} failed: {}", remote, f.cause().getMessage());
                connectionListeners.forEach(l -> l.onConnectError(f.cause()));
                if (connectWanted) {
                    wheelTimer.newTimeout(t -> {
                        synchronized (lock) {
                            if (connectWanted && channel == null) {
                                attemptConnect();
                            }
                        }
                    }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    /**
     * Closes the connection (or stops trying to connect) and fails the requests not yet answered.
     */
    public CompletableFuture<Dnp3Master> disconnect() {
        Channel ch;
        CompletableFuture<Dnp3Master> pendingConnect;
        synchronized (lock) {
            connectWanted = false;
            ch = channel;
            channel = null;
            status = "Disconnected";
            pendingConnect = connectFuture;
            connectFuture = null;
        }
        if (pendingConnect != null && !pendingConnect.isDone()) {
            pendingConnect.completeExceptionally(new IOException("disconnected"));
        }
        failAll(new IOException("disconnected"));
        CompletableFuture<Dnp3Master> future = new CompletableFuture<>();
        if (ch == null) {
            future.complete(this);
        } else {
            ch.close().addListener(f -> executor.execute(() -> future.complete(this)));
        }
        return future;
    }

    private void onChannelInactive(Channel ch) {
        boolean wasCurrent;
        synchronized (lock) {
            wasCurrent = ch == channel;
            if (wasCurrent) {
                channel = null;
                status = "Disconnected";
            }
        }
        if (wasCurrent) {
            logger.debug("Connection closed by the outstation");
            failAll(new IOException("connection closed"));
            connectionListeners.forEach(Dnp3MasterConnectionListener::onClosedWhileConnected);
        }
    }

    // Requests

    public CompletableFuture<Dnp3Response> read(Dnp3ObjectHeader header) {
        return read(List.of(header), true);
    }

    /**
     * Reads the objects of the headers.
     *
     * @param confirm whether to confirm a response that asks for it (the outstation drops confirmed events; events
     *                not confirmed are reported again).
     */
    public CompletableFuture<Dnp3Response> read(List<Dnp3ObjectHeader> headers, boolean confirm) {
        ByteBuf objects = Unpooled.buffer();
        headers.forEach(h -> h.encode(objects));
        return request(FunctionCode.READ, objects, confirm, null);
    }

    /**
     * Reads the static data of all points (class 0).
     */
    public CompletableFuture<Dnp3Response> integrityPoll() {
        return read(List.of(Dnp3Class.STATIC_CLASS_ZERO.getHeader()), true);
    }

    public CompletableFuture<Dnp3Response> write(Dnp3ObjectHeader header, Dnp3Object object) {
        ByteBuf objects = Unpooled.buffer();
        ObjectEncoder.encode(header, List.of(object), objects);
        return request(FunctionCode.WRITE, objects, true, null);
    }

    public CompletableFuture<Dnp3Response> enableUnsolicited(List<Dnp3ObjectHeader> headers) {
        ByteBuf objects = Unpooled.buffer();
        headers.forEach(h -> h.encode(objects));
        return request(FunctionCode.ENABLE_UNSOLICITED, objects, true, null);
    }

    public CompletableFuture<Dnp3Response> disableUnsolicited(List<Dnp3ObjectHeader> headers) {
        ByteBuf objects = Unpooled.buffer();
        headers.forEach(h -> h.encode(objects));
        return request(FunctionCode.DISABLE_UNSOLICITED, objects, true, null);
    }

    /**
     * Operates the control objects directly; {@code objects.get(i)} are the objects of {@code headers.get(i)}.
     */
    public CompletableFuture<Dnp3Response> directOperate(List<Dnp3ObjectHeader> headers, List<List<?>> objects) {
        return request(FunctionCode.DIRECT_OPERATE, encode(headers, objects), true, null);
    }

    /**
     * Selects the control objects and, when the outstation accepts every one, operates them with the next request.
     * The answer is the OPERATE response, or the SELECT response when the selection was refused.
     */
    public CompletableFuture<Dnp3Response> selectAndOperate(List<Dnp3ObjectHeader> headers, List<List<?>> objects) {
        ByteBuf encoded = encode(headers, objects);
        return request(FunctionCode.SELECT, encoded.copy(), true, selectResponse -> {
            if (selectResponse != null && allControlsSucceeded(selectResponse)) {
                return new PendingRequest(FunctionCode.OPERATE, encoded, true, null);
            }
            return null;
        });
    }

    public CompletableFuture<Dnp3Response> freezeImmediate(Dnp3ObjectHeader header, List<?> objects) {
        ByteBuf encoded = Unpooled.buffer();
        ObjectEncoder.encode(header, objects, encoded);
        return request(FunctionCode.IMMED_FREEZE, encoded, true, null);
    }

    /**
     * Asks the outstation to freeze the points at an absolute time, then every interval (0: once).
     */
    public CompletableFuture<Dnp3Response> freezeAtTime(long absoluteTime, long intervalTime,
                                                        Dnp3ObjectHeader header, List<?> objects) {
        ByteBuf encoded = Unpooled.buffer();
        ObjectEncoder.encode(
            new Dnp3ObjectHeader(50, 2, PrefixType.PACKED_NO_INDEX, new Count1(1)),
            List.of(new Group50Variation2(absoluteTime, intervalTime)),
            encoded
        );
        ObjectEncoder.encode(header, objects, encoded);
        return request(FunctionCode.FREEZE_AT_TIME, encoded, true, null);
    }

    public CompletableFuture<List<AnalogInput>> readAnalogInputs(Dnp3ObjectHeader[] headers) {
        return readPoints(headers, 30, new AnalogInputDecoder());
    }

    public CompletableFuture<List<FrozenAnalogInput>> readFrozenAnalogInputs(Dnp3ObjectHeader[] headers) {
        return readPoints(headers, 31, new FrozenAnalogInputDecoder());
    }

    public CompletableFuture<List<SingleBitBinaryInput>> readSingleBitBinaryInputs(Dnp3ObjectHeader[] headers) {
        return readPoints(headers, 1, new SingleBitBinaryInputDecoder());
    }

    public CompletableFuture<List<DoubleBitBinaryInput>> readDoubleBitBinaryInputs(Dnp3ObjectHeader[] headers) {
        return readPoints(headers, 3, new DoubleBitBinaryInputDecoder());
    }

    public CompletableFuture<List<AnalogOutput>> readAnalogOutputs(Dnp3ObjectHeader[] headers) {
        return readPoints(headers, 40, new AnalogOutputDecoder());
    }

    public CompletableFuture<List<BinaryOutput>> readBinaryOutputs(Dnp3ObjectHeader[] headers) {
        return readPoints(headers, 10, new BinaryOutputDecoder());
    }

    public CompletableFuture<List<Counter>> readCounters(Dnp3ObjectHeader[] headers) {
        return readPoints(headers, 20, new CounterDecoder());
    }

    public CompletableFuture<List<FrozenCounter>> readFrozenCounters(Dnp3ObjectHeader[] headers) {
        return readPoints(headers, 21, new FrozenCounterDecoder());
    }

    public CompletableFuture<List<OctetString>> readOctetStrings(Dnp3ObjectHeader[] headers) {
        return readPoints(headers, 110, new OctetStringDecoder());
    }

    private <P extends Point<?>> CompletableFuture<List<P>> readPoints(Dnp3ObjectHeader[] headers, int group,
                                                                        PointDecoder<P> decoder) {
        return read(Arrays.asList(headers), true).thenApply(response -> {
            List<P> points = new ArrayList<>();
            ByteBuf data = response.getResponseData();
            try {
                while (data.isReadable()) {
                    Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(data);
                    List<Dnp3ObjectContainer<?>> containers = ObjectDecoder.decode(header, data);
                    if (header.getGroup() == group) {
                        points.addAll(decoder.decode(containers));
                    }
                }
            } catch (SerializationException e) {
                throw new IllegalStateException("error decoding response: " + e.getMessage(), e);
            }
            return points;
        });
    }

    private static ByteBuf encode(List<Dnp3ObjectHeader> headers, List<List<?>> objects) {
        ByteBuf encoded = Unpooled.buffer();
        for (int i = 0; i < headers.size(); i++) {
            ObjectEncoder.encode(headers.get(i), i < objects.size() ? objects.get(i) : List.of(), encoded);
        }
        return encoded;
    }

    private static boolean allControlsSucceeded(Dnp3Response response) {
        ByteBuf data = response.getResponseData().duplicate().readerIndex(0);
        try {
            while (data.isReadable()) {
                Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(data);
                for (Dnp3ObjectContainer<?> container : ObjectDecoder.decode(header, data)) {
                    Object object = container.getObject();
                    int status = 0;
                    if (object instanceof AbstractControlBlock block) {
                        status = block.getStatusCode();
                    } else if (object instanceof AbstractAnalogOutputBlock aob) {
                        status = aob.getControlStatus();
                    }
                    if (status != 0) {
                        return false;
                    }
                }
            }
            return true;
        } catch (SerializationException e) {
            return false;
        }
    }

    private CompletableFuture<Dnp3Response> request(int functionCode, ByteBuf objects, boolean confirm,
                                                    Function<Dnp3Response, PendingRequest> followUp) {
        PendingRequest request = new PendingRequest(functionCode, objects, confirm, followUp);
        synchronized (lock) {
            if (channel == null) {
                request.future.completeExceptionally(new IOException("not connected"));
                return request.future;
            }
            queue.addLast(request);
            sendNext();
        }
        return request.future;
    }

    /** Sends the next queued request if none is outstanding; called holding the lock. */
    private void sendNext() {
        Channel ch = channel;
        if (current != null || ch == null || queue.isEmpty()) {
            return;
        }
        PendingRequest request = queue.pollFirst();
        current = request;
        responseData = null;
        request.sequence = applicationSequence;
        applicationSequence = (applicationSequence + 1) & 0x0F;

        byte[] fragment = new byte[2 + request.objects.readableBytes()];
        fragment[0] = (byte) (FunctionCode.FIR | FunctionCode.FIN | request.sequence);
        fragment[1] = (byte) request.functionCode;
        request.objects.getBytes(request.objects.readerIndex(), fragment, 2, fragment.length - 2);
        send(ch, fragment);

        request.timeout = wheelTimer.newTimeout(
            t -> onTimeout(request), config.getTimeout().toMillis(), TimeUnit.MILLISECONDS);
    }

    private void send(Channel ch, byte[] fragment) {
        List<byte[]> segments;
        synchronized (lock) {
            segments = LinkLayer.segment(fragment, transportSequence);
            transportSequence = (transportSequence + segments.size()) & 0x3F;
        }
        int control = LinkLayer.DIR | LinkLayer.PRM | LinkLayer.FC_UNCONFIRMED_USER_DATA;
        for (byte[] segment : segments) {
            byte[] frame = LinkLayer.encodeFrame(
                control, config.getDestinationAddress(), config.getSourceAddress(), segment);
            ch.writeAndFlush(Unpooled.wrappedBuffer(frame));
        }
    }

    private void sendConfirm(int sequence, boolean unsolicited) {
        Channel ch = channel;
        if (ch != null) {
            int control = FunctionCode.FIR | FunctionCode.FIN | (unsolicited ? FunctionCode.UNS : 0) | sequence;
            send(ch, new byte[]{(byte) control, (byte) FunctionCode.CONFIRM});
        }
    }

    private void onTimeout(PendingRequest request) {
        synchronized (lock) {
            if (current != request) {
                return;
            }
            current = null;
            sendNext();
        }
        executor.execute(() -> request.future.completeExceptionally(
            new TimeoutException("no response within " + config.getTimeout().toMillis() + " ms")));
    }

    private void failAll(Throwable error) {
        List<PendingRequest> failed = new ArrayList<>();
        synchronized (lock) {
            if (current != null) {
                failed.add(current);
                current = null;
            }
            failed.addAll(queue);
            queue.clear();
        }
        failed.forEach(r -> {
            if (r.timeout != null) {
                r.timeout.cancel();
            }
            executor.execute(() -> r.future.completeExceptionally(error));
        });
    }

    // Responses

    private void onFragment(byte[] fragment) {
        if (fragment.length < 4) {
            return;
        }
        int control = fragment[0] & 0xFF;
        int functionCode = fragment[1] & 0xFF;
        int indications = (fragment[2] & 0xFF) | (fragment[3] & 0xFF) << 8;
        int sequence = control & 0x0F;

        if (functionCode == FunctionCode.UNSOLICITED_RESPONSE) {
            if ((control & FunctionCode.CON) != 0) {
                sendConfirm(sequence, true);
            }
            updateIndications(indications);
            ByteBuf data = Unpooled.wrappedBuffer(fragment, 4, fragment.length - 4);
            executor.execute(() -> dataManager.decodeAll(data));
        } else if (functionCode == FunctionCode.RESPONSE) {
            PendingRequest request;
            Dnp3Response response = null;
            synchronized (lock) {
                request = current;
                if (request == null || request.sequence != sequence) {
                    logger.debug("Ignoring unexpected response, sequence {}", sequence);
                    return;
                }
                if ((control & FunctionCode.CON) != 0 && request.confirm) {
                    sendConfirm(sequence, false);
                }
                if ((control & FunctionCode.FIR) != 0 || responseData == null) {
                    responseData = new ByteArrayOutputStream();
                }
                responseData.write(fragment, 4, fragment.length - 4);
                if ((control & FunctionCode.FIN) == 0) {
                    // more fragments follow, each with the next sequence number
                    request.sequence = (sequence + 1) & 0x0F;
                    return;
                }
                request.timeout.cancel();
                response = new Dnp3Response(functionCode, indications, Unpooled.wrappedBuffer(responseData.toByteArray()));
                current = null;
                PendingRequest next = request.followUp != null ? request.followUp.apply(response) : null;
                if (next != null) {
                    next.future.whenComplete((r, ex) -> {
                        if (ex != null) {
                            request.future.completeExceptionally(ex);
                        } else {
                            request.future.complete(r);
                        }
                    });
                    queue.addFirst(next);
                }
                sendNext();
                if (next != null) {
                    response = null;
                }
            }
            updateIndications(indications);
            if (response != null) {
                Dnp3Response done = response;
                executor.execute(() -> request.future.complete(done));
            }
        }
    }

    private void updateIndications(int indications) {
        if (indications != lastIndications) {
            lastIndications = indications;
            Set<InternalIndicator> set = InternalIndicator.fromBits(indications);
            executor.execute(() -> indicatorListeners.forEach(l -> l.onIndicatorsChanged(set)));
        }
    }

    private static final class PendingRequest {

        final int functionCode;
        final ByteBuf objects;
        final boolean confirm;
        final Function<Dnp3Response, PendingRequest> followUp;
        final CompletableFuture<Dnp3Response> future = new CompletableFuture<>();
        volatile int sequence;
        volatile Timeout timeout;

        PendingRequest(int functionCode, ByteBuf objects, boolean confirm,
                       Function<Dnp3Response, PendingRequest> followUp) {
            this.functionCode = functionCode;
            this.objects = objects;
            this.confirm = confirm;
            this.followUp = followUp;
        }
    }

    /** Cuts the byte stream into whole link frames. */
    private static final class FrameDecoder extends ByteToMessageDecoder {

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            while (in.readableBytes() >= 3) {
                int start = in.readerIndex();
                if (in.getUnsignedByte(start) != LinkLayer.START_1 || in.getUnsignedByte(start + 1) != LinkLayer.START_2) {
                    in.skipBytes(1);
                    continue;
                }
                int length = in.getUnsignedByte(start + 2);
                if (length < 5) {
                    in.skipBytes(2);
                    continue;
                }
                int frameLength = LinkLayer.frameLength(length);
                if (in.readableBytes() < frameLength) {
                    return;
                }
                byte[] frame = new byte[frameLength];
                in.readBytes(frame);
                out.add(frame);
            }
        }
    }

    /** Checks each frame and joins the transport segments of frames addressed to this master. */
    private final class FrameHandler extends SimpleChannelInboundHandler<byte[]> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, byte[] bytes) {
            LinkLayer.Frame frame;
            try {
                frame = LinkLayer.decodeFrame(bytes);
            } catch (IOException e) {
                logger.debug("Dropping frame: {}", e.getMessage());
                return;
            }
            if (frame.destination() != config.getSourceAddress() || frame.source() != config.getDestinationAddress()) {
                return;
            }
            int function = frame.function();
            if (frame.isPrimary()
                && (function == LinkLayer.FC_UNCONFIRMED_USER_DATA || function == LinkLayer.FC_CONFIRMED_USER_DATA)) {
                byte[] fragment;
                synchronized (reassembler) {
                    fragment = reassembler.accept(frame.userData());
                }
                if (fragment != null) {
                    onFragment(fragment);
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            onChannelInactive(ctx.channel());
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.debug("Connection error: {}", cause.getMessage());
            ctx.close();
        }
    }
}
