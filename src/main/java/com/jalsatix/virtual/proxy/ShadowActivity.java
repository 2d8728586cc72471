/*
 * Every numbered subclass shares the lifecycle defined at the bottom of this class; they differ
 * only by class name. Each of the three callbacks runs the framework's super method first and then
 * looks up BridgeManager's provider again instead of keeping it. A provider that is set or cleared
 * while an activity is alive is therefore seen at that activity's next callback. Only onCreate
 * finishes the activity when there is no provider; the other two callbacks just skip forwarding.
 */
package com.jalsatix.virtual.proxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stub activity slots. A guest activity launches under one of the names P0..P99 (BridgeManager
 * builds them), and its lifecycle is handed to the engine's IBridgeProvider; a slot that no
 * provider serves has nothing to show and closes.
 */
public class ShadowActivity extends Activity {
    /**
     * P0 to P99 give a hundred distinct activity class names with no behaviour of their own.
     * Adding a slot means adding another class like these, along with the activity declaration
     * Android needs before it will start one.
     */
    public static class P0 extends ShadowActivity {}
    public static class P1 extends ShadowActivity {}
    public static class P2 extends ShadowActivity {}
    public static class P3 extends ShadowActivity {}
    public static class P4 extends ShadowActivity {}
    public static class P5 extends ShadowActivity {}
    public static class P6 extends ShadowActivity {}
    public static class P7 extends ShadowActivity {}
    public static class P8 extends ShadowActivity {}
    public static class P9 extends ShadowActivity {}
    public static class P10 extends ShadowActivity {}
    public static class P11 extends ShadowActivity {}
    public static class P12 extends ShadowActivity {}
    public static class P13 extends ShadowActivity {}
    public static class P14 extends ShadowActivity {}
    public static class P15 extends ShadowActivity {}
    public static class P16 extends ShadowActivity {}
    public static class P17 extends ShadowActivity {}
    public static class P18 extends ShadowActivity {}
    public static class P19 extends ShadowActivity {}
    public static class P20 extends ShadowActivity {}
    public static class P21 extends ShadowActivity {}
    public static class P22 extends ShadowActivity {}
    public static class P23 extends ShadowActivity {}
    public static class P24 extends ShadowActivity {}
    public static class P25 extends ShadowActivity {}
    public static class P26 extends ShadowActivity {}
    public static class P27 extends ShadowActivity {}
    public static class P28 extends ShadowActivity {}
    public static class P29 extends ShadowActivity {}
    public static class P30 extends ShadowActivity {}
    public static class P31 extends ShadowActivity {}
    public static class P32 extends ShadowActivity {}
    public static class P33 extends ShadowActivity {}
    public static class P34 extends ShadowActivity {}
    public static class P35 extends ShadowActivity {}
    public static class P36 extends ShadowActivity {}
    public static class P37 extends ShadowActivity {}
    public static class P38 extends ShadowActivity {}
    public static class P39 extends ShadowActivity {}
    public static class P40 extends ShadowActivity {}
    public static class P41 extends ShadowActivity {}
    public static class P42 extends ShadowActivity {}
    public static class P43 extends ShadowActivity {}
    public static class P44 extends ShadowActivity {}
    public static class P45 extends ShadowActivity {}
    public static class P46 extends ShadowActivity {}
    public static class P47 extends ShadowActivity {}
    public static class P48 extends ShadowActivity {}
    public static class P49 extends ShadowActivity {}
    public static class P50 extends ShadowActivity {}
    public static class P51 extends ShadowActivity {}
    public static class P52 extends ShadowActivity {}
    public static class P53 extends ShadowActivity {}
    public static class P54 extends ShadowActivity {}
    public static class P55 extends ShadowActivity {}
    public static class P56 extends ShadowActivity {}
    public static class P57 extends ShadowActivity {}
    public static class P58 extends ShadowActivity {}
    public static class P59 extends ShadowActivity {}
    public static class P60 extends ShadowActivity {}
    public static class P61 extends ShadowActivity {}
    public static class P62 extends ShadowActivity {}
    public static class P63 extends ShadowActivity {}
    public static class P64 extends ShadowActivity {}
    public static class P65 extends ShadowActivity {}
    public static class P66 extends ShadowActivity {}
    public static class P67 extends ShadowActivity {}
    public static class P68 extends ShadowActivity {}
    public static class P69 extends ShadowActivity {}
    public static class P70 extends ShadowActivity {}
    public static class P71 extends ShadowActivity {}
    public static class P72 extends ShadowActivity {}
    public static class P73 extends ShadowActivity {}
    public static class P74 extends ShadowActivity {}
    public static class P75 extends ShadowActivity {}
    public static class P76 extends ShadowActivity {}
    public static class P77 extends ShadowActivity {}
    public static class P78 extends ShadowActivity {}
    public static class P79 extends ShadowActivity {}
    public static class P80 extends ShadowActivity {}
    public static class P81 extends ShadowActivity {}
    public static class P82 extends ShadowActivity {}
    public static class P83 extends ShadowActivity {}
    public static class P84 extends ShadowActivity {}
    public static class P85 extends ShadowActivity {}
    public static class P86 extends ShadowActivity {}
    public static class P87 extends ShadowActivity {}
    public static class P88 extends ShadowActivity {}
    public static class P89 extends ShadowActivity {}
    public static class P90 extends ShadowActivity {}
    public static class P91 extends ShadowActivity {}
    public static class P92 extends ShadowActivity {}
    public static class P93 extends ShadowActivity {}
    public static class P94 extends ShadowActivity {}
    public static class P95 extends ShadowActivity {}
    public static class P96 extends ShadowActivity {}
    public static class P97 extends ShadowActivity {}
    public static class P98 extends ShadowActivity {}
    public static class P99 extends ShadowActivity {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Activity requires super.onCreate to be called; skipping it makes the framework throw
        // SuperNotCalledException.
        super.onCreate(savedInstanceState);
        IBridgeProvider provider = BridgeManager.get().getProvider();
        // With no provider, nothing can drive this slot, so it closes at once. Returning here also
        // stops the null provider from being used.
        if (provider == null) {
            finish();
            return;
        }
        // Passes the activity and its saved state to the provider, which decides from this point
        // what the slot shows.
        provider.onActivityOnCreate(this, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity. With it, a provider called next that reads getIntent sees the new intent.
        setIntent(intent);
        IBridgeProvider provider = BridgeManager.get().getProvider();
        // Unlike onCreate, a missing provider here only skips the forwarding; the activity is not
        // finished.
        if (provider != null) {
            provider.onActivityOnNewInstance(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The provider is told only after the framework's super.onDestroy has run. If no provider
        // is set at this point, nothing is forwarded.
        super.onDestroy();
        IBridgeProvider provider = BridgeManager.get().getProvider();
        if (provider != null) {
            provider.onActivityOnDestroy(this);
        }
    }
}
