package io.github.aldelor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One-shot picker for the launcher. The "out" extra names the answer file; the answer
 * is written there as a single line.
 *
 * Tree mode (no other extra): the user picks a storage folder and its path comes back,
 * or "" for a cancelled pick.
 *
 * File mode ("file" = absolute destination path): the picked file is copied there on a
 * background thread, then "ok:" plus its display name comes back, or "error:<reason>",
 * or "" for a cancelled pick.
 *
 * Driver mode ("driver" = driver folder): a picked .so, or the library inside a picked
 * .zip, is copied into that folder on a background thread and installed; the answer is
 * what the install reports, or "error:<reason>", or "" for a cancelled pick.
 *
 * With "open" = an absolute folder path, the activity only opens that folder in a file
 * manager and leaves.
 */
public class Picker extends Activity {

    /**
     * Request codes route onActivityResult; any code other than PICK_FILE or PICK_DRIVER goes down
     * the folder path, which only takes a result for PICK.
     */
    private static final int PICK = 1;
    private static final int PICK_FILE = 3;
    private static final int PICK_DRIVER = 2;
    /** Size limit of a file copied in file mode. */
    private static final long MAX_FILE = 1024L * 1024L;
    /** Size limit of an imported driver library. */
    private static final long MAX_DRIVER = 256L * 1024L * 1024L;

    /**
     * Copies in flight, keyed by the answer file. They outlive the activity, so a
     * recreated activity (e.g. after a rotation) reconnects to its copy instead of
     * counting the pick as cancelled.
     */
    private static final Map<String, Copy> COPIES = new HashMap<>();

    /**
     * Null when the launcher gave no "out" extra; then no answer is ever written, and COPIES is
     * keyed by null.
     */
    private String out;
    /** An answer is out. Guards against a second one. */
    private boolean answered;
    /**
     * A background copy is in flight. Its answer is written by the copying thread, so this
     * activity must not answer on destroy.
     */
    private boolean copying;

    /** Shared by the copying thread and the activity being shown (null between recreations). */
    private static final class Copy {
        Picker shown;
        boolean answered;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Open one of our folders in a file manager, then leave.
        String folder = getIntent().getStringExtra("open");
        if (folder != null) { openFolder(folder); finish(); return; }
        out = getIntent().getStringExtra("out");
        // Recreated: reconnect to a copy still running in this process. A copy that was
        // under way but is gone answered by itself, so there is nothing left to show.
        if (saved != null) {
            // The picker started by the first instance is still up and reports to this one, so it
            // is not started again.
            copying = saved.getBoolean("copying");
            Copy running = COPIES.get(out);
            if (running != null) running.shown = this;
            else if (copying) finish();
            return;
        }
        // File mode: copy the picked file to the given path.
        if (getIntent().getStringExtra("file") != null) {
            try {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                startActivityForResult(pick, PICK_FILE);
            } catch (Exception e) {
                answer("error:" + e);
            }
            return;
        }
        // Driver mode: any file type is accepted here, the library is checked after the copy.
        if (getIntent().getStringExtra("driver") != null) {
            try {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                startActivityForResult(pick, PICK_DRIVER);
            } catch (Exception e) {
                answer("error:" + e);
            }
            return;
        }
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK);
        } catch (Exception e) {
            // No folder picker available: answer as a cancelled pick.
            answer("");
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("copying", copying);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        Copy running = COPIES.get(out);
        if (running != null && running.shown == this) running.shown = null;
        // Finishing without an answer: answer a cancelled pick, unless a copy is under way
        // and will answer by itself.
        if (isFinishing() && out != null && !answered) {
            // No copy running: an unanswered finish counts as a cancelled pick. Copy in flight:
            // driver mode writes nothing here and waits for the copying thread.
            if (running == null) { if (!copying) write(out, ""); }
            // File mode: answer the cancel now; the copying thread then drops its result
            // and deletes the copied file.
            else if (getIntent().getStringExtra("file") != null)
                synchronized (running) {
                    if (!running.answered) write(out, "");
                    running.answered = true;
                }
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // File and driver modes: the answer is written from the background thread once
        // the copy is done, so the launcher never reads a file that is not fully there.
        if (code == PICK_DRIVER || code == PICK_FILE) {
            // A declined pick, or a pick with no URI, is answered as cancelled.
            if (result != RESULT_OK || data == null || data.getData() == null) { answer(""); return; }
            Uri source = data.getData();
            Copy copy = new Copy();
            copy.shown = this;
            copying = true;
            // Registered before the thread starts, so a recreation that follows at once still
            // finds the copy.
            COPIES.put(out, copy);
            new Thread(() -> {
                String payload;
                try {
                    // Checked exceptions are turned into "error:" answers inside importDriver and
                    // copyFile; this catches only what escapes them.
                    payload = code == PICK_DRIVER ? importDriver(source) : copyFile(source);
                } catch (RuntimeException | Error e) {
                    payload = "error:" + e;
                }
                synchronized (copy) {
                    if (!copy.answered) write(out, payload);
                    // Already answered as cancelled: the copied file is no longer wanted.
                    else if (code == PICK_FILE) new File(getIntent().getStringExtra("file")).delete();
                    copy.answered = true;
                }
                // COPIES is a plain HashMap, so removal is posted to the main thread, where every
                // other access to it happens.
                new Handler(Looper.getMainLooper()).post(() -> {
                    COPIES.remove(out);
                    // This may be a recreated instance, not the one that started the copy.
                    if (copy.shown != null) copy.shown.finish();
                });
            }).start();
            return;
        }
        String folder = "";
        if (code == PICK && result == RESULT_OK && data != null && data.getData() != null) {
            // A tree URI that cannot be turned into a path is answered like a cancelled pick.
            try { folder = pathOf(data.getData()); } catch (Exception e) { folder = ""; }
        }
        answer(folder);
    }

    /** Write the answer (if there is an answer file) and leave. */
    private void answer(String line) {
        if (out != null) write(out, line);
        // Set before finish, so onDestroy does not write a second answer.
        answered = true;
        finish();
    }

    /**
     * Write the answer line. Tried inline first; a write that did not land is retried on
     * a daemon thread once a second, up to 600 times.
     */
    private static void write(String path, String line) {
        if (tryWrite(path, line)) return;
        Thread pump = new Thread(() -> {
            // 600 tries at one second apart is about ten minutes. An interrupt ends the retries.
            for (int tries = 0; tries < 600; tries++) {
                try { Thread.sleep(1000); } catch (InterruptedException interrupted) { return; }
                if (tryWrite(path, line)) return;
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    /** tmp + rename, so a reader never sees a half written line. */
    private static boolean tryWrite(String path, String line) {
        // The temp file sits next to the answer file, so the rename stays within one folder.
        File tmp = new File(path + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tmp)) {
            stream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { tmp.delete(); return writeFail(path); }
        if (tmp.renameTo(new File(path))) return true;
        tmp.delete();
        return writeFail(path);
    }

    /**
     * The write did not land: leave a ".fail" marker in place of the answer file's
     * four-character extension. True when the marker is there, false when even that failed.
     */
    private static boolean writeFail(String path) {
        try {
            // "/x/answer.txt" becomes "/x/answer.fail". A path shorter than four characters
            // throws, which gives false.
            File marker = new File(path.substring(0, path.length() - 4) + ".fail");
            return marker.createNewFile() || marker.exists();
        } catch (Exception e) { return false; }
    }

    /** Copy a driver library into the driver folder and install it there. */
    private String importDriver(Uri source) {
        File folder = new File(getIntent().getStringExtra("driver"));
        if (!folder.isDirectory() && !folder.mkdirs())
            return "error:cannot create " + folder;
        String name = displayName(source, "driver.zip");
        // Fixed name in the driver folder, so two imports into one folder share the same temp
        // file.
        File tmp = new File(folder, "import.tmp");
        String soName;              // the library's name: what the install gets
        try {
            // The type is decided by the display name alone: anything not ending in .so is read as
            // a .zip.
            if (name.toLowerCase(Locale.ROOT).endsWith(".so")) {
                try (InputStream in = getContentResolver().openInputStream(source)) {
                    if (in == null) return "error:cannot read " + name;
                    copy(in, tmp, MAX_DRIVER);
                }
                soName = name;
            } else {
                // A ZipInputStream only reads forward, so the archive is opened twice: once to
                // pick the name, once to copy the library.
                soName = zipDriverName(source);
                if (soName.startsWith("error:")) return soName;
                try (InputStream in = getContentResolver().openInputStream(source);
                     ZipInputStream zip = new ZipInputStream(in)) {
                    boolean found = false;
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        if (entry.isDirectory()) continue;
                        // Matched by leaf name, so the first entry with that name wins, whatever
                        // folder it is in.
                        if (!baseName(entry.getName()).equals(soName)) continue;
                        copy(zip, tmp, MAX_DRIVER);
                        found = true;
                        break;
                    }
                    if (!found) return "error:" + soName + " not found in " + name;
                }
            }
        } catch (Exception e) {
            tmp.delete();
            return "error:" + e.getMessage();
        }
        // Only the architecture is checked here; whether it loads is not known until it runs.
        if (!DriverFile.isDriver(tmp)) {
            tmp.delete();
            return "error:" + soName + " is not a 64-bit ARM library, or is incomplete";
        }
        // The install result is passed back as the answer unchanged.
        return DriverFile.install(DriverFile.DISK, folder, tmp, soName);
    }

    /**
     * The name of the library inside a .zip: "libraryName" from a meta.json if there is
     * one, else the single .so in it, else an "error:" answer.
     */
    private String zipDriverName(Uri source) throws Exception {
        String single = null;
        int count = 0;
        String lib = null;
        try (InputStream in = getContentResolver().openInputStream(source);
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String leaf = baseName(entry.getName());
                // "libraryName" in meta.json overrides the file names; read at most about 64 KiB.
                if (leaf.equalsIgnoreCase("meta.json")) {
                    ByteArrayOutputStream mem = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // Size is checked before each write, so up to 8191 bytes past 64 KiB can be
                    // kept. A key beyond that cut is not found.
                    for (int n; (n = zip.read(buf)) > 0 && mem.size() < 64 * 1024;)
                        mem.write(buf, 0, n);
                    // Only a plain quoted value with no escaped quote matches. If several
                    // meta.json files match, the last one wins.
                    Matcher m = Pattern.compile(
                            "\"libraryName\"\\s*:\\s*\"([^\"]+)\"")
                            .matcher(mem.toString("UTF-8"));
                    // Only the leaf is kept, because importDriver compares it against entry leaf
                    // names.
                    if (m.find()) lib = baseName(m.group(1));
                    continue;
                }
                if (!leaf.toLowerCase(Locale.ROOT).endsWith(".so")) continue;
                count++;
                single = leaf;
            }
        }
        // Returned even when no entry has that name; importDriver then reports it as not found.
        if (lib != null) return lib;
        // Two .so entries with the same leaf in different folders count as two.
        if (count == 1) return single;
        return count == 0 ? "error:no .so file in the .zip"
                          : "error:the .zip holds several drivers: pick its .so";
    }

    private static String baseName(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    private String displayName(Uri uri, String fallback) {
        try (Cursor c = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                String name = c.getString(0);
                // Only the part after the last '/' is kept.
                return name.substring(name.lastIndexOf('/') + 1);
            }
        } catch (Exception ignored) { }
        return fallback;
    }

    private static void copy(InputStream in, File to, long maxBytes) throws Exception {
        byte[] buf = new byte[65536];
        long total = 0;
        try (OutputStream out = new FileOutputStream(to)) {
            // The limit is checked before the write, so at most maxBytes reach the file: exactly 1
            // MiB passes in file mode, one more byte fails. On failure a partial file stays
            // behind, and the callers delete it.
            for (int n; (n = in.read(buf)) > 0;) {
                total += n;
                if (total > maxBytes) throw new Exception(maxBytes == MAX_DRIVER ? "the file is larger than a driver"
                                                                                 : "the file is larger than expected");
                out.write(buf, 0, n);
            }
        }
    }

    private String copyFile(Uri file) {
        // With no display name, a successful copy answers just "ok:".
        String display = displayName(file, "");
        File dst = new File(getIntent().getStringExtra("file"));
        try (InputStream in = getContentResolver().openInputStream(file)) {
            if (in == null) return "error:cannot read " + display;
            copy(in, dst, MAX_FILE);
        } catch (Exception e) {
            dst.delete();
            return "error:" + (e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return "ok:" + display;
    }

    /** The tree URI to a filesystem path: volume root plus the folder's path within it. */
    static String pathOf(Uri tree) {
        // "primary:Games/acnh" becomes the external storage root plus "/Games/acnh". "ABCD-1234:x"
        // becomes "/storage/ABCD-1234/x". An id with no colon maps to the volume root.
        String doc = DocumentsContract.getTreeDocumentId(tree);
        int colon = doc.indexOf(':');
        String volume = colon < 0 ? doc : doc.substring(0, colon);
        String rel = colon < 0 ? "" : doc.substring(colon + 1);
        String base = volume.equals("primary")
            ? Environment.getExternalStorageDirectory().getAbsolutePath()
            : "/storage/" + volume;
        return rel.isEmpty() ? base : base + "/" + rel;
    }

    /**
     * Open a folder in whatever file manager the phone has, through its external storage
     * document URI. The toast naming the folder is the fallback when nothing opens it.
     */
    private void openFolder(String folder) {
        // A document id is <volume>:<path under it>. Paths outside /storage get no id and
        // fall through to the toast.
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        String doc;
        // "primary:" with an empty path is the volume root itself.
        if (folder.equals(sdcard)) doc = "primary:";
        else if (folder.startsWith(sdcard + "/")) doc = "primary:" + folder.substring(sdcard.length() + 1);
        else if (folder.startsWith("/storage/")) {
            // 9 is the length of "/storage/". "/storage/ABCD-1234/Games" gives "ABCD-1234:Games".
            String rest = folder.substring(9);
            int slash = rest.indexOf('/');
            doc = slash < 0 ? rest + ":" : rest.substring(0, slash) + ":" + rest.substring(slash + 1);
        } else doc = null;
        if (doc != null) {
            Uri tree = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", doc);
            // Folder type first, then no type at all.
            for (String type : new String[] { DocumentsContract.Document.MIME_TYPE_DIR, null }) {
                try {
                    Intent view = new Intent(Intent.ACTION_VIEW);
                    if (type != null) view.setDataAndType(tree, type); else view.setData(tree);
                    // NEW_TASK is set because this activity finishes right after starting the
                    // view.
                    view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(view);
                    return;
                } catch (Exception ignored) { }
            }
        }
        // The application context is used because the activity is already finishing.
        Toast.makeText(getApplicationContext(), folder, Toast.LENGTH_LONG).show();
    }
}
