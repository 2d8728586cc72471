/*
 * Turns a Throwable into a single message for the listener: timeouts and I/O failures get fixed
 * texts, and any other error gives its own message or, when that is null, its toString.
 */
package com.jalsatix.demo.net.util;

import com.jalsatix.demo.net.OnErrorListener;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import io.reactivex.functions.Consumer;

/** Turns a failed task's error into a message for its OnErrorListener. */
public class ErrorParser implements Consumer<Throwable> {
    private final OnErrorListener listener;

    public ErrorParser(OnErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(Throwable error) {
        String message;
        // Checked in this order, a timeout or I/O error always gets the fixed text, even when it
        // carries a message of its own.
        if (error instanceof TimeoutException) {
            message = "请求超时";
        } else if (error instanceof IOException) {
            message = "网络错误";
        } else if (error.getMessage() != null) {
            message = error.getMessage();
        } else {
            message = error.toString();
        }
        listener.onError(message);
    }
}
