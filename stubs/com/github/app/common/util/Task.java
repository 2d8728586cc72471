/*
 * Stand-in for an outside helper library (com.github.app.common) that no registry serves:
 * only the members this project calls.
 */
package com.github.app.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Runs work on a background thread, then hands its result to done, or its error to fail, on the
 * main thread. The result is posted to the main thread, so callbacks chained right after run are
 * in place when it arrives.
 */
public class Task<T> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Consumer<T> onDone;
    private Consumer<Throwable> onFail;

    public static <T> Task<T> run(Callable<T> callable) {
        Task<T> task = new Task<>();
        EXECUTOR.execute(() -> {
            try {
                T result = callable.call();
                MAIN.post(() -> {
                    if (task.onDone != null) {
                        task.onDone.accept(result);
                    }
                });
            } catch (Throwable e) {
                MAIN.post(() -> {
                    if (task.onFail != null) {
                        task.onFail.accept(e);
                    }
                });
            }
        });
        return task;
    }

    public Task<T> done(Consumer<T> consumer) {
        this.onDone = consumer;
        return this;
    }

    public Task<T> fail(Consumer<Throwable> consumer) {
        this.onFail = consumer;
        return this;
    }
}
