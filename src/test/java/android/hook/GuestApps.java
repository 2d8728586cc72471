package android.hook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalsatix.demo.App;
import com.jalsatix.demo.DemoConfig;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

/**
 * Test helper: guest apps as the sandbox gets them, and the processes that run them.
 * <ul>
 * <li>{@code File apk(String packageName, String attributes, String body, String key)}: an APK that aapt
 * builds from a manifest of packageName with the given manifest attributes and body (after its
 * uses-sdk) and the files given as path, content pairs (a path under res/ is a resource that aapt
 * compiles), signed by jarsigner with the key of that name (null: unsigned).</li>
 * <li>{@code void install(File apk)}: installs it through VPackageManager.installPackage in the server
 * process (this process becomes {@code <host>:x}).</li>
 * <li>{@code int install(String packageName, Class<?>... components)}: apk (key "k") and install of
 * packageName declaring each class as an activity, service, provider (authority:
 * {@code packageName.SimpleName}) or receiver; the package's uid in user 0.</li>
 * <li>{@code void startProcess(String processName)}: this process becomes processName as the
 * system starts one: the engine's start-up (App.attachBaseContext's), then App.onCreate.</li>
 * <li>{@code String startGuest(String packageName)}: the server gives the installed packageName's
 * process a stub slot, that slot's process ({@code <host>:p<N>}) starts, and
 * HostEnvironment.bindApplication binds the app there; the slot's process name.</li>
 * <li>{@link GuestProcess}: the application of a test class that runs a guest
 * ({@code @Config(application = GuestApps.GuestProcess.class)}).</li>
 * </ul>
 * The engine's hook registry is filled once per process, at its first App.onCreate, for the kind
 * its name gives; so a test JVM that is to run a guest starts as a stub slot's process. The
 * shadows in robolectric.properties make Robolectric act as Android does on this path
 * (ShadowServiceCache, ShadowProcessActivityThread, ShadowProcessPackageManager,
 * ShadowJarCertificates). The guest's system-service calls go through the hooks that start put in
 * ServiceManager; a system service the test stands in for is registered before the process starts,
 * in attachBaseContext of a GuestProcess subclass, ahead of super's.
 */
public final class GuestApps {
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static File keys;

    /** The host app as the system starts it for stub slot 0: App in process {@code <host>:p0}. */
    public static class GuestProcess extends App {
        @Override
        protected void attachBaseContext(Context base) {
            ShadowApplication.setProcessName(base.getPackageName() + ":p0");
            super.attachBaseContext(base);
        }
    }

    private static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    public static File apk(String packageName, String attributes, String body, String key, String... files) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        new File(dir, "res").mkdir();
        new File(dir, "raw").mkdir();
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(dir, files[i].startsWith("res/") ? files[i] : "raw/" + files[i]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), files[i + 1]);
        }
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" " + attributes + "><uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"28\"/>"
                + body + "</manifest>");
        run(dir, "aapt", "package", "-M", "AndroidManifest.xml", "-S", "res", "-I", FRAMEWORK, "-F", "out.apk", "raw");
        if (key != null) {
            if (keys == null) {
                keys = Files.createTempDirectory("keys").toFile();
            }
            File store = new File(keys, key + ".jks");
            if (!store.exists()) {
                run(keys, "keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret",
                        "-alias", key, "-keyalg", "RSA", "-dname", "CN=" + key, "-validity", "1000");
            }
            run(dir, "jarsigner", "-keystore", store.getPath(), "-storepass", "secret", "out.apk", key);
        }
        return new File(dir, "out.apk");
    }

    public static void install(File apk) {
        startProcess(RuntimeEnvironment.getApplication().getPackageName() + ":x");
        assertEquals(PackageManager.INSTALL_SUCCEEDED, VPackageManager.get().installPackage(apk.getPath(), 0));
    }

    public static int install(String packageName, Class<?>... components) throws Exception {
        StringBuilder application = new StringBuilder("<application>");
        for (Class<?> component : components) {
            String tag = Activity.class.isAssignableFrom(component) ? "activity"
                    : ContentProvider.class.isAssignableFrom(component) ? "provider"
                    : BroadcastReceiver.class.isAssignableFrom(component) ? "receiver" : "service";
            application.append('<').append(tag).append(" android:name=\"").append(component.getName()).append('"')
                    .append(tag.equals("provider") ? " android:authorities=\"" + packageName + "." + component.getSimpleName() + "\"/>" : "/>");
        }
        install(apk(packageName, "", application + "</application>", "k"));
        return VPackageManager.get().getPackageUid(packageName, 0);
    }

    public static void startProcess(String processName) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName(processName);
        SandboxEngine.get().startup(app, new DemoConfig(app));
        app.onCreate();
    }

    public static String startGuest(String packageName) throws Exception {
        ProcessRecord process = ActivityManagerService.get().startProcessIfNeeded(packageName, 0, packageName, -1, 0);
        startProcess(process.stubProcessName);
        HostEnvironment.get().bindApplication(packageName, process.processName, "test");
        return process.stubProcessName;
    }
}
