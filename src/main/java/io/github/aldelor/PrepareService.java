package io.github.aldelor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONObject;

/**
 * The preparation, off the screen's life: a foreground service, so that it
 * keeps going while the screen is gone or dark.
 *
 * The Activity starts a build with begin(), reads how it goes through phase
 * and result, and finds a build that was going on while it was gone still
 * going.
 */
public class PrepareService extends Service {

  private static final String CHANNEL = "prepare";
  private static final String ACTION_CANCEL = "io.github.aldelor.PREPARE_CANCEL";
  private static final int NOTE_RUNNING = 1;
  private static final int NOTE_DONE = 2;

  /**
   * Where the preparation is. TOOLS covers making the bundled compiler and its
   * tools ready (the very first time, unpacking the compiler); RUNNING is the
   * library's own work, which takes it over from there.
   */
  static final int IDLE = 0, TOOLS = 1, RUNNING = 2, FINISHED = 3;
  /**
   * These fields are static and volatile so that the Activity, the worker thread and the service
   * instance all see the latest value without binding to each other. They live as long as the
   * process does, not as long as the service.
   */
  static volatile int phase = IDLE;
  static volatile long started;
  static volatile JSONObject result; // the moment it ends, for the Activity
  private static volatile boolean cancelled;

  /**
   * Only one worker runs at a time: onStartCommand starts no other while this one is alive.
   */
  private static Thread worker;

  /** Starts a preparation for the given request. */
  static void begin(Context c, String request) {
    // Phase is set before the service starts, so active() is true at once for a caller that polls,
    // and onStartCommand finds TOOLS waiting.
    phase = TOOLS;
    started = System.currentTimeMillis();
    result = null;
    cancelled = false;
    try {
      c.startForegroundService(
          new Intent(c, PrepareService.class).putExtra("request", request));
    } catch (Exception e) {
      // A start that throws ends the build here with rc 1, so a poller never waits on a service
      // that never came.
      result = ended(1, Screen.t("The preparation could not start: ",
                                 "A preparação não conseguiu começar: ")
                            + e.getMessage());
      phase = FINISHED;
    }
  }

  static boolean active() { return phase == TOOLS || phase == RUNNING; }

  /** The end as JSON, in the same shape as the library's status. */
  private static JSONObject ended(int rc, String error) {
    // The catch only meets the checked JSONException: keys and values here are never null or NaN.
    JSONObject o = new JSONObject();
    try {
      o.put("finished", true).put("rc", rc)
          .put("error", error != null ? error : "")
          .put("translated", true);
    } catch (Exception e) {
    }
    return o;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The notification's Cancel action comes back as a start command with this action.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancel();
      if (!active()) stopSelf(); // already over: there is nothing to stop, and
      return START_NOT_STICKY;   // staying up for the wake lock would be waste
    }
    // This runs before the checks below, so every start that gets this far keeps the foreground
    // promise made by startForegroundService.
    foreground(running(Screen.t("Getting ready", "Preparando"), 0.0));

    String request = intent == null ? null : intent.getStringExtra("request");
    // A second start while a worker lives drops its request; the running build carries on.
    if (worker != null && worker.isAlive())
      return START_NOT_STICKY; // already building: the caller can poll
    // A restart with no intent, or a start not set up by begin(), has nothing to build and stops
    // at once.
    if (request == null || phase != TOOLS) {
      stop();
      return START_NOT_STICKY;
    }

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aldelor:prepare");
    // The lock is not reference counted, so the one release in stop() frees it however often it
    // was acquired.
    wake.setReferenceCounted(false);
    // Held for the whole build so the CPU keeps working with the screen off.
    wake.acquire();

    worker = new Thread(() -> run(request), "prepare");
    worker.start();
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private PowerManager.WakeLock wake;

  static void cancel() {
    cancelled = true;
    if (phase == RUNNING) PrepareNative.cancel();
    // Before running, cancelled is what keeps the build from starting.
  }

  private void run(String request) {
    String tools;
    try {
      tools = tools();
    } catch (Exception e) {
      done(null, Screen.t(
                     "The tools that prepare the game could not be made ready: ",
                     "As ferramentas que preparam o jogo não ficaram prontas: ")
                     + e.getMessage());
      return;
    }
    // A cancel that came while the tools were checked ends here as a cancel (rc 4), before the
    // library starts.
    if (cancelled) {
      done(null, null);
      return;
    }

    if (!PrepareNative.start(request + tools)) {
      done(null, Screen.t("The preparation could not start.",
                          "A preparação não conseguiu começar."));
      return;
    }
    phase = RUNNING; // from here, the library is at work
    if (cancelled)   // a cancel that arrived while the tools were unpacking;
      PrepareNative.cancel(); // it waited for this exact moment

    while (true) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
      JSONObject st = PrepareNative.status(Long.MAX_VALUE);
      if (st.optBoolean("finished")) {
        done(st, null);
        return;
      }
      // "overall" is a fraction: 0.4257 shows as 43%. A missing value gives NaN, and
      // Math.round(NaN) is 0.
      int pct = (int) Math.round(st.optDouble("overall") * 100);
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
          .notify(NOTE_RUNNING, running(Prepare.stageText(st.optString("stage"))
                                            + " · " + pct + "%",
                                        st.optDouble("overall")));
    }
  }

  /**
   * The tools, ready for use, as request lines. The compiler's library is
   * unpacked again whenever the app was installed or updated since the last
   * time.
   */
  private String tools() throws Exception {
    java.io.File lib = new java.io.File(getApplicationInfo().nativeLibraryDir);
    java.io.File zig = new java.io.File(lib, "libzig.so");
    java.io.File harness = new java.io.File(lib, "libspirv_harness.so");
    if (!zig.isFile() || !harness.isFile())
      throw new Exception(Screen.t(
          "this build of the app does not carry them (" + lib + ")",
          "esta versão do app não as traz (" + lib + ")"));

    java.io.File zigLib = new java.io.File(getFilesDir(), "zig-lib");
    java.io.File stamp = new java.io.File(getFilesDir(), "zig-lib.version");
    // lastUpdateTime changes with every install or update, so a stamp that differs means zig-lib
    // came from an earlier install.
    String version = String.valueOf(
        getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime);
    if (!zigLib.isDirectory() || !version.equals(read(stamp))) {
      NotificationManager nm =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(NOTE_RUNNING,
                running(Screen.t("Unpacking the compiler (once)",
                                 "Descompactando o compilador (uma vez)"), 0.0));
      // The stamp goes first and is written back only after the rename. An unpack cut off midway
      // leaves no stamp, so it is redone next time.
      stamp.delete();
      // Unpacking into tmp and renaming it means zig-lib is either absent or complete.
      java.io.File tmp = new java.io.File(getFilesDir(), "zig-lib.tmp");
      delete(tmp);
      delete(zigLib);
      unzip("zig-lib.zip", tmp);
      if (!tmp.renameTo(zigLib))
        throw new Exception("cannot rename " + tmp + " to " + zigLib);
      try (java.io.OutputStream out = new java.io.FileOutputStream(stamp)) {
        out.write(version.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
    }

    java.io.File cache = new java.io.File(getCacheDir(), "zig-cache");
    cache.mkdirs();

    // getExternalFilesDir gives null when shared storage is not available; the log then goes to
    // internal storage.
    java.io.File logDir = getExternalFilesDir(null);
    if (logDir == null) logDir = getFilesDir();

    return "zig=" + zig + "\n"
           + "zig_lib=" + zigLib + "\n"
           + "shader_tool=" + harness + "\n"
           + "cache=" + cache + "\n"
           + "log=" + new java.io.File(logDir, "prepare.log") + "\n";
  }

  private void unzip(String asset, java.io.File dir) throws Exception {
    // The trailing separator keeps a sibling such as "zig-lib.tmpx" from passing the prefix test.
    // Entries that resolve outside dir are skipped.
    String root = dir.getCanonicalPath() + java.io.File.separator;
    byte[] buf = new byte[65536];
    try (java.io.InputStream in = getAssets().open(asset);
         java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(in)) {
      java.util.zip.ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        java.io.File out = new java.io.File(dir, e.getName());
        if (!out.getCanonicalPath().startsWith(root)) continue;
        if (e.isDirectory()) {
          out.mkdirs();
          continue;
        }
        // A zip may list a file before its directory, or with no directory entry at all.
        out.getParentFile().mkdirs();
        try (java.io.OutputStream os = new java.io.FileOutputStream(out)) {
          int r;
          while ((r = zin.read(buf)) > 0) os.write(buf, 0, r);
        }
        // Checked after each file. The exception reaches run(), and done() sees cancelled, so this
        // ends as a cancel and not as an error.
        if (cancelled) throw new Exception(Screen.t("cancelled", "cancelado"));
      }
    }
  }

  /**
   * Any failure gives "", so a missing stamp never matches a version.
   */
  static String read(java.io.File f) {
    try {
      return new String(java.nio.file.Files.readAllBytes(f.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8)
          .trim();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Best effort: failed deletes are ignored. If a directory cannot be listed, only the directory
   * itself is tried.
   */
  static void delete(java.io.File f) {
    java.io.File[] kids = f.isDirectory() ? f.listFiles() : null;
    if (kids != null)
      for (java.io.File k : kids) delete(k);
    f.delete();
  }

  /** The end of the preparation. `st` is the library's answer; `error` covers
      the case where there is none -- the tools could not be made ready, or
      the work never started. */
  private void done(JSONObject st, String error) {
    // -1 stands for "no answer from the library"; only 0 counts as success.
    int rc = st != null ? st.optInt("rc", -1) : -1;
    String out = st != null ? st.optString("out", "") : "";
    boolean ok = rc == 0;
    // back means a failure reported as an error. A cancel is either the flag or a library rc of 4,
    // the same code ended(4, …) uses below.
    boolean back = !ok && !cancelled && (st == null || st.optInt("rc") != 4);

    String title, body;
    if (ok) {
      // Remember where the prepared game lives.
      try (java.io.OutputStream os =
               new java.io.FileOutputStream(new java.io.File(getFilesDir(),
                                                             "data_root.txt"))) {
        os.write((out + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Without the saved location the game can't be found: a failure, not a ready game.
        st = ended(1, Screen.t("The game's folder could not be saved: ",
                               "A pasta do jogo não pôde ser salva: ") + e.getMessage());
        ok = false;
        back = true;
      }
    }
    if (ok) {
      // The build cache goes only on success. After a failure or a cancel it is kept for the next
      // start.
      delete(new java.io.File(getCacheDir(), "zig-cache"));
      title = Screen.t("The game is ready", "O jogo está pronto");
      body = Screen.t("Tap to play", "Toque para jogar");
    } else if (!back) {
      title = Screen.t("Preparation cancelled", "Preparação cancelada");
      body = Screen.t("What was done is kept: start again to go on.",
                      "O que foi feito fica: comece de novo para continuar.");
    } else {
      title = Screen.t("The preparation stopped", "A preparação parou");
      body = error != null ? error : (st != null ? st.optString("error", "") : "");
    }

    // result is set before phase becomes FINISHED. Both are volatile, so a reader that sees
    // FINISHED also sees the result.
    result = st != null  ? st
             : back       ? ended(1, error)
                          : ended(4, error); // cancelled, from anywhere before
                                             // the library had its own answer
    phase = FINISHED;

    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
        .notify(NOTE_DONE,
                builder()
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .build());
    // The end notice uses NOTE_DONE, so stopForeground(REMOVE) takes away only the running one.
    stop();
  }

  private void stop() {
    // wake is null when stop() comes before a lock was ever taken.
    if (wake != null && wake.isHeld()) wake.release();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  private Notification.Builder builder() {
    NotificationManager nm =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm.getNotificationChannel(CHANNEL) == null)
      nm.createNotificationChannel(new NotificationChannel(
          CHANNEL, Screen.t("Preparing the game", "Preparação do jogo"),
          NotificationManager.IMPORTANCE_LOW));

    Intent open =
        new Intent(this, Prepare.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                 | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
    PendingIntent contentTap = PendingIntent.getActivity(
        this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentIntent(contentTap);
  }

  private Notification running(String body, double fraction) {
    PendingIntent cancelIntent = PendingIntent.getService(
        this, 1, new Intent(this, PrepareService.class).setAction(ACTION_CANCEL),
        PendingIntent.FLAG_IMMUTABLE);
    return builder()
        .setContentTitle(
            Screen.t("Preparing the game", "Preparando o jogo"))
        .setContentText(body)
        .setProgress(1000, (int) Math.round(fraction * 1000), false)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_PROGRESS)
        .addAction(new Notification.Action.Builder(
                       Icon.createWithResource(
                           this, android.R.drawable.ic_menu_close_clear_cancel),
                       Screen.t("Cancel", "Cancelar"), cancelIntent)
                       .build())
        .build();
  }

  /** From API 34 on, the service type is given in code as well. */
  private void foreground(Notification n) {
    if (Build.VERSION.SDK_INT >= 34)
      startForeground(NOTE_RUNNING, n,
                      ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else
      startForeground(NOTE_RUNNING, n);
  }
}
