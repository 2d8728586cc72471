package com.jalsatix.demo.net;

public interface OnErrorListener {
    /** message is readable text for the user. */
    void onError(String message);
}
