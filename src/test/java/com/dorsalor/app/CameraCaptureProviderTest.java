/*
 * Camera files as other apps see them: through the ContentResolver and the provider that the
 * manifest declares.
 */
package com.dorsalor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks that a capture file made by CameraCaptureProvider.create can be written, read back and
 * described through the ContentResolver. Also checks that malformed or unknown names are refused,
 * and that creating a capture removes files more than a day old. Every call goes through the
 * Robolectric application's resolver, so each test reaches the provider by its URI and never
 * touches the file directly, except to age it.
 */
@RunWith(RobolectricTestRunner.class)
public final class CameraCaptureProviderTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = context.getContentResolver();

  @Test
  public void servesCaptures() throws Exception {
    // create returns a content URI for a new, empty file, so the four bytes written here are what
    // make the SIZE column equal 4 below.
    Uri photo = CameraCaptureProvider.create(context);
    try (OutputStream out = resolver.openOutputStream(photo)) {
      out.write(new byte[] {1, 2, 3, 4});
    }
    assertEquals("image/jpeg", resolver.getType(photo));
    // A null projection must still yield the display name and size; the display name is a fixed
    // one, not the UUID-shaped name that the URI's path carries.
    try (Cursor row = resolver.query(photo, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("job-photo.jpg",
          row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(4, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    // An explicit projection keeps the asked column order, so SIZE is index 0; the unknown "_data"
    // column comes back as null instead of failing the query.
    try (Cursor row = resolver.query(
        photo, new String[] {OpenableColumns.SIZE, "_data"}, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals(4, row.getLong(0));
      assertTrue(row.isNull(1));
    }
    try (InputStream in = resolver.openInputStream(photo)) {
      assertArrayEquals(new byte[] {1, 2, 3, 4}, in.readAllBytes());
    }
  }

  @Test
  public void refusesOtherUris() {
    String base = "content://" + CameraCaptureProvider.AUTHORITY + "/";
    // One name has an extra path segment and the other an encoded "../" before a valid name;
    // getType must reject both with IllegalArgumentException.
    for (String bad : new String[] {
        "x/0f8fad5b-d9cb-469f-a165-70867728950e.jpg",
        "..%2F0f8fad5b-d9cb-469f-a165-70867728950e.jpg"}) {
      assertThrows(bad, IllegalArgumentException.class,
          () -> resolver.getType(Uri.parse(base + bad)));
    }
    // A well-formed name that create never made passes the name check but has no file behind it,
    // so opening it fails with FileNotFoundException instead.
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
        Uri.parse(base + "0f8fad5b-d9cb-469f-a165-70867728950e.jpg")));
  }

  @Test
  public void newCapturePrunesFilesOlderThanADay() throws Exception {
    Uri old = CameraCaptureProvider.create(context);
    Uri recent = CameraCaptureProvider.create(context);
    long now = System.currentTimeMillis();
    // One day plus one minute puts this file just past the one-day limit, while 23 hours keeps the
    // other inside it; a file aged exactly one day is not tested.
    CameraCaptureProvider.file(context, old).setLastModified(
        now - DateUtils.DAY_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS);
    CameraCaptureProvider.file(context, recent).setLastModified(
        now - 23 * DateUtils.HOUR_IN_MILLIS);
    // Pruning happens as a side effect of create, so this third capture is what removes the old
    // file; its own URI is not needed.
    CameraCaptureProvider.create(context);
    assertFalse(CameraCaptureProvider.file(context, old).exists());
    assertTrue(CameraCaptureProvider.file(context, recent).exists());
    // Once its file is gone, the old URI fails the same way as an unknown name.
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(old));
  }
}
