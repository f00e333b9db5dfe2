package com.welnoren.qr_rec;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A thread pool executor that discards submitted tasks.
 * Tasks are not actually discarded though.
 * They get rejected, which is our signal to release the permit to execute them.
 * "Discarding" here is that same thing as rejection.
 */
public class DiscardingExecutor extends ThreadPoolExecutor {
    private final String TAG = "DISCARDING_EXECUTOR";
    /**
     * Bounds the tasks queued or running: a permit is taken before submitting and given back by
     * afterExecute or by the rejection handler.
     */
    private final Semaphore permissionPool;

    /**
     * A constructor accepting a desired number of threads to have in the thread pool and a permission pool size.
     *
     * The permission pool size needs to have slack to accommodate threads executing to completion
     * as well afterExecute being called.
     *
     * @param corePoolSize must be the number of threads in the pool
     * @param permissionPoolSize must have some slack for extra threads
     * @param keepAliveTime keep-alive time for idle threads
     * @param timeUnit the time unit of keepAliveTime
     */
    public DiscardingExecutor(int corePoolSize, int permissionPoolSize, long keepAliveTime, TimeUnit timeUnit) {
        // Fixed-size pool with an unbounded queue: the queue never refuses work, so rejection only
        // happens after shutdown and the semaphore alone limits the backlog.
        super(
                corePoolSize,
                corePoolSize,
                keepAliveTime,
                timeUnit,
                new LinkedBlockingQueue<>()
        );
        // ActivityQR on 4 cores passes 4 and 4, giving 8 permits; on 1 core it passes 1 and 2,
        // giving 3.
        permissionPool = new Semaphore(corePoolSize + permissionPoolSize);
        // Rejected tasks never reach afterExecute, so their permit is returned here instead;
        // otherwise each call after shutdown would use one up.
        setRejectedExecutionHandler((runnable, executor) -> {
            // just release the permission
            permissionPool.release();
            Log.d(TAG, "task rejected for execution");
        });
    }

    /**
     * A utility to lessen the boilerplate of not accepting tasks beyond (corePoolSize + permissionPoolSize) without discarding them actually,
     * which is just rejecting them, hence we just release the permit.
     *
     * @param stateProducer it produces the round state and passes it to the consumer
     * @param taskWithState it uses state produced by previous stage
     * @param <T> the state type
     */
    public <T> void execute(Supplier<T> stateProducer, Consumer<T> taskWithState) {
        // we will execute only if we can acquire a permit
        if(permissionPool.tryAcquire()) {
            // since we can execute, now is the time to produce state
            T state = stateProducer.get();
            // submit all task stages to the pool
            Runnable deferedTaskWithState = () -> {
                taskWithState.accept(state);
            };
            // stateProducer has already run on the caller's thread; only the consumer runs in the
            // pool.
            super.execute(deferedTaskWithState);
        }
    }

    /**
     * It works the same way as the execute accepting two lambdas,
     * but for tasks that don't have state per round.
     *
     * @param taskWithState - we can't have the same lambda signature as the one accepting state and a consumer of it
     */
    @Override
    public void execute(Runnable taskWithState) {
        // we will execute only if we can acquire a permit
        if(permissionPool.tryAcquire()) {
            // submit all task stages to the pool
            super.execute(taskWithState);
        }
    }

    /**
     * Runs on the worker thread after every task, also when it threw, so each executed task
     * returns exactly one permit.
     */
    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);

        // now we actually increase the number of available tokens for work
        permissionPool.release();
    }
}
