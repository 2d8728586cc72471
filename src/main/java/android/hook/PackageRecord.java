package android.hook;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageParser;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.util.List;

/**
 * A parsed package as the server holds it: the parser's package with its components, and the
 * settings it was installed with in extras.
 */
public class PackageRecord implements SharedLibraries.LibraryRequest {
    public String packageName;
    public String sharedUserId;
    public ApplicationInfo applicationInfo;
    public PackageParser.Package pkg;
    public SigningInfo signingInfo;
    public Signature[] signatures;
    /** The PackageSettings, set by PackageRegistry.addPackage. */
    public Object extras;

    /** The libraries its manifest's uses-library asks for. */
    @Override
    public List<String> getRequiredLibraries() {
        return pkg.usesLibraries;
    }

    @Override
    public List<String> getOptionalLibraries() {
        return pkg.usesOptionalLibraries;
    }
}
