package android.hook;

import android.content.Context;

/**
 * Proxies the "speech_recognition" binder service (speech recognition). Its calls carry no caller
 * package, uid or user, so they all go on as they are.
 */
public class SpeechRecognitionHook extends BinderInterfaceProxy {

    public SpeechRecognitionHook() {
        super("android.speech.IRecognitionServiceManager", Context.SPEECH_RECOGNITION_SERVICE, true);
    }

    @Override
    protected void registerHooks() {
    }
}
