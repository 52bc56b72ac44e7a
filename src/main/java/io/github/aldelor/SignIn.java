package io.github.aldelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The sign-in page, shown in a WebView that watches for the redirect to the
 * local address the library listens on.
 *
 * Leaving before the redirect is reached tells the library the sign-in was
 * cancelled, the same way a provider says the person refused. Without a
 * WebView, the system browser carries the sign-in instead.
 */
public class SignIn extends Activity {

  private WebView web;
  private String redirect;
  private String state;
  /**
   * Once true, no cancel answer is ever sent.
   */
  private boolean done; // the library has its answer, or gets it elsewhere

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    String url = getIntent().getStringExtra("url");
    // done is set so onDestroy sends nothing for a screen that never showed.
    if (url == null) { // nothing to show: just close
      done = true;
      finish();
      return;
    }
    android.net.Uri uri = android.net.Uri.parse(url);
    // Only a redirect to the loopback address is watched for.
    this.redirect = uri.getQueryParameter("redirect_uri");
    this.state = uri.getQueryParameter("state");
    // Only a loopback redirect with a port is kept. Otherwise redirect is null: no WebView is
    // used, and no cancel answer is sent.
    if (redirect != null && !redirect.startsWith("http://127.0.0.1:")) redirect = null;

    // A WebView that cannot be made is treated as no WebView at all.
    try {
      if (redirect != null) web = new WebView(this);
    } catch (RuntimeException e) {
      web = null;
    }
    if (web == null) {
      // No WebView: the user's own browser carries the sign-in.
      try {
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(view);
        done = true; // whatever it does with the callback is now its own business
      } catch (RuntimeException ex) {
        // ActivityNotFoundException included: no browser means no sign-in, but
        // never a thread left waiting.
        tellCancelled();
      }
      finish();
      return;
    }
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);  // the forms are the page
    s.setDomStorageEnabled(true);  // and its sessions live in it
    // The page may reach only the network, never local files or content providers.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setGeolocationEnabled(false);
    s.setSupportMultipleWindows(false); // no popup to carry the flow away

    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Navigation inside frames is left alone; only the main page is watched.
        if (!r.isForMainFrame()) return false;
        String scheme = r.getUrl().getScheme();
        // Anything but web pages is blocked.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return true;
        if (isRedirect(r.getUrl().toString())) done = true; // the redirect itself
        return false;                                      // answers the library
      }

      @Override
      public void onPageStarted(WebView v, String url, android.graphics.Bitmap f) {
        // A redirect that never went through shouldOverrideUrlLoading.
        if (isRedirect(url)) done = true;
      }

      @Override
      public void onPageFinished(WebView v, String url) {
        // done is already true by now, so finishing here sends no cancel.
        if (isRedirect(url)) finish();
      }

      @Override
      public void onReceivedError(WebView v, WebResourceRequest r,
                                  WebResourceError e) {
        // The redirect was reached: its error page need not be shown.
        if (r.isForMainFrame() && isRedirect(r.getUrl().toString())) finish();
      }

      @Override
      public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
        // The renderer is gone: drop the view and cancel the sign-in.
        if (v.getParent() instanceof android.view.ViewGroup)
          ((android.view.ViewGroup) v.getParent()).removeView(v);
        v.destroy();
        // Clearing web keeps onDestroy from destroying it twice and onBackPressed from touching
        // it.
        if (v == web) web = null;
        cancel();
        return true; // handled: the app goes on
      }
    });

    LinearLayout flow = new LinearLayout(this);
    flow.setOrientation(LinearLayout.VERTICAL);
    flow.setBackgroundColor(Color.rgb(24, 24, 30)); // seen while the page loads
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(16), dp(4), dp(8), dp(4));
    android.widget.TextView title = new android.widget.TextView(this);
    title.setText("Nextendo");
    title.setTextColor(Color.WHITE);
    title.setTextSize(18);
    bar.addView(title, new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    Button cancelButton = new Button(this);
    cancelButton.setText(android.R.string.cancel);
    cancelButton.setAllCaps(false);
    cancelButton.setOnClickListener(v -> cancel());
    bar.addView(cancelButton);
    flow.addView(bar);

    android.widget.ProgressBar loading =
        new android.widget.ProgressBar(this, null,
                                       android.R.attr.progressBarStyleHorizontal);
    loading.setMax(100);
    flow.addView(loading, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));
    web.setWebChromeClient(new android.webkit.WebChromeClient() {
      @Override
      public void onProgressChanged(WebView v, int p) {
        loading.setProgress(p); // hidden once the page has loaded
        loading.setVisibility(p >= 100 ? android.view.View.INVISIBLE
                                       : android.view.View.VISIBLE);
      }
    });
    flow.addView(web, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    if (android.os.Build.VERSION.SDK_INT >= 30) {
      // Draw edge to edge, and keep the content clear of the system bars, the
      // display cutout and the keyboard.
      getWindow().setDecorFitsSystemWindows(false);
      // On API 30 and up the window draws edge to edge, so the padding here keeps the bar and the
      // page clear of the system bars, the cutout and the keyboard.
      flow.setOnApplyWindowInsetsListener((v, ins) -> {
        android.graphics.Insets b = ins.getInsets(
            android.view.WindowInsets.Type.systemBars()
            | android.view.WindowInsets.Type.displayCutout()
            | android.view.WindowInsets.Type.ime());
        v.setPadding(b.left, b.top, b.right, b.bottom);
        // CONSUMED keeps children from padding again for the same insets.
        return android.view.WindowInsets.CONSUMED;
      });
    }
    setContentView(flow);
    web.loadUrl(url);
  }

  @Override
  public void onBackPressed() {
    // Back walks the page history first; only from the first page does it cancel.
    if (web != null && web.canGoBack()) web.goBack();
    else cancel();
  }

  @Override
  protected void onDestroy() {
    // Leaving without an answer tells the library the sign-in was cancelled;
    // an answer already given is not sent again.
    if (isFinishing()) tellCancelled();
    if (web != null) web.destroy();
    super.onDestroy();
  }

  /** Cancels the sign-in and closes the screen. */
  private void cancel() {
    tellCancelled();
    finish();
  }

  /** The same answer a provider gives when the person says no, sent to the
      redirect once. The port may already be closed; the answer is then lost,
      but it is never sent twice. */
  private void tellCancelled() {
    if (done || redirect == null) return;
    // done is set before sending, so a second call returns at once.
    done = true;
    final String url = redirect + "?error=access_denied"
        + (state != null ? "&state=" + android.net.Uri.encode(state) : "");
    // Off the main thread, where Android does not allow network calls.
    new Thread(() -> {
      try {
        java.net.HttpURLConnection c =
            (java.net.HttpURLConnection)
                new java.net.URL(url).openConnection();
        // Two 3 s limits bound the thread's life when the port never answers.
        c.setConnectTimeout(3000);
        c.setReadTimeout(3000);
        c.getResponseCode(); // the answer itself does not matter
        c.disconnect();
      } catch (Exception ignored) {
      }
    }).start();
  }

  /** Whether the url is the redirect, alone or followed by a query or a
      fragment. */
  private boolean isRedirect(String url) {
    return url != null && redirect != null
        && (url.equals(redirect) || url.startsWith(redirect + "?")
            || url.startsWith(redirect + "#"));
  }

  private int dp(int d) {
    // The same dp-to-pixel rounding as Screen.dp.
    return Math.round(d * getResources().getDisplayMetrics().density);
  }
}
