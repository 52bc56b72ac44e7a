package io.github.aldelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;

/**
 * Prepares the game on this phone from the player's extracted files: asks the
 * library what the folder holds, starts PrepareService, and shows how it goes
 * and how it ended.
 */
public class Prepare extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::refresh;
    /** The folder with the extracted exefs and romfs; null when opened without one. */
    private String source;
    private String out;
    /** The running page's views, kept while it is shown so that a refresh only updates them. */
    private TextView stage;
    private ProgressBar bar;
    private TextView time;

    /** The player's words for a stage the library reports; an unknown name is shown as it came. */
    static String stageText(String stage) {
        switch (stage) {
            case "analyze":
                return Screen.t("Analysing the game", "Analisando o jogo");
            case "compile":
                return Screen.t("Building the game", "Montando o jogo");
            case "shaders":
                return Screen.t("Preparing the graphics", "Preparando os gráficos");
            default:
                return stage;
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        source = getIntent().getStringExtra("source");
        out = getIntent().getStringExtra("out");
        // Without an output folder the game goes where Home looks for one it has found.
        File external = getExternalFilesDir(null);
        if (out == null && external != null) {
            out = external.getAbsolutePath();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    @Override
    public void onBackPressed() {
        take();
        super.onBackPressed();
    }

    private String request() {
        return "source=" + source + "\n" + "out=" + out + "\n";
    }

    private void refresh() {
        handler.removeCallbacks(tick);
        if (PrepareService.active()) {
            running();
            // Refreshed about once a second while the screen is shown.
            handler.postDelayed(tick, 1000);
            return;
        }
        stage = null;
        JSONObject result = PrepareService.result;
        if (PrepareService.phase == PrepareService.FINISHED && result != null) {
            ended(result);
        } else if (source != null) {
            before();
        } else {
            finish(); // nothing running, waiting or given
        }
    }

    /** Before a start: what the folder holds, and Start when it can be prepared. */
    private void before() {
        LinearLayout box = Screen.page(this, "Project Dodo");
        box.addView(Screen.heading(this, Screen.t(
                "Prepare the game on this phone", "Preparar o jogo neste celular")));
        JSONObject probe = PrepareNative.probe(request());
        if (!probe.optBoolean("ok")) {
            box.addView(Screen.text(this, probe.optString("error"), 15, Screen.RED));
            box.addView(Screen.button(this, Screen.t(
                    "Choose another folder", "Escolher outra pasta"),
                    Screen.BLUE, v -> choose()));
            return;
        }
        box.addView(Screen.text(this, Screen.t(
                "The app builds the game from the files in " + source + ". It takes a while: "
                        + "you can use the phone meanwhile, and the notification shows how "
                        + "it goes.",
                "O app monta o jogo a partir dos arquivos em " + source + ". Isso demora: "
                        + "você pode usar o celular enquanto isso, e a notificação mostra "
                        + "como vai."), 16, Screen.TEXT));
        box.addView(Screen.button(this, Screen.t("Start", "Começar"),
                Screen.GREEN, v -> start()));
    }

    private void start() {
        PrepareService.begin(this, request());
        refresh();
    }

    private void running() {
        if (stage == null) {
            LinearLayout box = Screen.page(this, "Project Dodo");
            box.addView(Screen.heading(this, Screen.t(
                    "Preparing the game", "Preparando o jogo")));
            stage = Screen.text(this, "", 16, Screen.TEXT);
            box.addView(stage);
            bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            box.addView(bar);
            time = Screen.text(this, "", 15, Screen.TEXT);
            box.addView(time);
            box.addView(Screen.button(this, Screen.t("Cancel", "Cancelar"),
                    Screen.WHITE, v -> {
                        PrepareService.cancel();
                        refresh();
                    }));
        }
        if (PrepareService.phase == PrepareService.TOOLS) {
            stage.setText(Screen.t("Making the tools ready",
                    "Deixando as ferramentas prontas"));
            bar.setProgress(0);
        } else {
            JSONObject st = PrepareNative.status(Long.MAX_VALUE);
            double overall = st.optDouble("overall", 0);
            stage.setText(stageText(st.optString("stage")) + " · "
                    + Math.round(overall * 100) + "%");
            bar.setProgress((int) Math.round(overall * 1000));
        }
        long seconds = (System.currentTimeMillis() - PrepareService.started) / 1000;
        time.setText(Screen.t("Time: ", "Tempo: ")
                + String.format("%d:%02d", seconds / 60, seconds % 60));
    }

    private void ended(JSONObject result) {
        LinearLayout box = Screen.page(this, "Project Dodo");
        int rc = result.optInt("rc", -1);
        if (rc == 0) {
            box.addView(Screen.heading(this, Screen.t(
                    "The game is ready", "O jogo está pronto")));
            box.addView(Screen.button(this, Screen.t("Play", "Jogar"),
                    Screen.GREEN, v -> {
                        take();
                        // Home starts the folder that PrepareService saved.
                        startActivity(new Intent(this, Home.class));
                        finish();
                    }));
            return;
        }
        if (rc == 4) {
            box.addView(Screen.heading(this, Screen.t(
                    "Preparation cancelled", "Preparação cancelada")));
            box.addView(Screen.text(this, Screen.t(
                    "What was done is kept: start again to go on.",
                    "O que foi feito fica: comece de novo para continuar."), 16, Screen.ORANGE));
        } else {
            box.addView(Screen.heading(this, Screen.t(
                    "The preparation stopped", "A preparação parou")));
            box.addView(Screen.text(this, result.optString("error"), 15, Screen.RED));
        }
        if (source != null) {
            box.addView(Screen.button(this, rc == 4 ? Screen.t("Start again", "Começar de novo")
                            : Screen.t("Try again", "Tentar de novo"),
                    Screen.GREEN, v -> start())); // begin() takes the result itself
        }
        box.addView(Screen.button(this, Screen.t(
                "Choose another folder", "Escolher outra pasta"), Screen.WHITE, v -> choose()));
    }

    /** Back to Home's folder choice. */
    private void choose() {
        take();
        startActivity(new Intent(this, Home.class).putExtra("pick", true));
        finish();
    }

    /**
     * The person has seen the result: it is taken out of PrepareService, so that
     * Home's onResume does not bring this screen back.
     */
    private void take() {
        PrepareService.result = null;
    }
}
