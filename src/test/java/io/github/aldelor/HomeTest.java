/*
 * Drives Home under Robolectric over Host's sdcard: a saved or found game starting by itself, a
 * picked folder waiting for all-files access, a folder with neither a game nor extracted files, a
 * second folder forcing a restart, and error launches that explain the error and may offer
 * Prepare. launch, pick and startsTheGame repeat the start, the folder picker's answer and the
 * check that Home finished after starting NativeActivity; saved reads back the path Home wrote to
 * data_root.txt.
 */
package io.github.aldelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

public class HomeTest extends Host {
    private ActivityController<Home> launch(String error) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Home.class, launch.putExtra("error", error)).setup();
    }

    private void pick(Activity home, String treeId) {
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree(treeId)));
    }

    private void startsTheGame(Home home) {
        until(home::isFinishing);
        assertEquals("android.app.NativeActivity", next().getComponent().getClassName());
    }

    private String saved() throws Exception {
        return read(new File(app.getFilesDir(), "data_root.txt")).trim();
    }

    /**
     * Sets the all-files access app op for this app's uid and package, so the permission reads as
     * refused or given.
     */
    private void allFiles(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), mode);
    }

    @Test
    public void savedGameStartsByItself() throws Exception {
        File own = game(app.getExternalFilesDir(null));
        write(new File(app.getFilesDir(), "data_root.txt"), own + "\n");
        startsTheGame(launch(null).get());
    }

    @Test
    public void pickedFolderWaitsForAllFilesAccessThenStarts() throws Exception {
        File dodo = game(new File(sdcard, "Games/dodo"));
        allFiles(AppOpsManager.MODE_ERRORED);
        ActivityController<Home> controller = launch(null);
        pick(controller.get(), "primary:Games/dodo");
        // While refused, Home answers the pick by opening the system page for that permission
        // instead of starting the game.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, next().getAction());
        controller.pause().resume(); // came back still refused: it keeps waiting
        assertFalse(controller.get().isFinishing());
        allFiles(AppOpsManager.MODE_ALLOWED);
        // The next return finds access given and carries on with the folder picked earlier.
        controller.pause().resume();
        startsTheGame(controller.get());
        assertEquals(dodo.getPath(), saved());
    }

    @Test
    public void folderWithoutGameOrFilesSaysWhatIsMissing() throws Exception {
        new File(sdcard, "Games/empty").mkdirs();
        Home home = launch(null).get();
        pick(home, "primary:Games/empty");
        // The message names the missing game library and the folder's full path under the sdcard.
        assertNotNull(find(home, "neither a prepared game (libacnh_game.so)"));
        assertNotNull(find(home, sdcard + "/Games/empty"));
    }

    @Test
    public void secondFolderInOneProcessSavesItAndRestarts() throws Exception {
        File first = game(new File(sdcard, "Games/first"));
        File second = game(new File(sdcard, "Games/second"));
        write(new File(app.getFilesDir(), "data_root.txt"), first + "\n");
        startsTheGame(launch(null).get());
        // A second Home in the same process, asked to pick, is the player changing folders after
        // the game has started.
        Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("pick", true)).setup().get();
        click(home, "Choose the game folder");
        pick(home, "primary:Games/second");
        // Expected: the new path saved, the process killed, and Home relaunched on a fresh task
        // with NEW_TASK and CLEAR_TASK both set.
        until(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(second.getPath(), saved());
        Intent relaunch = next();
        assertEquals(Home.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void gameFoundInOwnFolderHasAButton() throws Exception {
        game(app.getExternalFilesDir(null));
        Home home = launch(null).get();
        // A game in the app's own folder needs no picker: none was started, and the button starts
        // the game.
        assertNull("nothing to pick when a game is found", shadowOf(home).getNextStartedActivityForResult());
        click(home, "Use the game found");
        startsTheGame(home);
    }

    @Test
    public void errorLaunchesExplainAndOfferToPrepareAgain() throws Exception {
        // The saved folder holds extracted files rather than a prepared game, so the Prepare offer
        // has a source, passed as both source and out so the preparation happens in place.
        File saved = extraction(new File(sdcard, "Games/saved"));
        write(new File(app.getFilesDir(), "data_root.txt"), saved + "\n");

        Home home = launch("cannot locate symbol \"nn_init\"").get();
        assertNotNull(find(home, "older AldeLor-Importer"));
        assertNotNull(find(home, "nn_init"));
        click(home, "Prepare it again on this phone");
        Intent prepare = next();
        assertEquals(Prepare.class.getName(), prepare.getComponent().getClassName());
        assertEquals(saved.getPath(), prepare.getStringExtra("source"));
        assertEquals(saved.getPath(), prepare.getStringExtra("out"));

        // A version mismatch also offers Prepare, and the launch must not go on to start the saved
        // folder.
        home = launch("abi 3 != 4").get();
        assertNotNull(find(home, "prepared for another version"));
        assertFalse("an error launch does not start the saved folder", home.isFinishing());

        // Other error text is shown as it came, with no Prepare offer.
        home = launch("the disk is full").get();
        assertNotNull(find(home, "the disk is full"));
        assertNull(find(home, "Prepare it again on this phone"));

        // With exefs gone the folder no longer counts as extracted, so even the version error
        // offers no Prepare.
        new File(saved, "exefs/main").delete();
        new File(saved, "exefs").delete();
        assertNull(find(launch("abi 3 != 4").get(), "Prepare it again on this phone"));

        // restart is not shown as an error: Home kills the process.
        launch("restart");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void extractedLayouts() throws Exception {
        File root = new File(sdcard, "layouts");
        // This folder is never created: a path ending in 01006f8002326000 is accepted by its name
        // alone.
        assertTrue(Home.extracted(new File(root, "01006f8002326000")));
        assertTrue(Home.extracted(extraction(new File(root, "plain"))));
        // Case and one extra level are allowed: ExeFS in capitals, romfs under extract.
        new File(root, "upper/ExeFS").mkdirs();
        new File(root, "upper/extract/romfs").mkdirs();
        assertTrue(Home.extracted(new File(root, "upper")));
        // A folder holding a subfolder named by the capitalized form of that same name counts too.
        new File(root, "title/01006F8002326000").mkdirs();
        assertTrue(Home.extracted(new File(root, "title")));
        new File(root, "bare/exefs").mkdirs();
        new File(root, "bare/extract").mkdirs();
        assertFalse("extract without romfs", Home.extracted(new File(root, "bare")));
        write(new File(root, "files/exefs"), "");
        new File(root, "files/romfs").mkdirs();
        assertFalse("exefs must be a folder", Home.extracted(new File(root, "files")));
    }
}
