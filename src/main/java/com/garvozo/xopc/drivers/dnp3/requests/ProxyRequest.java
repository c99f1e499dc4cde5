/*
 * Defers an asynchronous call until the executor grants a permit, then relays its result or
 * exception into the future given at construction and releases the permit once that future is
 * settled.
 */
package com.garvozo.xopc.drivers.dnp3.requests;

import com.garvozo.dnp3.application.Dnp3Response;
import com.garvozo.xopc.driver.api.RequestExecutor;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class ProxyRequest implements RequestExecutor.Request{
    CompletableFuture future;
    Supplier<CompletableFuture<Dnp3Response>> function;

    public ProxyRequest(CompletableFuture<Dnp3Response> future, Supplier<CompletableFuture<Dnp3Response>> function) {
        this.future = future;
        this.function = function;
    }

    @Override
    public void execute(RequestExecutor.RequestPermit permit) {
        // Calling the supplier here, not in the constructor, keeps the call from starting before a
        // permit is held.
        function.get()
            .whenComplete((f, ex) -> {
                try {
                    if (ex != null) {
                        future.completeExceptionally(ex);
                    } else {
                        future.complete(f);
                    }
                }
                finally {
                    permit.release();
                }
            });
    }
}
