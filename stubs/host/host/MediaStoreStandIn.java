package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for the phone's media provider (MediaStore, authority "media"), which Robolectric
 * does not have. It answers queries from the files on shared storage as they are at that moment:
 * each query runs the caller's projection, selection and sort order in SQLite over rows built from
 * the files (images: jpg/jpeg/png, videos: mp4/ts/mov, by extension as the media scanner types
 * them; the files table holds every file). A file keeps its _id while the provider lives. An item
 * can be inserted by its _data path and its file written through the Uri; item Uris can be deleted
 * (the file goes), and MediaStore.createDeleteRequest gets a PendingIntent for the
 * system's confirmation dialog, whose answer the test gives with {@link #confirmDeleteRequest} or
 * {@link #denyDeleteRequest}.
 */
public final class MediaStoreStandIn extends ContentProvider {
    private static final String DELETE_REQUEST_ACTION = "host.media.DELETE_REQUEST";
    private static final String[] COLUMNS = {"_id", "_data", "_display_name", "_size", "date_added",
            "date_modified", "mime_type", "media_type", "duration", "title"};

    private final Map<String, Long> ids = new HashMap<>();
    private final List<Uri> pendingDelete = new ArrayList<>();

    /** Registers the provider as the phone has it, under MediaStore's authority */
    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private enum Table { IMAGES, VIDEO, FILES }

    /** content://media/<volume>/images/media[/id], .../video/media[/id], .../file[/id] */
    private static Table tableOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 2) throw new IllegalArgumentException("Unknown media Uri " + uri);
        switch (s.get(1)) {
            case "images": return Table.IMAGES;
            case "video": return Table.VIDEO;
            case "file": return Table.FILES;
            default: throw new IllegalArgumentException("Unsupported media Uri " + uri);
        }
    }

    /** The item id a Uri names, or -1 for a whole table */
    private static long idOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        String last = s.get(s.size() - 1);
        return last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    private static String mimeOf(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "mp4": return "video/mp4";
            case "ts": return "video/mp2ts";
            case "mov": return "video/quicktime";
            default: return null;
        }
    }

    private static int mediaTypeOf(String mime) {
        if (mime == null) return 0;
        return mime.startsWith("image/") ? 1 : mime.startsWith("video/") ? 3 : 0;
    }

    private synchronized long idFor(String path) {
        Long id = ids.get(path);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(path, id);
        }
        return id;
    }

    private synchronized String pathFor(long id) {
        for (Map.Entry<String, Long> e : ids.entrySet()) if (e.getValue() == id) return e.getKey();
        return null;
    }

    /**
     * Shared storage: the external storage directory and the one holding the public folders (DCIM
     * and the others), which Robolectric keeps apart while a phone has one inside the other.
     */
    private static Set<File> storageRoots() {
        Set<File> roots = new LinkedHashSet<>();
        roots.add(Environment.getExternalStorageDirectory().getAbsoluteFile());
        roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsoluteFile().getParentFile());
        Set<File> outer = new LinkedHashSet<>();
        for (File a : roots) {
            boolean inside = false;
            for (File b : roots) inside |= !a.equals(b) && a.toPath().startsWith(b.toPath());
            if (!inside) outer.add(a);
        }
        return outer;
    }

    private static void walk(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) if (f.isDirectory()) walk(f, out); else out.add(f);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Table table = tableOf(uri);
        long only = idOf(uri);
        List<File> files = new ArrayList<>();
        for (File root : storageRoots()) walk(root, files);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                    + " date_added INTEGER, date_modified INTEGER, mime_type TEXT, media_type INTEGER, duration INTEGER, title TEXT)");
            for (File f : files) {
                String mime = mimeOf(f);
                int type = mediaTypeOf(mime);
                if (table == Table.IMAGES && type != 1 || table == Table.VIDEO && type != 3) continue;
                long id = idFor(f.getAbsolutePath());
                if (only != -1 && id != only) continue;
                ContentValues v = new ContentValues();
                v.put("_id", id);
                v.put("_data", f.getAbsolutePath());
                v.put("_display_name", f.getName());
                v.put("_size", f.length());
                v.put("date_added", f.lastModified() / 1000);
                v.put("date_modified", f.lastModified() / 1000);
                v.put("mime_type", mime);
                v.put("media_type", type);
                v.put("duration", 0);
                String name = f.getName();
                v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
                db.insert("media", null, v);
            }
            try (Cursor c = db.query("media", projection == null ? COLUMNS : projection, selection, selectionArgs, null, null, sortOrder)) {
                MatrixCursor out = new MatrixCursor(c.getColumnNames());
                while (c.moveToNext()) {
                    Object[] row = new Object[c.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        switch (c.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                            case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
                            default: row[i] = c.getString(i);
                        }
                    }
                    out.addRow(row);
                }
                return out;
            }
        } finally {
            db.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        String path = pathFor(idOf(uri));
        return path == null ? null : mimeOf(new File(path));
    }

    /** Adds the item at the path _data gives; a column the table does not have is refused, as the phone's provider does */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        for (String key : values.keySet()) {
            if (!Arrays.asList(COLUMNS).contains(key)) throw new IllegalArgumentException("Invalid column " + key);
        }
        return ContentUris.withAppendedId(uri, idFor(new File(values.getAsString("_data")).getAbsolutePath()));
    }

    /** The file of an item, for ContentResolver.openOutputStream and openInputStream */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = pathFor(idOf(uri));
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** Deletes the file an item Uri names */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        tableOf(uri);
        String path = pathFor(idOf(uri));
        return path != null && new File(path).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * MediaStore.createDeleteRequest: every Uri must name one item of this provider, as the real
     * one requires; the answer is a PendingIntent that opens the confirmation dialog.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) throw new UnsupportedOperationException(method);
        ClipData clip = extras.getParcelable("clip_data");
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            Uri u = clip.getItemAt(i).getUri();
            if (!"media".equals(u.getAuthority()) || idOf(u) == -1) {
                throw new IllegalArgumentException("All requested items must be referenced by specific ID: " + u);
            }
            uris.add(u);
        }
        synchronized (this) {
            pendingDelete.clear();
            pendingDelete.addAll(uris);
        }
        Intent dialog = new Intent(DELETE_REQUEST_ACTION).putExtra("count", uris.size());
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, dialog, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The Uris of the last delete request */
    public synchronized List<Uri> pendingDeleteRequest() {
        return new ArrayList<>(pendingDelete);
    }

    /** The user confirms the dialog the activity opened: the items go and the activity gets RESULT_OK */
    public void confirmDeleteRequest(Activity activity) {
        List<Uri> uris = pendingDeleteRequest();
        for (Uri u : uris) delete(u, null, null);
        answer(activity, Activity.RESULT_OK);
    }

    /** The user cancels the dialog: nothing is deleted and the activity gets RESULT_CANCELED */
    public void denyDeleteRequest(Activity activity) {
        answer(activity, Activity.RESULT_CANCELED);
    }

    private void answer(Activity activity, int resultCode) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null) throw new IllegalStateException("No delete request was started");
        synchronized (this) {
            pendingDelete.clear();
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, null);
    }
}
