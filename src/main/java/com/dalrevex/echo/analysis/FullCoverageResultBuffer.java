/*
 * Collects DbOp callbacks from many threads into one lock-guarded pending list. It hands them in
 * chunks of at most flushSize to a single writer thread, which runs each chunk inside one SQLite
 * transaction. enqueue starts a flush when the list reaches flushSize or flushMs has passed since
 * the last drain. flushAndWait drains everything and blocks on the outstanding futures. Once close
 * marks the buffer closed, later ops run directly on the calling thread. Counters track submitted,
 * applied and failed ops and batch timings for shortReport.
 */
package com.dalrevex.echo.analysis;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalrevex.echo.data.EchoDbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe DB write gate for the full-coverage scanner.
 *
 * Workers can enqueue cheap DB operations from many analysis threads. The single
 * writer executor applies them inside bounded SQLite transactions.
 */
public final class FullCoverageResultBuffer implements AutoCloseable {
    private static final String TAG = "EchoResultBuffer";
    private static final int DEFAULT_FLUSH_SIZE = 16;
    private static final long DEFAULT_FLUSH_MS = 650L;

    public interface DbOp {
        void apply(EchoDbHelper db);
    }

    private final EchoDbHelper db;
    private final int flushSize;
    private final long flushMs;
    private final Object lock = new Object();
    private final List<DbOp> pending = new ArrayList<>();
    private final List<Future<?>> inFlight = new ArrayList<>();
    private final ExecutorService writerExecutor;

    private volatile boolean closed;
    private long lastFlush = System.currentTimeMillis();
    private final AtomicInteger submittedOps = new AtomicInteger();
    private final AtomicInteger flushedOps = new AtomicInteger();
    private final AtomicInteger failedOps = new AtomicInteger();
    private final AtomicInteger batchCount = new AtomicInteger();
    private final AtomicInteger totalBatchMs = new AtomicInteger();
    private final AtomicInteger maxBatchMs = new AtomicInteger();

    public FullCoverageResultBuffer(EchoDbHelper db) {
        this(db, DEFAULT_FLUSH_SIZE, DEFAULT_FLUSH_MS);
    }

    /**
     * Sizes are floored, e.g. (db, 0, 100) becomes a flush size of 1 and an interval of 250 ms.
     */
    public FullCoverageResultBuffer(EchoDbHelper db, int flushSize, long flushMs) {
        this.db = db;
        this.flushSize = Math.max(1, flushSize);
        this.flushMs = Math.max(250L, flushMs);
        // One writer thread means batches commit one at a time, in the order they were submitted.
        this.writerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "echo-db-writer");
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        });
    }

    /**
     * The elapsed-time check only runs here, so ops queued before a quiet spell wait for the next
     * enqueue or an explicit flush.
     */
    public void enqueue(DbOp op) {
        if (op == null) return;
        boolean shouldFlush;
        boolean late;
        synchronized (lock) {
            // Read once under the lock, so an op queued here is never also written directly.
            late = closed;
            if (late) {
                shouldFlush = true;
            } else {
                pending.add(op);
                submittedOps.incrementAndGet();
                long now = System.currentTimeMillis();
                // With the defaults, the 16th pending op triggers a flush, as does any enqueue
                // arriving 650 ms or more after the last drain.
                shouldFlush = pending.size() >= flushSize || (now - lastFlush) >= flushMs;
            }
        }
        if (late) {
            // A late op runs synchronously on the caller, outside any transaction, and counts
            // toward flushedOps but not submittedOps.
            applySingle(op);
        } else if (shouldFlush) {
            flushAsync();
        }
    }

    /**
     * Keeps draining chunks until the list is empty. Concurrent callers each take disjoint chunks
     * under the lock.
     */
    public void flushAsync() {
        while (true) {
            List<DbOp> batch = drainPendingBatch();
            if (batch.isEmpty()) return;
            Future<?> future = writerExecutor.submit(() -> applyBatch(batch));
            synchronized (lock) {
                inFlight.add(future);
                // Drops completed futures so inFlight only holds work that may still be running.
                trimFinishedLocked();
            }
        }
    }

    public void flushAndWait() {
        flushAsync();
        List<Future<?>> copy;
        synchronized (lock) {
            // Waiting happens on a copy outside the lock, so enqueue is not blocked meanwhile.
            // Batches submitted by other threads after the copy are not awaited.
            copy = new ArrayList<>(inFlight);
        }
        for (Future<?> future : copy) {
            try {
                future.get();
            } catch (Exception e) {
                Log.e(TAG, "DB writer batch failed", e);
            }
        }
        synchronized (lock) {
            trimFinishedLocked();
        }
    }

    private List<DbOp> drainPendingBatch() {
        synchronized (lock) {
            if (pending.isEmpty()) return new ArrayList<>();
            int count = Math.min(flushSize, pending.size());
            List<DbOp> copy = new ArrayList<>(count);
            for (int i = 0; i < count; i++) copy.add(pending.remove(0));
            // Each drain resets the time window used by enqueue.
            lastFlush = System.currentTimeMillis();
            return copy;
        }
    }

    /**
     * With a null db the batch is dropped without touching any counter.
     */
    private void applyBatch(List<DbOp> batch) {
        if (db == null || batch == null || batch.isEmpty()) return;
        long start = System.currentTimeMillis();
        SQLiteDatabase sqlite = db.getWritableDatabase();
        int applied = 0;
        sqlite.beginTransaction();
        try {
            for (DbOp op : batch) {
                // The per-op catch logs and counts a failing op, while the rest of the batch still
                // runs and commits.
                try {
                    if (op == null) continue;
                    op.apply(db);
                    applied++;
                } catch (Throwable t) {
                    failedOps.incrementAndGet();
                    Log.e(TAG, "Buffered DB op failed", t);
                }
            }
            // Always reached after the loop, so the transaction commits whatever the successful
            // ops wrote.
            sqlite.setTransactionSuccessful();
        } finally {
            try {
                sqlite.endTransaction();
            } catch (Throwable t) {
                Log.e(TAG, "DB writer transaction close failed", t);
            }
        }
        flushedOps.addAndGet(applied);
        // Measured from before getWritableDatabase, so the time includes opening the database.
        int took = (int) Math.max(0L, System.currentTimeMillis() - start);
        totalBatchMs.addAndGet(took);
        updateMaxBatchMs(took);
        batchCount.incrementAndGet();
    }

    private void applySingle(DbOp op) {
        try {
            if (op != null && db != null) op.apply(db);
            flushedOps.incrementAndGet();
        } catch (Throwable t) {
            failedOps.incrementAndGet();
            Log.e(TAG, "Late DB op failed", t);
        }
    }

    private void trimFinishedLocked() {
        for (int i = inFlight.size() - 1; i >= 0; i--) {
            Future<?> f = inFlight.get(i);
            if (f == null || f.isDone() || f.isCancelled()) inFlight.remove(i);
        }
    }

    public int submittedOps() { return submittedOps.get(); }
    public int flushedOps() { return flushedOps.get(); }
    public int failedOps() { return failedOps.get(); }
    public int batchCount() { return batchCount.get(); }
    public int averageBatchMs() {
        // Integer division, e.g. 3 batches totalling 50 ms report 16 ms.
        return batchCount() <= 0 ? 0 : totalBatchMs.get() / Math.max(1, batchCount());
    }
    public int maxBatchMs() { return maxBatchMs.get(); }

    /**
     * Compare-and-set loop that only ever raises the maximum, retrying if another batch changes it
     * in between.
     */
    private void updateMaxBatchMs(int took) {
        while (true) {
            int current = maxBatchMs.get();
            if (took <= current) return;
            if (maxBatchMs.compareAndSet(current, took)) return;
        }
    }

    public String shortReport() {
        return "DB/FTS commit queue v3.8.29: " + flushedOps() + "/" + submittedOps() + " ops • "
                + batchCount() + " batches • avg batch " + averageBatchMs() + "ms • max batch " + maxBatchMs() + "ms"
                + (failedOps() > 0 ? " • " + failedOps() + " failed" : "");
    }

    /**
     * Setting closed under the lock means a concurrent enqueue either queued first, and is flushed
     * below, or sees closed and runs directly. The writer then gets up to 8 seconds to finish, and
     * an interrupt during that wait is re-asserted on the thread.
     */
    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
        }
        flushAndWait();
        writerExecutor.shutdown();
        try {
            writerExecutor.awaitTermination(8, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
