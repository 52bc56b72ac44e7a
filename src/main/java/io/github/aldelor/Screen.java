/*
 * Builds the app's shared look in code: fixed ARGB colours, a choice between English and
 * Portuguese words made from the default locale, dp-to-pixel conversion, and factories for rounded
 * buttons, text views, headings and a whole page. page() sets the activity's content view itself
 * and returns the card, so callers add their own views to that card after calling it.
 */
package io.github.aldelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * The look and the words both screens share.
 */
final class Screen {
  private Screen() {}

  static final int WHITE = 0xFFFFFFFF;
  static final int BROWN = 0xFF5C4632;
  static final int TEXT = 0xFF786450;
  static final int RED = 0xFFBE5050;
  static final int GREEN_TEXT = 0xFF468C3C;
  static final int ORANGE = 0xFFC87828;
  static final int GREEN = 0xFF5AAA5A;
  static final int BLUE = 0xFF468CD2;

  /** Whether the app speaks Portuguese, going by the default locale. */
  static boolean pt() {
    // Reads the default locale on every call, so a locale change shows in strings made afterwards;
    // any language other than "pt" gets the English text from t().
    return Locale.getDefault().getLanguage().equals("pt");
  }

  static String t(String en, String pt) { return pt() ? pt : en; }

  static int dp(Context c, float dp) {
    // Rounds to the nearest pixel: at density 2.75, 26dp is 71.5 and becomes 72.
    return Math.round(dp * c.getResources().getDisplayMetrics().density);
  }

  static Button button(Context c, String text, int color,
                       View.OnClickListener click) {
    Button b = new Button(c);
    b.setText(text);
    b.setAllCaps(false);
    b.setTextSize(17);
    // A white button gets brown text and any other colour gets white text, so the label stays
    // readable on its own fill.
    b.setTextColor(color == WHITE ? BROWN : WHITE);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(color);
    bg.setCornerRadius(dp(c, 26));
    b.setBackground(bg);
    b.setPadding(dp(c, 22), dp(c, 10), dp(c, 22), dp(c, 10));
    b.setOnClickListener(click);
    b.setMinHeight(dp(c, 54));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(c, 10);
    b.setLayoutParams(lp);
    return b;
  }

  static TextView text(Context c, String s, float sp, int color) {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(color);
    t.setPadding(0, dp(c, 6), 0, dp(c, 6));
    return t;
  }

  static TextView heading(Context c, String s) {
    TextView t = text(c, s, 18, BROWN);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setPadding(0, dp(c, 14), 0, dp(c, 2));
    return t;
  }

  /**
   * The page underneath: a green gradient with a rounded card centred on it.
   * Returns the card the page is built on; the content view is set already.
   */
  static LinearLayout page(Activity a, String title) {
    ScrollView sv = new ScrollView(a);
    sv.setFillViewport(true);
    GradientDrawable bg = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        new int[] {0xFFA0DEC8, 0xFFC4E6A0});
    sv.setBackground(bg);

    LinearLayout center = new LinearLayout(a);
    center.setGravity(Gravity.CENTER);
    int pad = dp(a, 24);
    center.setPadding(pad, pad, pad, pad);

    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(a, 28), dp(a, 24), dp(a, 28), dp(a, 24));
    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(0xFFFFFAE8);
    cardBg.setCornerRadius(dp(a, 28));
    card.setBackground(cardBg);
    center.addView(card, new LinearLayout.LayoutParams(
        Math.min(dp(a, 560),
                 a.getResources().getDisplayMetrics().widthPixels - dp(a, 48)),
        LinearLayout.LayoutParams.WRAP_CONTENT));
    sv.addView(center);

    TextView h1 = new TextView(a);
    h1.setText(title);
    h1.setTextSize(26);
    h1.setTypeface(Typeface.DEFAULT_BOLD);
    h1.setTextColor(BROWN);
    card.addView(h1);

    // The card is already in the view tree when it is returned, so views added to it later show
    // without another setContentView.
    a.setContentView(sv);
    return card;
  }
}
