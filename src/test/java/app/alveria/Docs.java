/*
 * Serves a folder the test made through the documents-provider interface, so the launcher's picker
 * results resolve to real files. serve() stores the folder in a static field and registers a new
 * Docs under the given authority. Document ids are paths relative to that folder, and each query
 * builds rows from the files themselves. Since the folder is static, the latest serve() call
 * decides what every registered authority serves.
 */
package app.alveria;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import java.io.File;
import org.robolectric.Robolectric;

/** A document provider over a folder the test made: what a picker hands back (ids are paths under it). */
public class Docs extends DocumentsProvider {
    static File folder;

    /** Serves [dir] under [authority]. */
    static void serve(String authority, File dir) {
        folder = dir;
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        // DocumentsProvider refuses to attach unless the provider is exported, grants URI
        // permissions and is guarded by MANAGE_DOCUMENTS, so all three are set.
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Docs.class).create(info);
    }

    @Override public boolean onCreate() { return true; }

    /**
     * The roots cursor has no rows: the tests reach documents by their URIs, never through a root.
     */
    @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[] {"root_id"}); }

    @Override public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(columns);
        row(cursor, id);
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(columns);
        // A child's id is the parent's id, a slash and the file name, so "factorio" yields
        // "factorio/saves", which isChildDocument accepts.
        for (String name : new File(folder, parent).list()) row(cursor, parent + "/" + name);
        return cursor;
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws java.io.FileNotFoundException {
        // The requested mode is ignored; every document opens read-only.
        return ParcelFileDescriptor.open(new File(folder, id), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The trailing slash keeps "factorio/savesX/a" from counting as a child of "factorio/saves".
     */
    @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }

    private static final String[] columns = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    private static void row(MatrixCursor cursor, String id) {
        File file = new File(folder, id);
        cursor.addRow(new Object[] {id, file.getName(),
                file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream", file.length()});
    }
}
