/*
 * Runs the Picker activity in each of its modes: tree mode answers a picked folder's path, file
 * mode copies one picked document to a given path up to 1 MiB, driver mode installs a picked .so
 * or .zip into a driver folder, and open mode shows a folder. Documents serves files from a cache
 * folder under the authority io.github.aldelor.test; answer starts Picker with an out file,
 * replies to its system pick and returns what Picker wrote there, a single line ending in a
 * newline.
 */
package io.github.aldelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PickerTest extends Host {
    /** The document provider that the system picker would hand a file from. */
    public static class Documents extends ContentProvider {
        /**
         * Set by document() before each pick; static because Robolectric creates the provider from
         * its class.
         */
        static File root;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {uri.getLastPathSegment()});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(root, uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Starts the picker as the game does, answers its pick with a document, waits for the answer. */
    private String answer(String mode, String value, String picked) throws Exception {
        File out = new File(app.getFilesDir(), "answer.txt");
        out.delete();
        Intent start = new Intent(app, Picker.class).putExtra("out", out.getPath());
        // No mode means tree mode; otherwise the mode's extra carries the destination path.
        Activity picker = Robolectric.buildActivity(Picker.class, mode == null ? start : start.putExtra(mode, value)).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A folder id becomes a storage tree URI, a file name a URI served by Documents, and null
        // a cancelled pick.
        Uri uri = picked == null ? null : mode == null ? tree(picked)
                : Uri.parse("content://io.github.aldelor.test/" + picked);
        shadowOf(picker).receiveResult(pick, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(uri));
        // Waits for both the answer file and Picker finishing, running the main looper meanwhile.
        until(() -> out.exists() && picker.isFinishing());
        return read(out);
    }

    private File document(String name, byte[] bytes) throws Exception {
        Documents.root = new File(app.getCacheDir(), "documents");
        Robolectric.setupContentProvider(Documents.class, "io.github.aldelor.test");
        File file = new File(Documents.root, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A driver .zip holding lib/turnip.so: alone, or beside other.so with a meta.json naming it. */
    private void zip(String name, boolean meta) throws Exception {
        // The .zip is written into the provider's folder; with meta, meta.json points at
        // lib/turnip.so and an empty other.so sits beside it as a second .so entry.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(document(name, new byte[0])))) {
            if (meta) {
                z.putNextEntry(new ZipEntry("meta.json"));
                z.write("{\"libraryName\": \"lib/turnip.so\"}".getBytes());
                z.putNextEntry(new ZipEntry("other.so"));
            }
            z.putNextEntry(new ZipEntry("lib/turnip.so"));
            z.write(elf(183));
        }
    }

    @Test
    public void treeModeAnswersTheFolderOrNothing() throws Exception {
        assertEquals(sdcard + "/Games/dodo\n", answer(null, null, "primary:Games/dodo"));
        // A volume other than primary maps to /storage/ followed by its id.
        assertEquals("/storage/ABCD-1234/dodo\n", answer(null, null, "ABCD-1234:dodo"));
        // A cancelled pick still writes an answer: an empty line.
        assertEquals("\n", answer(null, null, null));

        File blocked = new File(app.getFilesDir(), "blocked/answer.txt");
        blocked.mkdirs(); // a folder where the answer file should go: the answer can't land
        Activity picker = Robolectric.buildActivity(Picker.class,
                new Intent(app, Picker.class).putExtra("out", blocked.getPath())).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Picker marks the failed answer with answer.fail in the same folder.
        assertTrue(new File(app.getFilesDir(), "blocked/answer.fail").exists());
    }

    @Test
    public void fileModeCopiesUpToOneMebibyte() throws Exception {
        File dst = new File(app.getFilesDir(), "copy/save.dat");
        dst.getParentFile().mkdirs();
        byte[] save = new byte[1024 * 1024];
        // One nonzero byte makes the comparison check content, not just length; exactly 1024 *
        // 1024 bytes is still accepted.
        save[7] = 42;
        document("save.dat", save);
        assertEquals("ok:save.dat\n", answer("file", dst.getPath(), "save.dat"));
        assertArrayEquals(save, Files.readAllBytes(dst.toPath()));

        dst.delete();
        // One byte more is refused, and no partial copy is left at dst.
        document("big.dat", new byte[1024 * 1024 + 1]);
        assertEquals("error:the file is larger than expected\n", answer("file", dst.getPath(), "big.dat"));
        assertFalse(dst.exists());
    }

    @Test
    public void driverModeInstallsAnArmLibrary() throws Exception {
        File drivers = new File(app.getFilesDir(), "driver");
        write(new File(drivers, "old.so"), "old");
        document("mine.so", elf(183));
        // The library keeps its picked name and old.so is removed, leaving a single driver.
        assertEquals("ok:mine.so\n", answer("driver", drivers.getPath(), "mine.so"));
        assertArrayEquals(new String[] {"mine.so"}, drivers.list());

        zip("pack.zip", true);
        assertEquals("ok:turnip.so\n", answer("driver", drivers.getPath(), "pack.zip"));
        assertArrayEquals(new String[] {"turnip.so"}, drivers.list());
        // Renaming turnip.so to old.so makes the bare .zip land beside a driver of another name,
        // which it then replaces.
        new File(drivers, "turnip.so").renameTo(new File(drivers, "old.so"));
        zip("bare.zip", false);
        assertEquals("ok:turnip.so\n", answer("driver", drivers.getPath(), "bare.zip"));
        assertArrayEquals(new String[] {"turnip.so"}, drivers.list());

        document("x86.so", elf(62));
        // Rejected, and the folder still holds only turnip.so.
        assertEquals("error:x86.so is not a 64-bit ARM library, or is incomplete\n",
                answer("driver", drivers.getPath(), "x86.so"));
        assertArrayEquals(new String[] {"turnip.so"}, drivers.list());
    }

    @Test
    public void openModeViewsTheFolder() {
        Intent start = new Intent(app, Picker.class).putExtra("open", sdcard + "/Games/dodo");
        Activity picker = Robolectric.buildActivity(Picker.class, start).setup().get();
        // Open mode gives no answer: Picker finishes at once after starting a view of the folder,
        // whose document id is derived from the sdcard path.
        assertTrue(picker.isFinishing());
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("primary:Games/dodo", DocumentsContract.getDocumentId(view.getData()));
    }
}
