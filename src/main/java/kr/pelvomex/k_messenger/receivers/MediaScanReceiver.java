package kr.pelvomex.k_messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;

import kr.pelvomex.k_messenger.socket.file.FileDWorker;

/**
 * Takes the app's own FileDWorker.ACTION_TRIGGER_MEDIA_SCAN, which the file bubbles send after saving a file
 * to the device, and has the media scanner add that file, so that the gallery and other apps see it.
 */
public class MediaScanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getStringExtra(FileDWorker.EXTRA_MEDIA_SCAN_ABSOLUTE_PATH_STRING);
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
        }
    }
}
