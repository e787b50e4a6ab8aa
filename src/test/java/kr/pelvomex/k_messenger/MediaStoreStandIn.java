package kr.pelvomex.k_messenger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Android's media store as the app and the apps it calls use it, for the host: the images and videos it was told of
 * (content://media/external/{images,video,file}/media[/id]) in an SQLite table that answers the app's projections,
 * selections and orders (each file in its folder's bucket); the platform's scan of a file:// camera output
 * (MediaStore.scanFile, which Robolectric's own fake store lacks). No thumbnails.
 */
public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase db;

    /** Puts a new, empty store in place of Robolectric's. */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, kind TEXT, _data TEXT, bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER)");
        return true;
    }

    /** Tells the store of the files; returns their content URIs in the collection. */
    public List<Uri> add(Uri collection, File... files) {
        List<Uri> uris = new ArrayList<>();
        for (File file : files) {
            ContentValues values = new ContentValues();
            values.put("kind", collection.getPathSegments().get(1));
            values.put("_data", file.getPath());
            values.put("bucket_id", String.valueOf(file.getParent().hashCode()));
            values.put("bucket_display_name", file.getParentFile().getName());
            values.put("date_added", file.lastModified() / 1000);
            uris.add(ContentUris.withAppendedId(collection, db.insert("media", null, values)));
        }
        return uris;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        File file = new File(arg);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        Uri collection = mime == null ? MediaStore.Files.getContentUri("external")
                : mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add(collection, file).get(0));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"media".equals(segments.get(2)) && !"file".equals(segments.get(1))) {
            return new MatrixCursor(projection == null ? new String[] {"_data"} : projection);
        }
        List<String> args = new ArrayList<>();
        args.add(segments.get(1));
        String where = "kind = ?";
        if (segments.size() > 3) {
            where += " AND _id = ?";
            args.add(segments.get(3));
        }
        if (selection != null) {
            where += " AND (" + selection + ")";
            args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query("media", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
