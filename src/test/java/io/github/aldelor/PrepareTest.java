/*
 * Runs the Prepare screen and PrepareService together under Robolectric, with Host's extracted
 * files as input and the build's native libraries doing the work. Covers a full run from Home's
 * pick to Play, cancelling from the screen and from the notification, a folder and an output that
 * fail, preparing again into the saved folder, and a run without its tools. begin() only records a
 * service start, so serve builds and starts the service from it, and second advances the main
 * looper so the screen's once-a-second refresh runs. Notification 1 carries progress and
 * notification 2 the outcome.
 */
package io.github.aldelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PrepareTest extends Host {
    private Prepare open(String source, String out) {
        Intent intent = new Intent(app, Prepare.class).putExtra("source", source).putExtra("out", out);
        return Robolectric.buildActivity(Prepare.class, intent).setup().get();
    }

    /** Starts the service as Android would, from the start that begin() recorded. */
    private ServiceController<PrepareService> serve() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PrepareService.class.getName(), start.getComponent().getClassName());
        // No flags and start id 1; the notification's cancel later arrives as start id 2.
        return Robolectric.buildService(PrepareService.class, start).create().startCommand(0, 1);
    }

    /** Lets the screen refresh, as its once-a-second timer does. */
    private static void second() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String notice(int id, String key) {
        // Empty when that notification was never posted, so until can poll it before the service
        // posts anything.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(key));
    }

    private Prepare startAndFinish(Prepare prepare) {
        click(prepare, "Start");
        serve();
        until(() -> PrepareService.phase == PrepareService.FINISHED);
        // The service finishes off the main thread; one more second lets the screen's timer see
        // the result and draw the ended page.
        second();
        return prepare;
    }

    @Test
    public void preparesExtractedFilesAndPlays() throws Exception {
        File dump = extraction(new File(sdcard, "Games/dump"));
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree("primary:Games/dump")));
        Intent intent = next();
        assertEquals(dump.getPath(), intent.getStringExtra("source"));
        // Home passes no out, so Prepare falls back to the app's external files folder, checked
        // below as where the game lands.
        assertNull(intent.getStringExtra("out"));
        Prepare prepare = Robolectric.buildActivity(Prepare.class, intent).setup().get();

        assertNotNull(find(prepare, "the notification shows how it goes"));
        click(prepare, "Start");
        serve();
        until(() -> PrepareService.phase == PrepareService.RUNNING);
        // Waits until the progress notification shows a percentage, so the screen's next refresh
        // has a stage and percentage to show.
        until(() -> notice(1, Notification.EXTRA_TEXT).endsWith("%"));
        second();
        assertTrue(find(prepare, "Preparing the game") != null && find(prepare, "%") != null);
        // Time: 0:0 matches any time under ten seconds, written as m:ss.
        assertNotNull(find(prepare, "Time: 0:0"));
        until(() -> PrepareService.phase == PrepareService.FINISHED);
        assertEquals("The game is ready", notice(2, Notification.EXTRA_TITLE));
        File own = app.getExternalFilesDir(null);
        // The finished run saves the output folder in data_root.txt, the file Home reads on
        // launch.
        assertEquals(own.getPath(), read(new File(app.getFilesDir(), "data_root.txt")).trim());
        assertTrue(new File(own, "game/android-arm64/libacnh_game.so").isFile());
        assertTrue(read(new File(own, "prepare.log")).contains("shaders: 1 files"));

        second();
        click(prepare, "Play");
        // Play takes the result before going to Home, so Home's resume does not bring this screen
        // back.
        assertNull("the result is taken", PrepareService.result);
        Home started = Robolectric.buildActivity(Home.class, next()).setup().get();
        until(started::isFinishing);
        assertEquals("android.app.NativeActivity", next().getComponent().getClassName());
    }

    @Test
    public void cancelFromTheScreenAndFromTheNotification() throws Exception {
        File dump = extraction(new File(sdcard, "Games/dump"));
        Prepare prepare = open(dump.getPath(), null);
        click(prepare, "Start");
        serve();
        until(() -> PrepareService.phase == PrepareService.RUNNING);
        click(prepare, "Cancel");
        until(() -> PrepareService.phase == PrepareService.FINISHED);
        // rc 4 is how a cancel finishes; the ended page then says the work is kept and offers
        // Start again.
        assertEquals(4, PrepareService.result.optInt("rc"));
        assertEquals("Preparation cancelled", notice(2, Notification.EXTRA_TITLE));
        second();
        assertNotNull(find(prepare, "What was done is kept"));

        click(prepare, "Start again");
        ServiceController<PrepareService> running = serve();
        until(() -> PrepareService.phase == PrepareService.RUNNING);
        Notification note = shadowOf(running.get()).getLastForegroundNotification();
        // The first action of the running service's foreground notification holds the cancel
        // intent; delivering it to a new service instance cancels the run.
        Intent cancel = shadowOf(note.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(PrepareService.class, cancel).create().startCommand(0, 2);
        until(() -> PrepareService.phase == PrepareService.FINISHED);
        assertEquals(4, PrepareService.result.optInt("rc"));
    }

    @Test
    public void unusableFolderAndLibraryFailure() throws Exception {
        // Only romfs/a is written, and the folder two levels up becomes the source.
        File romfsOnly = write(new File(sdcard, "Games/half/romfs/a"), "a").getParentFile().getParentFile();
        Prepare prepare = open(romfsOnly.getPath(), null);
        assertNotNull(find(prepare, "no exefs/main in " + romfsOnly));
        assertNull(find(prepare, "Start"));
        click(prepare, "Choose another folder");
        assertTrue(next().getBooleanExtra("pick", false));

        File dump = extraction(new File(sdcard, "Games/dump"));
        // A plain file named blocked makes blocked/game impossible to create, so copying
        // exefs/main into it fails with rc 1.
        File blocked = write(new File(sdcard, "blocked"), "a file, not a folder");
        prepare = startAndFinish(open(dump.getPath(), blocked + "/game"));
        assertEquals(1, PrepareService.result.optInt("rc"));
        assertEquals("The preparation stopped", notice(2, Notification.EXTRA_TITLE));
        assertNotNull(find(prepare, "cannot copy " + dump + "/exefs/main to " + blocked));
        assertNotNull(find(prepare, "Try again"));
    }

    @Test
    public void preparesAgainIntoTheSavedFolder() throws Exception {
        File saved = extraction(new File(sdcard, "Games/saved"));
        // The saved folder holds extracted files; Home's Prepare offer passes it as both source
        // and out.
        write(new File(app.getFilesDir(), "data_root.txt"), saved + "\n");
        Intent launch = new Intent(app, Home.class).putExtra("error", "abi 3 != 4");
        click(Robolectric.buildActivity(Home.class, launch).setup().get(), "Prepare it again on this phone");
        Prepare prepare = startAndFinish(Robolectric.buildActivity(Prepare.class, next()).setup().get());
        assertNotNull(find(prepare, "The game is ready"));
        // The game is prepared inside the saved folder itself, and the saved path stays the same.
        assertEquals(saved.getPath(), read(new File(app.getFilesDir(), "data_root.txt")).trim());
        assertTrue(new File(saved, "analysis/main.bin").isFile());
        assertTrue(new File(saved, "game/android-arm64/libacnh_game.so").isFile());
    }

    @Test
    public void missingToolsAndAnEarlyCancel() throws Exception {
        File dump = extraction(new File(sdcard, "Games/dump"));
        // A native library folder without the tools makes the run end with rc 1 and an error
        // containing does not carry them.
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        startAndFinish(open(dump.getPath(), null));
        assertEquals(1, PrepareService.result.optInt("rc"));
        assertTrue(PrepareService.result.optString("error").contains("does not carry them"));

        // host() resets the phase, the result and the native library folder before the second
        // case.
        host();
        PrepareService.begin(app, "source=" + dump + "\nout=" + dump + "\n");
        PrepareService.cancel(); // before the service came: the library never starts
        serve();
        until(() -> PrepareService.phase == PrepareService.FINISHED);
        // Cancelled that early the run still ends with rc 4, and nothing was written into dump: no
        // analysis folder.
        assertEquals(4, PrepareService.result.optInt("rc"));
        assertFalse(new File(dump, "analysis").exists());
    }
}
