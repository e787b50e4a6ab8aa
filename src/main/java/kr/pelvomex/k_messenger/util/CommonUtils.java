package kr.pelvomex.k_messenger.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

/**
 * File naming, file type and device helpers shared by the screens and the file workers.
 * <p/>
 * A received file is stored as "{chatId}_CoolchatFile_{name}" in the file box
 * (FileDWorker.COOLCHAT_FILE_PATH). An image goes to the cache (FileDWorker.COOLCHAT_CACHE_PATH)
 * under the same name with its extension reversed ("3_CoolchatFile_a.jpg" is cached as
 * "3_CoolchatFile_a.gpj"), so the gallery does not list it.
 */
public class CommonUtils {
    private static final String TAG = "CommonUtils";

    /**
     * The text after the last dot of the name (the directories of a path are not looked at), in
     * its own case: "/a/b.JPG" gives "JPG". A name without a dot gives "", null gives null.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        return StringUtils.substringAfterLast(fileName.substring(fileName.lastIndexOf('/') + 1), ".");
    }

    /**
     * The images that the viewers and the thumbnail code can decode. Case is ignored, so "JPG"
     * also counts. A missing extension never matches.
     */
    public static boolean isImageFIle(String ext) {
        boolean retValue = "jpg".equalsIgnoreCase(ext) ||
                "jpeg".equalsIgnoreCase(ext) ||
                "bmp".equalsIgnoreCase(ext) ||
                "png".equalsIgnoreCase(ext) ||
                "gif".equalsIgnoreCase(ext);
        return retValue;
    }

    public static boolean isVideoFile(String extension) {
        return extension != null && (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("m4v")
            || extension.equalsIgnoreCase("asf") || extension.equalsIgnoreCase("wmv") || extension.equalsIgnoreCase("mkv")
            || extension.equalsIgnoreCase("ts") || extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mpeg")
            || extension.equalsIgnoreCase("mov") || extension.equalsIgnoreCase("flv") || extension.equalsIgnoreCase("ogv"));
    }

    /**
     * True for the extension of a cached image, e.g. "gpj" or "GNP".
     */
    public static boolean isReverseExtensionImageFIle(String ext) {
        return ext != null && isImageFIle(StringUtils.reverse(ext));
    }

    /**
     * Matching is case-insensitive; an extension that is not listed, or none, gives ETC.
     */
    public static CoolchatDef.FILE_TYPE getFileType(String fileName) {
        String extension = getFileExtension(fileName);
        if (isImageFIle(extension)) {
            return CoolchatDef.FILE_TYPE.IMAGE;
        } else if (isVideoFile(extension)) {
            return CoolchatDef.FILE_TYPE.VIDEO;
        } else if (extension == null) {
            return CoolchatDef.FILE_TYPE.ETC;
        } else if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("ogg") || extension.equalsIgnoreCase("wav")
            || extension.equalsIgnoreCase("aac") || extension.equalsIgnoreCase("flac") || extension.equalsIgnoreCase("m4a")
            || extension.equalsIgnoreCase("tak") || extension.equalsIgnoreCase("tta") || extension.equalsIgnoreCase("wma")) {
            return CoolchatDef.FILE_TYPE.SOUND;
        } else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("gz") | extension.equalsIgnoreCase("bz2")
            || extension.equalsIgnoreCase("rar") || extension.equalsIgnoreCase("7z") || extension.equalsIgnoreCase("lzh")
            || extension.equalsIgnoreCase("alz")) {
            return CoolchatDef.FILE_TYPE.ZIP;
        } else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx") || extension.equalsIgnoreCase("hwp")
            || extension.equalsIgnoreCase("txt") || extension.equalsIgnoreCase("rtf") || extension.equalsIgnoreCase("xml")
            || extension.equalsIgnoreCase("pdf") || extension.equalsIgnoreCase("wks") || extension.equalsIgnoreCase("xps")
            || extension.equalsIgnoreCase("md") || extension.equalsIgnoreCase("odf") || extension.equalsIgnoreCase("csv")
            || extension.equalsIgnoreCase("tsv") || extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")
            || extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")|| extension.equalsIgnoreCase("pages")
            || extension.equalsIgnoreCase("key") || extension.equalsIgnoreCase("wpa") || extension.equalsIgnoreCase("numbers")) {
            return CoolchatDef.FILE_TYPE.DOCUMENT;
        }
        return CoolchatDef.FILE_TYPE.ETC;
    }

    /**
     * The word that stands for a file message in a notification, e.g. "Video".
     */
    public static String getFileTypeName(CoolchatDef.FILE_TYPE fileType) {
        int resId;
        switch (fileType) {
            case IMAGE: resId = R.string.file_type_image; break;
            case VIDEO: resId = R.string.file_type_video; break;
            case SOUND: resId = R.string.file_type_sound; break;
            case ZIP: resId = R.string.file_type_zip; break;
            case DOCUMENT: resId = R.string.file_type_document; break;
            default: resId = R.string.file_type_etc; break;
        }
        return GlobalApplication.INSTANCE.getString(resId);
    }

    /**
     * Reverses the extension: "a.jpg" gives "a.gpj". Applied twice it gives the name back. A name
     * without a dot is returned as it is.
     */
    public static String getFileNameReversedExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return fileName;
        }
        return fileName.substring(0, dot + 1) + StringUtils.reverse(fileName.substring(dot + 1));
    }

    /**
     * The chat id in front of "_CoolchatFile_": "42_CoolchatFile_a.pdf" gives 42. A name of
     * another form gives -1.
     */
    public static long getChatIdFromFileName(String fileName) {
        int idx = fileName.indexOf(FileDWorker.COOLCHAT_FILE_PREFIX);
        if (idx <= 0) {
            return -1;
        }
        try {
            return Long.parseLong(fileName.substring(0, idx));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The name without its "{chatId}_CoolchatFile_" part; a name of another form is returned as
     * it is.
     */
    public static String getFileDisplayNameFromFileName(String fileName) {
        if (getChatIdFromFileName(fileName) <= 0) {
            return fileName;
        }
        return StringUtils.substringAfter(fileName, FileDWorker.COOLCHAT_FILE_PREFIX);
    }

    /**
     * "{chatId}_CoolchatFile_{name}", the name without any directories it came with (the file
     * workers save under that name, and no name can lead out of the folder).
     */
    private static String getLocalFileName(long chatId, String fileName) {
        return String.format("%d%s%s",
                chatId, FileDWorker.COOLCHAT_FILE_PREFIX, new File(fileName).getName());
    }

    /**
     * The cached copy of a chat image, or null when there is none.
     */
    public static File hasFileInCacheDirectory(long chatId, String fileName) {
        File cacheFile = new File(FileDWorker.COOLCHAT_CACHE_PATH
                + getFileNameReversedExtension(getLocalFileName(chatId, fileName)));
        return cacheFile.exists() ? cacheFile : null;
    }

    /**
     * The copy in the file box (received or saved), or null when there is none.
     */
    public static File hasFileInFileBoxDirectory(long chatId, String fileName) {
        String localFileName = getLocalFileName(chatId, fileName);

        String downloadFilePath = FileDWorker.COOLCHAT_FILE_PATH + localFileName;
        File downloadFile = new File(downloadFilePath);

        if (downloadFile.exists()) {
            // 받은 파일 존재
            return downloadFile;
        }
        return null;
    }

    public static boolean isFileInFileBoxDirectory(Context context, long chatId) {
        FileMsg fileMsg = getFileMsg(context, chatId);
        return fileMsg != null && fileMsg.getName() != null
                && hasFileInFileBoxDirectory(chatId, fileMsg.getName()) != null;
    }

    public static boolean isFileInCacheDirectory(Context context, long chatId) {
        FileMsg fileMsg = getFileMsg(context, chatId);
        return fileMsg != null && fileMsg.getName() != null
                && hasFileInCacheDirectory(chatId, fileMsg.getName()) != null;
    }

    private static FileMsg getFileMsg(Context context, long chatId) {
        String chatMsgJsonStr = ChatMsgDataHandler.getChatMsg(context, chatId);
        return Strings.isNullOrEmpty(chatMsgJsonStr) ? null : ChatUtils.parseToFileMsg(chatMsgJsonStr);
    }

    /**
     * The file a sent message came from (its origin uri: a "file://" uri, a path, or a content
     * uri), if it still exists.
     */
    public static File hasFileInOriginUri(String originUri) {
        String path = findFilePathByOriginUri(GlobalApplication.INSTANCE, originUri);
        return path == null ? null : new File(path);
    }

    public static String findFilePathByOriginUri(Context context, String fileOriginUri) {
        if (fileOriginUri != null && !fileOriginUri.isEmpty()) {
            if (fileOriginUri.startsWith("content://")) {
                fileOriginUri = getFilePathByMediaUri(context, Uri.parse(fileOriginUri));
            } else if (fileOriginUri.contains("file://")) {
                fileOriginUri = fileOriginUri.replace("file://", "");
            }

            if (fileOriginUri != null && new File(fileOriginUri).exists()) {
                return new File(fileOriginUri).getPath();
            } else {
                Log.e(TAG, "findFilePathByOriginUri() : file NOT FOUND");
            }
        } else {
            Log.e(TAG, "findFilePathByOriginUri() : Cannot find file");
        }
        return null;
    }

    /**
     * The path of a "file://" uri, or the "_data" column of the first row of any other uri. The
     * result is null when the query gives no cursor or no rows, and the cursor is always closed.
     */
    public static String getFilePathByMediaUri(Context context, Uri uri) {
        String uriString = uri.toString();

        if (uriString != null && uriString.contains("file://")) return uriString.replace("file://", "");

        String data = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIdx = cursor.getColumnIndex("_data");
                    data = cursor.getString(columnIdx);
                }
            } finally {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * True when the file was created more than the server's file period (days) ago. A period of
     * 0, the value before the server has sent one, lets files never expire.
     */
    public static boolean isExpiredFile(Date createdAt) {
        int period = GlobalSharedPreference.getFilePeriod(GlobalApplication.INSTANCE);
        if (period <= 0 || createdAt == null) {
            return false;
        }
        return System.currentTimeMillis() - createdAt.getTime() > TimeUnit.DAYS.toMillis(period);
    }

    /**
     * "1023 B", "1.5 KB", "200.0 MB" (units of 1024).
     */
    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(java.util.Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    public static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        try (FileChannel inputChannel = new FileInputStream(source).getChannel();
             FileChannel outputChannel = new FileOutputStream(dest).getChannel()) {
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        }
    }

    /**
     * The password as the servers expect it: the upper-case hex of the cryptType digest
     * ("SHA-256", "MD5" ...) of its UTF-8 bytes. An empty or unknown cryptType sends it plain.
     */
    public static String getDigestString(String cryptType, String plain) {
        if (Strings.isNullOrEmpty(cryptType)) {
            return plain;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(cryptType);
            return CryptoUtils.byteArrayToHex(md.digest(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getDigestString() : unknown crypt type " + cryptType);
            return plain;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when every permission is granted. Otherwise the missing ones are requested (the answer
     * comes to the activity's onRequestPermissionsResult with requestCode) and false is returned.
     */
    public static boolean checkPermission(Activity activity, String[] permissions, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * An attached entry whose name ends with a path separator is a folder.
     */
    public static boolean isFolder(String name) {
        return name != null && (name.endsWith("/") || name.endsWith("\\"));
    }

    /**
     * The height that shows every row: the rows measured unbounded plus the dividers between them.
     */
    public static int getListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        return totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
    }

    /**
     * The key with the characters that a file name cannot hold replaced by '_'; an ordinary file
     * name stays as it is.
     */
    public static String toFileSystemSafeName(String key) {
        return key.replaceAll("[\\\\/:*?\"<>|\\x00]", "_");
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The first address of this device that is not a loopback one, IPv4 or IPv6 as asked, or ""
     * when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String address = addr.getHostAddress();
                    int zone = address.indexOf('%');
                    return zone < 0 ? address : address.substring(0, zone);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This app's versionName, or "" when it cannot be read.
     */
    public static String getClientVersion() {
        try {
            return GlobalApplication.INSTANCE.getPackageManager()
                    .getPackageInfo(GlobalApplication.INSTANCE.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
