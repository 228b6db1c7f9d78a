// Stand-in for the phone's gallery (MediaStore images, authority "media"): every image file in the
// public Pictures folder of the device's external storage is a row, as the media scanner makes it.
package com.otaliastudios.cameraview.demo.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class Gallery extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "_data", "_display_name", "mime_type", "_size",
            "date_modified"};
    private final Map<String, Long> ids = new HashMap<>(); // file path -> id, given on first sight

    /** Mounts external storage and registers the gallery under "media"; call at each app start. */
    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder().mkdirs();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    private static File folder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private static String mimeOf(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        String ext = n.substring(n.lastIndexOf('.') + 1);
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        return Arrays.asList("png", "webp", "gif", "bmp").contains(ext) ? "image/" + ext : null;
    }

    private long idOf(File f) {
        return ids.computeIfAbsent(f.getAbsolutePath(), p -> ids.size() + 1L);
    }

    private static Long idIn(Uri uri) { // a uri ending in /<id> picks one row
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    // The rows that a uri and a selection (none, "_id=N" or "_data=?") pick, by id
    private List<File> rows(Uri uri, String selection, String[] args) {
        File[] files = folder().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) if (f.isFile() && mimeOf(f) != null) idOf(f);
        }
        Long id = idIn(uri);
        String path = null;
        // Only no selection, "_id=N" or "_data=?" work in this stub, which throws
        // IllegalArgumentException on any other; the MediaStore provider takes any SQL WHERE
        // clause over its columns.
        String sel = selection == null ? "" : selection.replace(" ", "");
        if (sel.matches("_id=\\d+")) {
            id = Long.valueOf(sel.substring(4));
        } else if (sel.equals("_data=?") && args != null && args.length == 1) {
            path = args[0];
        } else if (!sel.isEmpty()) {
            throw new IllegalArgumentException("Gallery: unsupported selection " + selection);
        }
        List<File> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : ids.entrySet()) {
            if (new File(e.getKey()).isFile() && (id == null || id.equals(e.getValue()))
                    && (path == null || path.equals(e.getKey()))) out.add(new File(e.getKey()));
        }
        out.sort(Comparator.comparingLong(this::idOf));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sortOrder) {
        List<File> rows = rows(uri, selection, args);
        String order = sortOrder == null ? "_id" : sortOrder.trim().toLowerCase(Locale.ROOT);
        // Sort orders other than _id and date_modified throw in this stub, while MediaStore
        // accepts any SQL ORDER BY over its columns.
        if (order.matches("date_modified( asc| desc)?")) { // same time: by id
            rows.sort(Comparator.comparingLong(File::lastModified).thenComparingLong(this::idOf));
            if (order.endsWith("desc")) Collections.reverse(rows);
        } else if (!order.matches("_id( asc)?")) {
            throw new IllegalArgumentException("Gallery: unsupported sort order " + sortOrder);
        }
        String[] cols = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(cols);
        for (File f : rows) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                switch (cols[i]) {
                    case "_id": row[i] = idOf(f); break;
                    case "_data": row[i] = f.getAbsolutePath(); break;
                    case "_display_name": row[i] = f.getName(); break;
                    case "mime_type": row[i] = mimeOf(f); break;
                    case "_size": row[i] = f.length(); break;
                    case "date_modified": row[i] = f.lastModified() / 1000; break;
                    default: throw new IllegalArgumentException("Gallery: no column " + cols[i]);
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    // A new file in the folder (named by _display_name), or, given _data, a file already there
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        values = values == null ? new ContentValues() : values;
        String data = values.getAsString("_data");
        File f = data == null ? null : new File(data);
        if (f == null) {
            String name = values.getAsString("_display_name");
            name = name == null || name.trim().isEmpty() ? "IMG_" + System.currentTimeMillis()
                    : new File(name.trim()).getName();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : ".jpg";
            File dir = folder();
            dir.mkdirs();
            f = new File(dir, base + ext);
            try {
                for (int n = 1; !f.createNewFile(); n++) f = new File(dir, base + "_" + n + ext);
            } catch (IOException e) {
                return null;
            }
        }
        return f.isFile() ? ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, idOf(f)) : null;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        List<File> rows = rows(uri, null, null);
        if (idIn(uri) == null || rows.isEmpty()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(rows.get(0), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        return rows(uri, selection, args).size(); // is_pending and the like change nothing here
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        int n = 0;
        for (File f : rows(uri, selection, args)) if (f.delete()) n++;
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri, a PNG row or a collection alike, gives image/jpeg in this stub; MediaStore
        // gives an item uri the row's own stored mime type.
        return "image/jpeg";
    }
}
