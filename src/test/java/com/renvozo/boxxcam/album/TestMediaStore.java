/*
 * Serves as the media store provider for the album tests, backed by an in-memory SQLite images
 * table. Tests fill it through addImage, which first writes a real 8x8 JPEG, so every row points
 * to a decodable file. query passes the caller's projection, selection and sort straight through,
 * and openFile maps a content Uri back to the file by row id.
 */
package com.renvozo.boxxcam.album;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The device's media store for the album tests: the images table in SQLite, filled by the tests
 * with JPEG files on external storage, and the files opened through their content Uris.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * Created in onCreate and held only by this provider instance, so each new provider starts
     * empty.
     */
    private SQLiteDatabase db;

    /** Writes a JPEG into the folder (under external storage) and records it in the store. */
    public String addImage(String folder, String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ContentValues values = new ContentValues();
        // The bucket id is the hash of the parent folder path, so files in the same folder share a
        // bucket. The display name is the folder's last segment, for example Camera for
        // DCIM/Camera.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(file.getParent().hashCode()));
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        // lastModified is in milliseconds, so dividing by 1000 turns it into seconds.
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        // Calls this provider's own insert directly, without going through a ContentResolver.
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    @Override
    public boolean onCreate() {
        // A null path makes SQLiteDatabase.create open an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id TEXT,"
                + " bucket_display_name TEXT, _data TEXT, date_modified INTEGER, mime_type TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The Uri is ignored and every query reads the images table, so a caller's sortOrder, such
        // as newest first by date, is applied by SQLite.
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the given Uri. db.insert returns -1 on failure, which
        // would produce a Uri ending in -1.
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last path segment of the Uri is taken as the row id. An id with no row throws
        // FileNotFoundException.
        try (Cursor cursor = db.query("images", new String[]{"_data"}, "_id=?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file is opened read-only whatever mode the caller asked for.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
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
