/*
 * Keeps media-store rows as ContentValues in an in-memory list and serves insert, query, update,
 * delete, getType and openFile from it. Every lookup goes through matching, so all six calls pick
 * rows the same way: by the id at the end of an item uri, or by the first selection argument
 * compared with _data. install must run before the app touches the media authority, because it
 * registers this provider under that name.
 */
package com.welmevan.sms.collections;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A device's media store as apps that register files by path (_data) meet it; Robolectric's own
 * refuses _data. Rows live in memory; the "_data=?" selection is the one the app uses.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Ids are derived from this list's size, and the tests may read it directly since it is
     * package-private.
     */
    final List<ContentValues> rows = new ArrayList<>();

    public static MediaStoreProvider install() {
        return org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private List<ContentValues> matching(Uri uri, String[] args) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows) {
            // A collection uri such as external/audio/media has three segments, and an item uri
            // adds the id as a fourth. The selection string itself is never read; only args[0] is
            // compared.
            boolean byId = uri.getPathSegments().size() > 3 && row.getAsString("_id").equals(uri.getLastPathSegment());
            if (byId || (args != null && args[0].equals(row.getAsString("_data")))) {
                found.add(row);
            }
        }
        return found;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Two rows already held means this row gets "3", and the returned uri ends in /3, matching
        // the id put here.
        row.put("_id", String.valueOf(rows.size() + 1));
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The cursor always holds just these two columns, whatever projection is asked for.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
        for (ContentValues row : matching(uri, args)) {
            cursor.addRow(new Object[]{row.getAsString("_id"), row.getAsString("_data")});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> found = matching(uri, args);
        for (ContentValues row : found) {
            // Rows are changed in place, so later queries and openFile see the new values.
            row.putAll(values);
        }
        return found.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> found = matching(uri, args);
        rows.removeAll(found);
        return found.size();
    }

    @Override
    public String getType(Uri uri) {
        // With null args only an item uri can match, so a collection uri gives null, as does a row
        // without mime_type.
        List<ContentValues> found = matching(uri, null);
        return found.isEmpty() ? null : found.get(0).getAsString("mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> found = matching(uri, null);
        if (found.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        // The file is always opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(new File(found.get(0).getAsString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
