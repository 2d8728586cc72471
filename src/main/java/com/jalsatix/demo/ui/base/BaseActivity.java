/*
 * Shared activity base that tracks pause state, sets up the toolbar and titles, shows toasts, and
 * runs RxJava work for the activity's lifetime. Every subscription made through addTask or the
 * async methods goes into one CompositeDisposable, which onDestroy disposes so that no callback
 * arrives after the activity is gone. The async methods run the source on the io scheduler and
 * deliver results on the main thread. The OnErrorListener variants also add a timeout, 30 seconds
 * by default.
 */
package com.jalsatix.demo.ui.base;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.app.common.util.UIThread;
import com.jalsatix.demo.R;
import com.jalsatix.demo.net.ITaskHost;
import com.jalsatix.demo.net.OnErrorListener;
import com.jalsatix.demo.net.util.ErrorParser;
import com.jalsatix.demo.virtual.WaterMask;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class BaseActivity extends AppCompatActivity implements ITaskHost {

    /**
     * False until the first onPause, and reset by each onResume, so it reads false before the
     * activity has ever resumed.
     */
    private boolean mPaused = false;
    /**
     * True means no watermark attach is pending. enableWaterMask sets it to false, and the next
     * gain of window focus attaches the watermark once and sets it back to true.
     */
    private boolean mWaterMask = true;
    /**
     * Holds every task of this activity. After onDestroy disposes it, RxJava disposes any later
     * add at once.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Sets both the window title and the support action bar title. The bar is null unless a theme
     * or setupToolBar supplied one.
     */
    public void setActivityTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    public void setActivityTitle(String string) {
        setTitle(string);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(string);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    protected void enableWaterMask() {
        this.mWaterMask = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is reset before the attach, so later focus changes do not attach again.
        if (hasFocus && !mWaterMask) {
            mWaterMask = true;
            WaterMask.getInstance().attach(this);
        }
    }

    /**
     * Returns null when the id is absent. The cast to T is unchecked and fails at the caller's
     * assignment if the type differs.
     */
    public <T extends View> T bind(int id) {
        return findViewById(id);
    }

    @Deprecated
    protected <T extends View> T bindClick(int id, Runnable runnable) {
        // A missing view throws NullPointerException here.
        T view = bind(id);
        view.setOnClickListener(v -> runnable.run());
        return view;
    }

    protected void setupToolBar() {
        // Layouts without R.id.top_toolbar leave the action bar unchanged. Call this before
        // enableBackHome, which needs the bar.
        Toolbar toolbar = bind(R.id.top_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public void enableBackHome() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the activity. The super result is still returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToastMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToastMessage(CharSequence str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops pending callbacks before the activity is torn down.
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
        // Has no timeout. Errors are posted to the UI thread, and anything onError throws is
        // swallowed.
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
        // 30 × 1000 ms gives a 30000 ms timeout.
        async(method, 30 * DateUtils.SECOND_IN_MILLIS, onNext, errorListener);
    }

    @Override
    public <T> void async(Observable<T> method, long delay, Consumer<? super T> onNext, OnErrorListener errorListener) {
        // Work runs on the io pool and results are observed on the main thread.
        Observable<T> observableSource = method.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        // The timeout covers the wait for the first item and each gap between items. On expiry
        // ErrorParser gets a timeout error, on the main thread like the items.
        disposable.add(observableSource.timeout(delay, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(onNext, new ErrorParser(errorListener)));
    }

    /**
     * Uses reflection so that overflow menu items show their icons. If the method is not found or
     * fails, the menu is shown without icons.
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // Make menu icons visible in the overflow menu
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                method.setAccessible(true);
                method.invoke(menu, true);
            } catch (Throwable ignored) {
                //do nothing
            }
        }
        return super.onPreparePanel(featureId, view, menu);
    }

    /**
     * Both this and getContext return the activity itself.
     */
    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }
}
