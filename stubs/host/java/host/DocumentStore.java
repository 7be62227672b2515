/*
 * Stand-in for the storage provider behind the system's create-document screen, which Robolectric
 * lacks: it answers DocumentsContract.deleteDocument by recording the deleted document.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each URI passed to DocumentsContract.deleteDocument in a static list and deletes
 * nothing, unlike a real documents provider; other calls return null or 0.
 */
public final class DocumentStore extends ContentProvider {
  public static final List<Uri> deleted = new ArrayList<>();

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
      deleted.add(extras.getParcelable(DocumentsContract.EXTRA_URI));
    }
    return null;
  }

  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
