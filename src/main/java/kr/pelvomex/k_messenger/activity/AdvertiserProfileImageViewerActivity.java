package kr.pelvomex.k_messenger.activity;

import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;

/**
 * The profile image viewer for advertisers (senders in room type 3). Same extras and screen as
 * ProfileImageViewerActivity; only the image comes from the image server's /adventiser endpoint
 * (full size: no thumb value) instead of /findImage.
 */
public class AdvertiserProfileImageViewerActivity extends ProfileImageViewerActivity {

    @Override
    protected void findAndDownloadImage() {
        final long advertiserKey = getIntent().getLongExtra(EXTRA_MEMBER_KEY_LONG, -1);
        final String url = GlobalSharedPreference.getImageServerUrl(this) + "/adventiser";
        // Only its download method is used; the task itself is never executed.
        final ImageLoaderService.DownloadAdvertiserProfileImageAsyncTask download =
                new ImageLoaderService.DownloadAdvertiserProfileImageAsyncTask(null, advertiserKey, 0);

        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showDownloadedImage(download.httpDownloadAdvertiserProfileImage(url, advertiserKey, 0));
                } catch (Exception e) {
                    e.printStackTrace();
                    showDownloadedImage(null);
                }
            }
        }).start();
    }
}
