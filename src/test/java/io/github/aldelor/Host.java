package io.github.aldelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What Android would do for the app, and what the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    Application app;
    File sdcard;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // Android points this at the installed native libraries: here, the build's stand-ins.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        ShadowEnvironment.addExternalDir("sdcard");
        sdcard = Environment.getExternalStorageDirectory();
        PrepareService.phase = PrepareService.IDLE;
        PrepareService.result = null;
    }

    /** Runs the main looper until done holds, while the app's own threads work. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A prepared game package in dir. */
    static File game(File dir) throws Exception {
        write(new File(dir, "game/android-arm64/libacnh_game.so"), "game");
        write(new File(dir, "analysis/main.bin"), "analysis");
        return dir;
    }

    /** The player's extracted exefs and romfs in dir. */
    static File extraction(File dir) throws Exception {
        write(new File(dir, "exefs/main"), "main");
        write(new File(dir, "romfs/Model/a.bin"), "a");
        return dir;
    }

    /** A minimal 64-bit shared library for the given machine, with one loadable segment. */
    static byte[] elf(int machine) {
        ByteBuffer b = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x464c457f).put((byte) 2).put((byte) 1);
        b.putShort(16, (short) 3).putShort(18, (short) machine).putLong(32, 64);
        b.putShort(54, (short) 56).putShort(56, (short) 1);
        b.putInt(64, 1).putLong(72, 0).putLong(96, 120);
        return b.array();
    }

    static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", id);
    }

    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The shown text view whose text holds part, or null. */
    static TextView find(Activity activity, String part) {
        return find(activity.getWindow().getDecorView(), TextView.class, part);
    }

    /** The first view of that kind under view, with part in its text unless part is null. */
    static <T extends View> T find(View view, Class<T> kind, String part) {
        if (kind.isInstance(view)
                && (part == null || ((TextView) view).getText().toString().contains(part))) {
            return kind.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind, part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, String label) {
        Button button = find(activity.getWindow().getDecorView(), Button.class, label);
        assertTrue("no " + label, button != null && button.performClick());
    }
}
