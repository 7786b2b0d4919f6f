/*
 * Read-only ContentProvider that maps a URI's last path segment to a file in <cacheDir>/share.
 * openFile and query both resolve files through fileFor, so they accept and reject the same names.
 * getType chooses the MIME type from the name alone. Insert, delete and update always throw.
 */
package com.peldezo.magnitude;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Serves files under <cacheDir>/share as content://<package>.share/<name>. Read
// only, single directory, no traversal.
public final class MagShareProvider extends ContentProvider {

    public static final String SUFFIX = ".share";

    /**
     * Rejects a null name, a name containing "/" or "..", and any name that is not an existing
     * regular file, all with FileNotFoundException.
     */
    File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("..")) {
            throw new FileNotFoundException("bad name");
        }
        File f = new File(new File(getContext().getCacheDir(), "share"), name);
        if (!f.isFile()) throw new FileNotFoundException(name);
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode is accepted as read; any mode other than "r" throws SecurityException.
        if (mode != null && !mode.equals("r")) throw new SecurityException("read only");
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        File f;
        // An unknown or rejected name gives a null cursor instead of an exception.
        try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        // With no projection, the display name and size columns are returned.
        if (projection == null) projection = new String[] {
            android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Requested columns other than display name and size stay null in the single row.
            if (android.provider.OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (android.provider.OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // .mp4 files are served as video, everything else as JPEG.
        String n = uri.getLastPathSegment();
        // The check is case-sensitive, so "clip.MP4" is served as image/jpeg.
        if (n != null && n.endsWith(".mp4")) return "video/mp4";
        return "image/jpeg";
    }

    /**
     * Nothing to set up; the cache directory is looked up on each call.
     */
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
