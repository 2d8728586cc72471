package probe;

import android.content.pm.PackageParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void parse() throws Throwable {
        for (String n : new String[]{"out.apk", "signed.apk"}) {
            PackageParser p = new PackageParser();
            PackageParser.Package pkg = p.parsePackage(new File("/tmp/apkprobe/" + n), 0);
            System.out.println("PKG " + pkg.packageName + " acts=" + pkg.activities.size() + " svcs=" + pkg.services.size() + " provs=" + pkg.providers.size() + " " + pkg.applicationInfo.targetSdkVersion);
            try {
                PackageParser.collectCertificates(pkg, true);
                System.out.println("SIG " + pkg.mSigningDetails + " " + (pkg.mSigningDetails.signatures == null ? null : pkg.mSigningDetails.signatures.length));
            } catch (Throwable t) { System.out.println("CERT ERR " + t); Throwable c = t.getCause(); while (c != null) { System.out.println(" cause " + c); if (c.getCause()==null) c.printStackTrace(System.out); c = c.getCause(); } }
            android.content.pm.ApplicationInfo ai = PackageParser.generateApplicationInfo(pkg, 0, android.content.pm.pkg.FrameworkPackageUserState.DEFAULT);
            System.out.println("AI " + ai + " " + ai.sourceDir);
        }
        try { new PackageParser().parsePackage(new File("/tmp/apkprobe/AndroidManifest.xml"), 0); } catch (Throwable t) { System.out.println("BAD " + t); }
    }
}
