package android.hook;

import android.content.pm.PackageParser;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Test stand-in: Robolectric has no natives for the framework's StrictJarFile, so collecting an
 * APK's certificates fails there. This reads the APK's v1 (JAR) signers with java.util.jar, which
 * verifies each entry against them, and sets them as the package's signing details.
 */
@Implements(value = PackageParser.class, isInAndroidSdk = false)
public class ShadowJarCertificates {
    @Implementation
    protected static void collectCertificates(PackageParser.Package pkg, boolean skipVerify)
            throws PackageParser.PackageParserException {
        Certificate[] signers = null;
        try (JarFile jar = new JarFile(pkg.baseCodePath, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes();
            }
            signers = manifest.getCertificates();
            if (signers != null) {
                Signature[] signatures = new Signature[signers.length];
                for (int i = 0; i < signers.length; i++) {
                    signatures[i] = new Signature(signers[i].getEncoded());
                }
                pkg.mSigningDetails = new PackageParser.SigningDetails(signatures, 1);
            }
        } catch (Exception e) {
            signers = null;
        }
        if (signers == null) {
            throw new PackageParser.PackageParserException(-103, "no certificates in " + pkg.baseCodePath);
        }
    }
}
