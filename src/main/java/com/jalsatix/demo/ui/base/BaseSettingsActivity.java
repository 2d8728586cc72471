/*
 * Settings screens for one app, identified by package name and user id. getLaunchIntent writes the
 * label, package and user id as intent extras. onCreate reads them back into fields that the
 * getters expose. killApp uses them to stop either that package or every app of the user.
 */
package com.jalsatix.demo.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalsatix.demo.AppConstants;
import com.jalsatix.demo.models.AppIcon;
import com.jalsatix.demo.virtual.SandboxCompat;

public abstract class BaseSettingsActivity extends BaseActivity {

    private String mAppLabel;
    private String mAppPackageName;
    private int mAppUserId;

    /**
     * appIcon must be non-null, because its label, package and user id are read here.
     */
    public static Intent getLaunchIntent(Context context, AppIcon appIcon, Class<? extends BaseSettingsActivity> clazz) {
        return getLaunchIntent(context, appIcon.getLabel(), appIcon.getPackageName(), appIcon.getUserId(), clazz);
    }

    public static Intent getLaunchIntent(Context context, CharSequence label, String packageName, int userId, Class<? extends BaseSettingsActivity> clazz) {
        Intent intent = new Intent(context, clazz);
        // The label is turned into a String so that onCreate's getStringExtra can read it. A null
        // label stays null.
        intent.putExtra("virtual.extras.title", label == null ? null : label.toString());
        intent.putExtra("virtual.extras.package", packageName);
        intent.putExtra("virtual.extras.userid", userId);
        return intent;
    }

    public static void gotoSettings(Context context, AppIcon appIcon, Class<? extends BaseSettingsActivity> clazz) {
        context.startActivity(getLaunchIntent(context, appIcon, clazz));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until this runs, the getters return null and 0.
        mAppPackageName = getIntent().getStringExtra("virtual.extras.package");
        mAppLabel = getIntent().getStringExtra("virtual.extras.title");
        // Falls back to user 0 when the extra is absent.
        mAppUserId = getIntent().getIntExtra("virtual.extras.userid", 0);
    }

    public final String getAppLabel() {
        return mAppLabel;
    }

    public final String getAppPackageName() {
        return mAppPackageName;
    }

    public final int getAppUserId() {
        return mAppUserId;
    }

    protected void killApp() {
        // A null, empty or AppConstants.EMPTY_PKG package means no single target, so every app of
        // the user is killed.
        if (TextUtils.isEmpty(getAppPackageName()) || AppConstants.EMPTY_PKG.equals(getAppPackageName())) {
            SandboxCompat.getAM().killAllApps(getAppUserId());
        } else {
            SandboxCompat.getAM().killApp(getAppPackageName(), getAppUserId());
        }
    }

}
