/*
 * Gets the player from launch to a running game. A processor without the "atomics" feature only
 * sees a message, and the native library is never loaded. Otherwise onCreate tries the folder
 * saved in data_root.txt first, then falls back to a chooser page. That page lists packages found
 * in the app's own external folders and offers the system folder picker. Picked tree URIs become
 * file paths; a path outside the app's folders waits in waitingForAccess for all-files access,
 * which onResume picks up. check() loads a ready package on a worker thread, sends extracted files
 * to Prepare, or reports what is missing; busy and message (null until a page is shown) are shared
 * throughout.
 */
package io.github.aldelor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the game package, or walks the player through preparing one from
 * their own extracted files, then starts the game with its data path.
 */
public class Home extends Activity {
    /**
     * Returns an empty string when the game loaded, "restart" when the process must start over, or
     * error text; check() calls it off the UI thread.
     */
    private static native String nativeLoadGame(String dataRoot, String filesDir);

    private static final String GAME_LIB = "libacnh_game.so";
    /**
     * Request code for the folder picker, matched again in onActivityResult.
     */
    private static final int PICK = 1;
    /** Missing required arm64 ISA features, e.g. "atomics" (empty when fine). */
    private static final String CPU_MISSING = cpuMissing();

    static {
        // The native library is only loaded on processors that can run it.
        if (CPU_MISSING.isEmpty()) {
            // Skipped on unsupported processors; onCreate and onResume return early in that case,
            // so the native method is never reached without its library.
            System.loadLibrary("acnh");
        }
    }

    /**
     * The current page's layout, replaced by each show(); check() adds and removes the spinner
     * here.
     */
    private LinearLayout box;
    /**
     * Null until show() runs; say() does nothing without it, so callers call show(null) first when
     * they need a visible message.
     */
    private TextView message;
    /**
     * True while nativeLoadGame runs, so a second check() from another button or onResume is
     * ignored.
     */
    private boolean busy;
    /**
     * A picked path that needs all-files access; onResume consumes it once access is granted.
     */
    private String waitingForAccess;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!CPU_MISSING.isEmpty()) {
            Screen.page(this, "Project Dodo").addView(Screen.text(this, Screen.t(
                    "This phone's processor can't run the game: it needs a "
                            + "64-bit ARMv8.2 processor (Snapdragon 845, 710 "
                            + "or newer, and most phones since 2019). "
                            + "Missing here: ",
                    "O processador deste celular n\u00e3o roda o jogo: ele "
                            + "precisa de um processador ARMv8.2 de 64 bits "
                            + "(Snapdragon 845, 710 ou mais novo, e a maioria "
                            + "dos celulares desde 2019). Falta neste: ")
                    + CPU_MISSING + ".", 16, Screen.RED));
            return;
        }
        String error = getIntent().getStringExtra("error");
        // "restart" arrives as an error extra; the process is relaunched instead of showing any
        // page.
        if ("restart".equals(error)) {
            restartProcess();
            return;
        }
        if (PrepareService.active()) {
            startActivity(new Intent(this, Prepare.class));
            finish();
            return;
        }
        // When the player asked to pick, or came back with an error, the saved folder is not
        // auto-started: saved is set to "" so the next test fails.
        boolean choosing = getIntent().getBooleanExtra("pick", false)
                || error != null;
        String saved = choosing ? "" : readSaved();
        // Quiet start: no page is built unless the load fails, in which case check() builds one
        // itself.
        if (!saved.isEmpty() && hasPackage(new File(saved))
                && canRead(saved)) {
            // A saved, readable game folder starts straight away.
            check(saved, true);
            return;
        }
        show(error != null ? explain(error) : null);
        if (error != null) {
            // Reads the saved path again because saved is "" whenever choosing is true.
            offerAgain(readSaved(), error);
        }
        // The picker opens by itself only on a plain launch with no package in the app's folders.
        if (!choosing && found().isEmpty()) {
            pick(); // nothing found: straight to the folder picker
        }
    }

    /**
     * Close the whole task and start again from a launch intent, then end
     * this process.
     */
    private void restartProcess() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no launch intent, the task is still finished and the process killed, just without a
        // new start.
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        finishAffinity();
        // Killing the process after finishAffinity makes the next start load everything, native
        // state included, from scratch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Missing required arm64 ISA features per the first "Features" line of
     * /proc/cpuinfo, e.g. "atomics". Empty when nothing is missing, when
     * asimd is not listed, or when cpuinfo can't be read.
     */
    private static String cpuMissing() {
        try (BufferedReader r = new BufferedReader(
                new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Only the first "Features" line is examined; each branch below returns, so later
                // cores are never read.
                if (!line.startsWith("Features")) {
                    continue;
                }
                // Takes the text after the colon and splits on whitespace, e.g. "Features : fp
                // asimd evtstrm" gives [fp, asimd, evtstrm], which lacks atomics.
                List<String> feats = Arrays.asList(
                        line.substring(line.indexOf(':') + 1).trim().split("\\s+"));
                if (!feats.contains("asimd")) {
                    return "";
                }
                if (!feats.contains("atomics")) {
                    return "atomics";
                }
                return "";
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!CPU_MISSING.isEmpty()) {
            return;
        }
        // A prepare that is running, or finished with a result, is shown.
        if (PrepareService.active() || (PrepareService.phase == PrepareService.FINISHED
                && PrepareService.result != null)) {
            startActivity(new Intent(this, Prepare.class));
            return;
        }
        // Cleared before check() so a later resume does not start the same check again.
        if (waitingForAccess != null && Environment.isExternalStorageManager()) {
            String path = waitingForAccess;
            waitingForAccess = null;
            check(path, false);
        }
    }

    private void show(String failure) {
        // Each call builds a fresh page, so box and message always refer to what is on screen.
        box = Screen.page(this, "Project Dodo");
        box.addView(Screen.text(this, Screen.t(
                "Choose the game folder: one prepared before (on this "
                        + "phone or on a computer), or the folder holding "
                        + "the exefs and romfs you extracted from your own "
                        + "copy of the game with your emulator, which the "
                        + "app then prepares here.",
                "Escolha a pasta do jogo: uma preparada antes (neste celular "
                        + "ou num computador), ou a pasta com o exefs e o "
                        + "romfs que você extraiu da sua cópia do jogo com o "
                        + "seu emulador, que o app então prepara aqui."), 16, Screen.TEXT));
        message = Screen.text(this, failure == null ? "" : failure, 15, Screen.RED);
        // The message row takes no space until there is a failure or a later say().
        message.setVisibility(failure == null ? View.GONE : View.VISIBLE);
        box.addView(message);
        // One button per app storage volume that already holds a package; paths under
        // /storage/emulated are labelled phone, all others memory card.
        for (String existing : found()) {
            box.addView(Screen.button(this, Screen.t(
                    "Use the game found", "Usar o jogo encontrado")
                            + " (" + Screen.t(
                    existing.startsWith("/storage/emulated") ? "phone"
                            : "memory card", existing.startsWith(
                    "/storage/emulated") ? "celular" : "cartão de memória")
                            + ")",
                    Screen.GREEN, v -> check(existing, false)));
        }
        box.addView(Screen.button(this, Screen.t(
                "Choose the game folder", "Escolher a pasta do jogo"),
                Screen.BLUE, v -> pick()));
    }

    private void say(String text, boolean warn) {
        if (message == null) {
            return;
        }
        // Progress and prompts use the green text colour, failures red.
        message.setTextColor(warn ? Screen.RED : Screen.GREEN_TEXT);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    private String explain(String error) {
        // Checked in order: "abi" prefix, "missing" prefix, "cannot locate symbol" anywhere, exact
        // "restart"; any other error text is shown unchanged.
        if (error.startsWith("abi")) {
            return Screen.t(
                    "The game in this folder was prepared for another "
                            + "version of the app. Prepare it again (on "
                            + "this phone, below, or on a computer) or "
                            + "install the matching app.",
                    "O jogo desta pasta foi preparado para outra versão do "
                            + "app. Prepare de novo (neste celular, abaixo, "
                            + "ou num computador) ou instale o app da "
                            + "mesma versão.");
        }
        if (error.startsWith("missing")) {
            return Screen.t(
                    "This folder has neither a prepared game (" + GAME_LIB
                            + ") nor the game's extracted files. With your "
                            + "emulator, extract the ExeFS and RomFS of "
                            + "your own copy of the game, with update 3.0.3 "
                            + "(Ryujinx: right-click the game, Extract Data; "
                            + "yuzu or Eden: Dump RomFS, and Dump ExeFS in "
                            + "the debug settings), into one folder as "
                            + "exefs and romfs, copy that folder to the "
                            + "phone and choose it here: the app prepares "
                            + "the game from it. A computer does that "
                            + "faster: Project Dodo's launcher there "
                            + "prepares a folder for Android too.",
                    "Esta pasta não tem nem o jogo preparado (" + GAME_LIB
                            + ") nem os arquivos extraídos do jogo. Com o "
                            + "seu emulador, extraia o ExeFS e o RomFS da "
                            + "sua cópia do jogo, com a atualização 3.0.3 "
                            + "(Ryujinx: botão direito no jogo, Extract "
                            + "Data; yuzu ou Eden: Dump RomFS, e Dump ExeFS "
                            + "nas configurações de depuração), numa pasta "
                            + "como exefs e romfs, copie essa pasta para o "
                            + "celular e escolha-a aqui: o app prepara o "
                            + "jogo a partir dela. Um computador faz isso "
                            + "mais rápido: o launcher do Project Dodo nele "
                            + "também prepara uma pasta para Android.");
        }
        if (error.contains("cannot locate symbol")) {
            return Screen.t(
                    "The app can't load the game in this folder. Usually "
                            + "it was prepared by an older AldeLor-Importer "
                            + "(before 1.0.4): prepare it again (on this "
                            + "phone, below, or on a computer), which keeps "
                            + "what was extracted and builds the library "
                            + "again. If it was prepared by something "
                            + "newer, update this app.\n\n" + error,
                    "O app não consegue carregar o jogo desta pasta. "
                            + "Normalmente ela foi preparada por um "
                            + "AldeLor-Importer antigo (anterior ao "
                            + "1.0.4): prepare de novo (neste celular, "
                            + "abaixo, ou num computador), o que reaproveita "
                            + "o que foi extraído e refaz a biblioteca. Se "
                            + "foi preparada por algo mais novo, atualize "
                            + "este app.\n\n" + error);
        }
        if (error.equals("restart")) {
            return Screen.t(
                    "Close the app and open it again to use another folder.",
                    "Feche o app e abra de novo para usar outra pasta.");
        }
        return error;
    }

    /**
     * Does this folder hold an extraction? Either it is the title ID folder
     * itself, or it holds exefs (or the title ID folder) plus romfs (or the
     * title ID folder, or extract/romfs).
     */
    static boolean extracted(File root) {
        // A root named with the title ID counts on its own, without looking inside.
        if (root.getName().equalsIgnoreCase("01006F8002326000")) {
            return true;
        }
        File[] subdirs = root.listFiles();
        if (subdirs == null) {
            return false;
        }
        boolean exefs = false;
        boolean romfs = false;
        for (File sub : subdirs) {
            // Plain files are ignored; only subfolders count toward exefs and romfs.
            if (!sub.isDirectory()) {
                continue;
            }
            String name = sub.getName();
            if (name.equalsIgnoreCase("exefs")) {
                exefs = true;
            } else if (name.equalsIgnoreCase("romfs")
                    || name.equalsIgnoreCase("01006F8002326000")
                    || (name.equalsIgnoreCase("extract")
                    && new File(sub, "romfs").isDirectory())) {
                romfs = true;
            }
            // A title-ID subfolder sets both flags, so a root holding just that folder qualifies.
            if (name.equalsIgnoreCase("01006F8002326000")) {
                exefs = true;
            }
        }
        return exefs && romfs;
    }

    /** Opens the prepare screen over extracted files, optionally with an output folder. */
    private void openPrepare(String source, String out) {
        Intent intent = new Intent(this, Prepare.class)
                .putExtra("source", source);
        if (out != null) {
            intent.putExtra("out", out);
        }
        startActivity(intent);
    }

    /**
     * When the failure can be addressed by preparing again on this phone and
     * the folder still holds exefs, offer that directly from the error screen.
     */
    private void offerAgain(String saved, String error) {
        // The button appears only with a known folder, an "abi" or unresolved-symbol error, an
        // exefs folder still present, and a page to hold it.
        if (saved.isEmpty()
                || !(error.startsWith("abi")
                || error.contains("cannot locate symbol"))
                || !new File(saved, "exefs").isDirectory()
                || box == null) {
            return;
        }
        box.addView(Screen.button(this, Screen.t(
                "Prepare it again on this phone", "Preparar de novo neste celular"),
                Screen.GREEN, v -> openPrepare(saved, saved)));
    }

    private static boolean hasPackage(File root) {
        // The game library may sit under game/android-arm64 or at the root, but analysis/main.bin
        // is required either way.
        boolean core = new File(root, "game/android-arm64/" + GAME_LIB)
                .isFile() || new File(root, GAME_LIB).isFile();
        return core && new File(root, "analysis/main.bin").isFile();
    }

    private List<String> found() {
        List<String> roots = new ArrayList<>();
        for (File external : getExternalFilesDirs(null)) {
            // getExternalFilesDirs can return null entries for volumes that are not available,
            // hence the check.
            if (external != null && hasPackage(external)) {
                roots.add(external.getAbsolutePath());
            }
        }
        return roots;
    }

    /** Is this path covered by one of the app's own scoped folders? */
    private boolean ownFolder(String path) {
        for (File external : getExternalFilesDirs(null)) {
            // A prefix match, so any file or subfolder under an app folder counts as covered.
            if (external != null && path.startsWith(
                    external.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    /** Scoped own-storage access always counts; other paths need all files. */
    private boolean canRead(String path) {
        return ownFolder(path) || Environment.isExternalStorageManager();
    }

    private String readSaved() {
        try {
            // check() writes this file with a trailing newline, which trim() removes; a missing or
            // unreadable file yields "".
            return new String(Files.readAllBytes(new File(getFilesDir(),
                    "data_root.txt").toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    private void pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            // Without an app to handle the tree picker, startActivityForResult throws, and the
            // catch reports it.
            startActivityForResult(intent, PICK);
        } catch (Exception e) {
            say(Screen.t("This phone has no folder picker.",
                    "Este celular não tem seletor de pastas."), true);
        }
    }

    /** The file-system path behind a tree document URI. */
    private static String pathOf(Uri uri) {
        // For example, "primary:Games/Dodo" maps to the external storage directory plus
        // "/Games/Dodo", "1234-ABCD:Dodo" to "/storage/1234-ABCD/Dodo", and "primary:" to the bare
        // storage directory.
        String id = DocumentsContract.getTreeDocumentId(uri);
        int colon = id.indexOf(':');
        String volume = colon < 0 ? id : id.substring(0, colon);
        String relative = colon < 0 ? "" : id.substring(colon + 1);
        String base = volume.equals("primary")
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        return relative.isEmpty() ? base : base + "/" + relative;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK && result == RESULT_OK && data != null
                && data.getData() != null) {
            String path = pathOf(data.getData());
            // A picker result can arrive after an auto-start with no page shown, and say() below
            // needs one.
            if (message == null) {
                show(null);
            }
            if (!canRead(path)) {
                // Paths outside the app's own folders need all-files access;
                // the check resumes in onResume once it is granted.
                waitingForAccess = path;
                say(Screen.t("Allow access to all files for Project Dodo,"
                                + " then come back.",
                        "Permita o acesso a todos os arquivos para o Project"
                                + " Dodo e volte."), false);
                startActivity(new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
                return;
            }
            check(path, false);
        }
    }

    private void check(String path, boolean quiet) {
        if (busy) {
            return;
        }
        if (hasPackage(new File(path))) {
            // Ready to run: the native side loads the game on a worker thread
            // and reports an error, "restart", or nothing.
            busy = true;
            // Quiet calls, used for the saved folder at launch, show no page or spinner while
            // loading.
            if (!quiet) {
                if (message == null) {
                    show(null);
                }
                say(Screen.t("Preparing the game...",
                        "Preparando o jogo..."), false);
                ProgressBar spinner = new ProgressBar(this);
                // The tag lets the UI callback find and remove this spinner even if box was
                // rebuilt meanwhile.
                spinner.setTag("progress");
                box.addView(spinner);
            }
            new Thread(() -> {
                String error = nativeLoadGame(path, getFilesDir().getAbsolutePath());
                // View changes and activity starts must happen on the UI thread, so the result is
                // handed back there.
                runOnUiThread(() -> {
                    busy = false;
                    if (box != null) {
                        View spinner = box.findViewWithTag("progress");
                        if (spinner != null) {
                            box.removeView(spinner);
                        }
                    }
                    // Real errors stay on this page with their explanation and, when it fits, the
                    // prepare-again button.
                    if (!error.isEmpty() && !error.equals("restart")) {
                        if (message == null) {
                            show(null);
                        }
                        say(explain(error), true);
                        offerAgain(path, error);
                        return;
                    }
                    // The folder is recorded only after a successful or "restart" result, so a
                    // failing folder never becomes the saved one.
                    boolean saved = false;
                    try {
                        try (FileOutputStream out = new FileOutputStream(
                                new File(getFilesDir(), "data_root.txt"))) {
                            out.write((path + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                        saved = true;
                    } catch (Exception ignored) {
                    }
                    if (error.equals("restart")) {
                        // The relaunched process reads data_root.txt to find this folder; if the
                        // write failed, relaunching would not come back here, so the message is
                        // shown instead.
                        if (saved) {
                            restartProcess();
                        } else {
                            say(explain(error), true);
                        }
                        return;
                    }
                    // The game runs in the NativeActivity named by class; this activity finishes
                    // so Back does not return to the chooser.
                    Intent launch = new Intent()
                            .setClassName(getPackageName(), "android.app.NativeActivity");
                    startActivity(launch);
                    finish();
                });
            }).start();
            return;
        }
        // A folder of extracted exefs and romfs is prepared first; with no output folder passed,
        // Prepare decides where the game goes.
        if (extracted(new File(path))) {
            // Extracted files: prepare the game from them first.
            if (message == null) {
                show(null);
            }
            openPrepare(path, null);
            return;
        }
        if (message == null) {
            show(null);
        }
        // Neither a package nor an extraction: the explanation is followed by the path that was
        // checked.
        say(explain("missing") + "\n" + path, true);
    }
}
