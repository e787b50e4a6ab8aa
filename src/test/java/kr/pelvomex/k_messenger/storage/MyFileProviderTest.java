/*
 * Checks under Robolectric that a file in the capture_img folder of the cache directory gets a
 * content URI from the FileProvider whose authority is the package name plus ".fileprovider". The
 * folder appears in the URI under the path name "capture".
 */
package kr.pelvomex.k_messenger.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyFileProviderTest {

    /** The camera capture of MyInfoActivity is handed out through the manifest's file provider. */
    @Test
    public void captureFileIsSharedThroughTheManifestsProvider() {
        Context context = RuntimeEnvironment.getApplication();
        File captured = new File(new File(context.getCacheDir(), "capture_img"), "123");
        // getUriForFile throws if no provider is declared for this authority or no configured path
        // covers the file, so either case fails the test here.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", captured);
        assertEquals("content://kr.pelvomex.k_messenger.fileprovider/capture/123", uri.toString());
    }
}
