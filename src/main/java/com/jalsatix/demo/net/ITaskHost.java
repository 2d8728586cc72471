package com.jalsatix.demo.net;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/** Something whose lifetime bounds the Rx work it runs: its tasks are disposed with it. */
public interface ITaskHost {
    void addTask(Disposable d);

    @Deprecated
    <T> void async(Observable<T> method, Consumer<? super T> onNext, Consumer<? super Throwable> onError);

    <T> void async(Observable<T> method, Consumer<? super T> onNext, OnErrorListener errorListener);

    /** delay is the timeout in milliseconds. */
    <T> void async(Observable<T> method, long delay, Consumer<? super T> onNext, OnErrorListener errorListener);
}
