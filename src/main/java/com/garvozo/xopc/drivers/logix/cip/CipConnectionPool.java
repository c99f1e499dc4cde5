package com.garvozo.xopc.drivers.logix.cip;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.services.ForwardCloseService;
import com.digitalpetri.enip.cip.services.ForwardOpenService;
import com.digitalpetri.enip.cip.services.LargeForwardOpenService;
import com.digitalpetri.enip.cip.structs.ForwardCloseRequest;
import com.digitalpetri.enip.cip.structs.ForwardCloseResponse;
import com.digitalpetri.enip.cip.structs.ForwardOpenRequest;
import com.digitalpetri.enip.cip.structs.ForwardOpenResponse;
import com.digitalpetri.enip.cip.structs.LargeForwardOpenRequest;
import com.digitalpetri.enip.cip.structs.LargeForwardOpenResponse;
import com.digitalpetri.enip.cip.structs.NetworkConnectionParameters;

import io.netty.util.ReferenceCountUtil;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of up to {@code concurrency} CIP class 3 connections to the controller, opened on demand with a Forward Open
 * (a Large Forward Open when the connection size is above 500 bytes) of the configured size and timeout.
 */
public class CipConnectionPool {

    private static final int MAX_SMALL_CONNECTION_SIZE = 500;

    private static final AtomicInteger T2O_CONNECTION_ID = new AtomicInteger(new Random().nextInt());

    private static final EPath.PaddedEPath MESSAGE_ROUTER_PATH = new EPath.PaddedEPath(
        new LogicalSegment.ClassId(0x02),
        new LogicalSegment.InstanceId(0x01)
    );

    private final com.digitalpetri.enip.cip.CipConnectionPool pool;
    private final int connectionSize;

    public CipConnectionPool(
        CipClient client,
        EPath.PaddedEPath connectionPath,
        int concurrency,
        int connectionSize,
        int timeoutMs
    ) {

        this.connectionSize = connectionSize;

        pool = new com.digitalpetri.enip.cip.CipConnectionPool(
            concurrency,
            new ConnectionFactory(client, connectionPath, connectionSize, timeoutMs)
        );
    }

    /**
     * @return a connection for the caller's exclusive use until it is {@link #release(CipConnection) released} or
     * {@link #remove(CipConnection) removed}.
     */
    public CompletableFuture<CipConnection> acquire() {
        return pool.acquire().thenApply(CipConnection::new);
    }

    /**
     * Give a connection back for reuse.
     */
    public void release(CipConnection connection) {
        pool.release(connection.connection);
    }

    /**
     * Drop a connection that failed; it is closed and a new one is opened when needed.
     */
    public void remove(CipConnection connection) {
        pool.remove(connection.connection);
    }

    public int getConnectionSize() {
        return connectionSize;
    }

    public static class CipConnection {

        private final com.digitalpetri.enip.cip.CipConnectionPool.CipConnection connection;

        private CipConnection(com.digitalpetri.enip.cip.CipConnectionPool.CipConnection connection) {
            this.connection = connection;
        }

        public int getO2tConnectionId() {
            return connection.getO2tConnectionId();
        }

        @Override
        public String toString() {
            return connection.toString();
        }

    }

    private static class ConnectionFactory implements com.digitalpetri.enip.cip.CipConnectionPool.CipConnectionFactory {

        private final AtomicInteger serialNumber = new AtomicInteger(new Random().nextInt() & 0xFFFF);

        private final CipClient client;
        private final EPath.PaddedEPath connectionPath;
        private final int connectionSize;
        private final int timeoutMs;

        ConnectionFactory(CipClient client, EPath.PaddedEPath connectionPath, int connectionSize, int timeoutMs) {
            this.client = client;
            this.connectionPath = connectionPath;
            this.connectionSize = connectionSize;
            this.timeoutMs = timeoutMs;
        }

        @Override
        public CompletableFuture<com.digitalpetri.enip.cip.CipConnectionPool.CipConnection> open() {
            // the connection times out after 4 * RPI (timeout multiplier 0)
            Duration rpi = Duration.ofMillis(Math.max(1, timeoutMs / 4));

            NetworkConnectionParameters parameters = new NetworkConnectionParameters(
                connectionSize,
                NetworkConnectionParameters.SizeType.Variable,
                NetworkConnectionParameters.Priority.Low,
                NetworkConnectionParameters.ConnectionType.PointToPoint,
                false
            );

            int t2oConnectionId = T2O_CONNECTION_ID.incrementAndGet();
            int connectionSerial = serialNumber.incrementAndGet() & 0xFFFF;
            int vendorId = client.getConfig().getVendorId();
            long vendorSerial = client.getConfig().getSerialNumber() & 0xFFFFFFFFL;
            Duration timeout = client.getConfig().getTimeout();
            EPath.PaddedEPath path = connectionPath.append(MESSAGE_ROUTER_PATH);

            if (connectionSize <= MAX_SMALL_CONNECTION_SIZE) {
                var service = new ForwardOpenService(new ForwardOpenRequest(
                    timeout, 0, t2oConnectionId, connectionSerial, vendorId, vendorSerial,
                    0, path, rpi, parameters, rpi, parameters, 0xA3
                ));

                return send(service).thenApply((ForwardOpenResponse response) -> connection(
                    response.getO2tConnectionId(),
                    response.getT2oConnectionId(),
                    connectionSerial, vendorId, vendorSerial
                ));
            } else {
                var service = new LargeForwardOpenService(new LargeForwardOpenRequest(
                    timeout, 0, t2oConnectionId, connectionSerial, vendorId, vendorSerial,
                    0, path, rpi, parameters, rpi, parameters, 0xA3
                ));

                return send(service).thenApply((LargeForwardOpenResponse response) -> connection(
                    response.getO2tConnectionId(),
                    response.getT2oConnectionId(),
                    connectionSerial, vendorId, vendorSerial
                ));
            }
        }

        private com.digitalpetri.enip.cip.CipConnectionPool.CipConnection connection(
            int o2tConnectionId, int t2oConnectionId, int serial, int vendorId, long vendorSerial) {

            return new com.digitalpetri.enip.cip.CipConnectionPool.CipConnection(
                TimeUnit.NANOSECONDS.convert(timeoutMs, TimeUnit.MILLISECONDS),
                o2tConnectionId,
                t2oConnectionId,
                serial,
                vendorId,
                vendorSerial
            );
        }

        @Override
        public CompletableFuture<ForwardCloseResponse> close(
            com.digitalpetri.enip.cip.CipConnectionPool.CipConnection connection) {

            var service = new ForwardCloseService(new ForwardCloseRequest(
                client.getConfig().getTimeout(),
                connection.getSerialNumber(),
                connection.getOriginatorVendorId(),
                connection.getOriginatorSerialNumber(),
                connectionPath.append(MESSAGE_ROUTER_PATH)
            ));

            return send(service);
        }

        /**
         * Connection manager services go to the target itself, not inside an Unconnected Send.
         */
        private <T> CompletableFuture<T> send(CipService<T> service) {
            CompletableFuture<T> future = new CompletableFuture<>();

            client.sendUnconnectedData(service::encodeRequest).whenComplete((buffer, ex) -> {
                if (buffer != null) {
                    try {
                        future.complete(service.decodeResponse(buffer));
                    } catch (Throwable t) {
                        future.completeExceptionally(t);
                    } finally {
                        ReferenceCountUtil.release(buffer);
                    }
                } else {
                    future.completeExceptionally(ex);
                }
            });

            return future;
        }

    }

}
