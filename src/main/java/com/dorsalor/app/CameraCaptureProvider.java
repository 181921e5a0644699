/*
 * Serves camera capture files from a "camera" folder in the app cache through content URIs, so a
 * camera app can write a photo that is later handed to a web file chooser. create prunes old
 * files, makes an empty, randomly named JPEG and returns its URI. file maps a URI back to its
 * cache file and rejects anything not shaped like a name create makes. getType, openFile and query
 * all go through file first, so a malformed URI fails with IllegalArgumentException before any
 * disk access.
 */
package com.dorsalor.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public final class CameraCaptureProvider extends ContentProvider {
  static final String AUTHORITY = "com.dorsalor.app.camera";

  /**
   * Pruning runs only here, when a new capture is made: a file last modified more than one day ago
   * is removed, and a failed delete is ignored.
   */
  static Uri create(Context context) throws IOException {
    File directory = new File(context.getCacheDir(), "camera");
    if (!directory.isDirectory() && !directory.mkdir()) {
      throw new IOException("Camera storage unavailable");
    }
    File[] files = directory.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.lastModified() < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
          file.delete();
        }
      }
    }
    String name = UUID.randomUUID() + ".jpg";
    // createNewFile returns false when the name already exists, so a clash of random names
    // surfaces as an IOException instead of reusing an old file.
    if (!new File(directory, name).createNewFile()) {
      throw new IOException("Camera storage unavailable");
    }
    return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(AUTHORITY)
        .appendPath(name)
        .build();
  }

  static File file(Context context, Uri uri) {
    // Only one path segment is accepted, made of exactly 36 lowercase hex or hyphen characters
    // plus ".jpg" (the lowercase form UUID.toString gives). No separator or ".." can therefore
    // reach the File constructor below.
    if (uri == null
        || !AUTHORITY.equals(uri.getAuthority())
        || uri.getPathSegments().size() != 1
        || !uri.getLastPathSegment().matches("[a-f0-9-]{36}\\.jpg")) {
      throw new IllegalArgumentException();
    }
    return new File(new File(context.getCacheDir(), "camera"), uri.getLastPathSegment());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    file(getContext(), uri);
    return "image/jpeg";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File camera = file(getContext(), uri);
    // Only files that create made and that pruning has not yet removed can be opened; the mode
    // string, e.g. "r" or "rw", is passed through parseMode.
    if (!camera.isFile()) {
      throw new FileNotFoundException();
    }
    return ParcelFileDescriptor.open(camera, ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    File camera = file(getContext(), uri);
    // A null projection means display name and size. Unknown columns get null so the single row
    // always matches the projection width; for example, {SIZE, "_data"} yields {length, null}. The
    // display name is fixed whatever the stored file is called.
    if (projection == null) {
      projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    }
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    MatrixCursor.RowBuilder row = cursor.newRow();
    for (String column : projection) {
      if (OpenableColumns.DISPLAY_NAME.equals(column)) {
        row.add("job-photo.jpg");
      } else if (OpenableColumns.SIZE.equals(column)) {
        row.add(camera.length());
      } else {
        row.add(null);
      }
    }
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
