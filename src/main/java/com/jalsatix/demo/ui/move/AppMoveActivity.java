/*
 * Copies data from another package's sandbox into this one. Both the package and activity manager
 * clients point at an authority built from the package name passed in the intent. On resume, once
 * storage permission is held, loadData calls killAllApps on the remote side and lists its
 * installed apps per user into the adapter. Clicking a row copies that app's data, and two buttons
 * copy environment data or all apps. Every successful copy sets the merge-data setting. The two
 * bulk copies also set mNeedRestart, which turns the back press into a restart dialog.
 */
package com.jalsatix.demo.ui.move;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.app.common.util.Task;
import com.jalsatix.demo.R;
import com.jalsatix.demo.models.AppLaunchIcon;
import com.jalsatix.demo.ui.base.BaseActivity;
import com.jalsatix.demo.utils.AppSettings;
import com.jalsatix.demo.utils.SandboxDataUtils;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.models.InstalledAppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppMoveActivity extends BaseActivity implements InstalledAppListAdapter.OnMoveListener {

    private VPackageManager mPackageManager;
    private VActivityManager mActivityManager;
    private InstalledAppListAdapter mAppAdapter;
    private boolean mHasPermission;
    private String mOldPkg;
    private boolean mNeedRestart;
    private boolean mShowSystemApp;
    private MenuItem menuItem;

    /**
     * CLEAR_TOP reuses an existing instance of this screen in the task, and NEW_TASK lets a
     * non-activity context start it.
     */
    public static void start(Context context, String pkg) {
        Intent intent = new Intent(context, AppMoveActivity.class);
        intent.putExtra("android.intent.extra.package_name", pkg);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_old_data);
        setupToolBar();
        enableBackHome();
        setActivityTitle("应用搬家");
        mOldPkg = getIntent().getStringExtra("android.intent.extra.package_name");
        // If the extra is absent, mOldPkg is null and string concatenation gives
        // "null.virtual.service_mgr". Both manager clients below share this authority.
        String auth = mOldPkg + ".virtual.service_mgr";
        mPackageManager = new VPackageManager();
        mPackageManager.setRemoteAuthority(auth);
        mActivityManager = new VActivityManager();
        mActivityManager.setRemoteAuthority(auth);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        mAppAdapter = new InstalledAppListAdapter(this);
        mAppAdapter.setListener(this);
        recyclerView.setAdapter(mAppAdapter);
        // Runtime storage permission is checked only when both the device and the sandbox target
        // SDK are M or later; otherwise it counts as granted. When it is missing, loading waits
        // for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && SandboxEngine.get().getTargetSdkVersion() >= Build.VERSION_CODES.M) {
            mHasPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            if (!mHasPermission) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            }
        } else {
            mHasPermission = true;
        }

        View copyDeviceInfo = findViewById(R.id.btn_copy_device_info);
        View copyAllApp = findViewById(R.id.btn_copy_all_apps);

        // The bulk button and the row buttons are enabled unconditionally, before any list has
        // loaded.
        copyAllApp.setEnabled(true);
        mAppAdapter.setEnabled(true);
        copyDeviceInfo.setOnClickListener(v -> {
            // fail receives the thrown exception and done receives the returned true. On success
            // the button is disabled, so this screen instance cannot repeat the environment copy.
            Task.run(() -> {
                SandboxDataUtils.copyEnvData(mOldPkg);
                return true;
            }).fail(e -> {
                Toast.makeText(this, "同步出错，请联系客服：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }).done(b -> {
                Toast.makeText(this, "同步成功，下次启动软件生效", Toast.LENGTH_SHORT).show();
                copyDeviceInfo.setEnabled(false);
                AppSettings.getInstance().setMergeData(true);
                // This makes the next back press show the restart dialog instead of leaving.
                mNeedRestart = true;
            });
        });

        copyAllApp.setOnClickListener(v -> {
            // The dialog is dismissed in both fail and done, so neither outcome leaves it on
            // screen.
            ProgressDialog dialog = ProgressDialog.show(this, "同步应用", "正在复制应用");
            Task.run(() -> {
                SandboxDataUtils.copyAllApps(mOldPkg);
                return true;
            }).fail(e -> {
                dialog.dismiss();
                Toast.makeText(this, "同步应用出错：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }).done(b -> {
                dialog.dismiss();
                Toast.makeText(this, "同步应用成功，下次启动软件生效", Toast.LENGTH_SHORT).show();
                copyAllApp.setEnabled(false);
                AppSettings.getInstance().setMergeData(true);
                mNeedRestart = true;
            });
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // "Don't prompt again": sets merge-data and closes the screen without copying anything.
        menuItem = menu.add("不再提示");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppSettings.getInstance().setMergeData(true);
                finish();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClickItem(int pos, AppLaunchIcon data) {
        // The adapter adds this package to its completed set before calling here. The row's button
        // therefore stays disabled after a rebind even if the copy fails.
        ProgressDialog dialog = ProgressDialog.show(this, "复制数据", "正在复制:" + data.getLabel() + "的数据");
        Task.run(() -> {
            return SandboxDataUtils.copyAppData(mOldPkg, data.getPackageName());
        }).fail(e -> {
            dialog.dismiss();
            Toast.makeText(this, "复制出错：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }).done(b -> {
            dialog.dismiss();
            // Rebinding the row disables its button through the adapter's completed set. Unlike
            // the bulk copies, this path does not set mNeedRestart.
            mAppAdapter.notifyItemChanged(pos);
            AppSettings.getInstance().setMergeData(true);
            Toast.makeText(this, "复制完成", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume once permission is held, so returning to the screen reloads
        // the list and calls killAllApps again.
        if (mHasPermission) {
            loadData();
        }
    }

    /**
     * The dialog cannot be cancelled by touch or back, so one of the two buttons must be chosen,
     * and both set merge-data. "Close" moves the task back and finishes every activity in the
     * affinity. It then kills the sandbox system process when its pid is positive, and finally
     * kills this process.
     */
    private void showRestartDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("同步数据成功")
                .setMessage("需要关闭本应用重新启动才能生效，点击关闭后，再手动启动。")
                .setNegativeButton("取消", (di, i) -> {
                    di.dismiss();
                    AppSettings.getInstance().setMergeData(true);
                })
                .setPositiveButton("关闭", (di, i) -> {
                    di.dismiss();
                    AppSettings.getInstance().setMergeData(true);
                    moveTaskToBack(true);
                    finishAffinity();
                    // The pid comes from VActivityManager.get(), not from the remote-authority
                    // mActivityManager.
                    int systemPid = VActivityManager.get().getSystemPid();
                    if (systemPid > 0) {
                        Process.killProcess(systemPid);
                    }
                    Process.killProcess(Process.myPid());
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        if (mNeedRestart) {
            showRestartDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void loadData() {
        ProgressDialog dialog = ProgressDialog.show(this, null, "loading");
        Task.run(() -> {
            // Each installed package becomes one AppLaunchIcon per user it is installed for. For
            // example, a package installed for users 0 and 1 yields two rows. Packages with
            // FLAG_SYSTEM are skipped while mShowSystemApp is false.
            mActivityManager.killAllApps();
            List<InstalledAppInfo> installedInfoList = mPackageManager.getInstalledInfoList(0);
            List<AppLaunchIcon> dataList = new ArrayList<>();
            for (InstalledAppInfo info : installedInfoList) {
                PackageInfo packageInfo = mPackageManager.getPackageInfo(info.packageName, 0, 0);
                if (!mShowSystemApp) {
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        continue;
                    }
                }
                int[] users = mPackageManager.getPackageInstalledUsers(info.packageName);
                for (int userId : users) {
                    AppLaunchIcon item = AppLaunchIcon.create(this, packageInfo, userId);
                    dataList.add(item);
                }
            }
            return dataList;
        }).fail(e -> {
            dialog.dismiss();
        }).done(data -> {
            dialog.dismiss();
            mAppAdapter.set(data);
            mAppAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denied result returns and leaves mHasPermission false, and so does an empty
        // grantResults: the request was cancelled.
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The load happens here because onResume may already have run while mHasPermission was
        // still false.
        mHasPermission = true;
        loadData();
    }
}
