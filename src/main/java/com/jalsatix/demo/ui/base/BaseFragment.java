/*
 * Fragment version of the task handling in BaseActivity, with the same CompositeDisposable
 * ownership and the same threading. Subscriptions end in the fragment's onDestroy, not when its
 * view is destroyed. The OnErrorListener variant uses a 15-second default timeout.
 */
package com.jalsatix.demo.ui.base;

import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;

import com.github.app.common.util.UIThread;
import com.jalsatix.demo.net.ITaskHost;
import com.jalsatix.demo.net.OnErrorListener;
import com.jalsatix.demo.net.util.ErrorParser;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class BaseFragment extends Fragment implements ITaskHost {

    private final CompositeDisposable disposable = new CompositeDisposable();

    @Override
    public void onDestroy() {
        // Disposes every task added through addTask or async before the fragment is destroyed.
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    public void addTask(Disposable d) {
        disposable.add(d);
    }

    @Override
    @Deprecated
    public <T> void async(Observable<T> method, Consumer<? super T> onNext, final Consumer<? super Throwable> onError) {
        // Has no timeout. The error is reposted to the UI thread, and failures inside onError are
        // ignored.
        disposable.add(method.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onNext, throwable -> {
            UIThread.runOnUIThread(() -> {
                try {
                    onError.accept(throwable);
                } catch (Throwable error) {
                    // do nothing
                }
            });
        }));
    }

    @Override
    public <T> void async(Observable<T> method, Consumer<? super T> onNext, OnErrorListener errorListener) {
        // 15 × 1000 ms gives a 15000 ms timeout, half the activity's default.
        async(method, 15 * DateUtils.SECOND_IN_MILLIS, onNext, errorListener);
    }

    @Override
    public <T> void async(Observable<T> method, long delay, Consumer<? super T> onNext, OnErrorListener errorListener) {
        // The timeout counts the wait for the first item and each gap between items on the main
        // thread. On expiry, ErrorParser receives the timeout error.
        Observable<T> observableSource = method.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        disposable.add(observableSource.timeout(delay, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(onNext, new ErrorParser(errorListener)));
    }

}
