package android.hook;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.jalsatix.virtual.jni.SandboxNative;

/**
 * Maps data references a guest hands to the system onto where the data really lives.
 */
public class SandboxDataRemapper {

    private SandboxDataRemapper() {
    }

    /**
     * A file Uri under a redirected guest path becomes a file Uri of the redirected path. Null
     * when the Uri is not a file Uri or its path is not redirected in this guest process.
     */
    public static Uri remapUri(int userId, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
            return null;
        }
        String redirected = SandboxNative.a(uri.getPath());
        if (redirected == null || redirected.equals(uri.getPath())) {
            return null;
        }
        return uri.buildUpon().path(redirected).build();
    }

    /**
     * The reverse of remapUri: a file Uri of a redirect target becomes the guest's file Uri. Null
     * when the Uri is not a file Uri or its path is no redirect target.
     */
    public static Uri unmapUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
            return null;
        }
        String original = SandboxNative.b(uri.getPath());
        if (original == null || original.equals(uri.getPath())) {
            return null;
        }
        return uri.buildUpon().path(original).build();
    }

    private static Uri map(Uri uri, int userId, boolean toHost) {
        Uri mapped = toHost ? remapUri(userId, uri) : unmapUri(uri);
        return mapped != null ? mapped : uri;
    }

    /** A copy of the clip whose Uris (and intents' Uris) point where the host finds the data. */
    public static ClipData wrapClipData(ClipData clip, int userId) {
        return mapClipData(clip, userId, true);
    }

    /** The reverse of wrapClipData, for the guest. */
    public static ClipData unwrapClipData(ClipData clip, int userId) {
        return mapClipData(clip, userId, false);
    }

    private static ClipData mapClipData(ClipData clip, int userId, boolean toHost) {
        ClipData result = null;
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            Intent intent = item.getIntent() == null ? null : mapIntent(userId, item.getIntent(), true, toHost);
            ClipData.Item mapped = new ClipData.Item(item.getText(), item.getHtmlText(), intent, map(item.getUri(), userId, toHost));
            if (result == null) {
                result = new ClipData(clip.getDescription(), mapped);
            } else {
                result.addItem(mapped);
            }
        }
        return result != null ? result : clip;
    }

    /** The intent's data and clip mapped for the host; copy leaves the given intent as it is. */
    public static Intent wrapIntent(int userId, Intent intent, boolean copy) {
        return mapIntent(userId, intent, copy, true);
    }

    public static Intent unwrapIntent(int userId, Intent intent, boolean copy) {
        return mapIntent(userId, intent, copy, false);
    }

    private static Intent mapIntent(int userId, Intent intent, boolean copy, boolean toHost) {
        Intent result = copy ? new Intent(intent) : intent;
        if (intent.getData() != null) {
            result.setDataAndType(map(intent.getData(), userId, toHost), intent.getType());
        }
        if (intent.getClipData() != null) {
            result.setClipData(mapClipData(intent.getClipData(), userId, toHost));
        }
        return result;
    }
}
