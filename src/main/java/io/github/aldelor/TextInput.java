/*
 * Routes keyboard and IME input from an invisible view to two native calls: text as UTF-8 bytes
 * and editing keys as Android keycodes. show() makes the view focusable and asks for the soft
 * keyboard, with a posted retry, and hide() undoes that. Hardware key events go through key(),
 * which sends Delete, Forward Delete and Enter as keycodes and printable characters as text. IME
 * input arrives through Connection, which counts the code points of composing text already sent so
 * the next composition can erase them with Delete keys before typing its replacement.
 */
package io.github.aldelor;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;

/**
 * An invisible editor view. Only takes focus while a keyboard is wanted. Supports
 * hardware keys and text typed by IMEs.
 */
public class TextInput extends View {
    /** Pushes text to the native side as UTF-8. */
    static void type(String text) {
        // Empty strings are dropped, so the native side never receives zero bytes.
        if (!text.isEmpty()) nativeText(text.getBytes(StandardCharsets.UTF_8));
    }

    public TextInput(Context context) {
        super(context);
    }

    /** Shows the IME if not already visible, and focuses this view to receive input. */
    public void show() {
        // Only API 30+ can check the IME inset; below that, show always refocuses and asks again.
        if (Build.VERSION.SDK_INT >= 30 && hasFocus()) {
            WindowInsets insets = getRootWindowInsets();
            if (insets != null && insets.isVisible(WindowInsets.Type.ime())) return;
        }

        // The view is focusable only between show and hide, so it cannot take focus at other
        // times.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // A false return means the request was not accepted, for example before focus has settled,
        // so it is retried after the current message.
        if (imm.showSoftInput(this, 0)) return;

        post(new Runnable() {
            @Override
            public void run() {
                if (imm.showSoftInput(TextInput.this, 0)) return;
                // On API 30+, the insets controller is a second route when the retry also fails.
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowInsetsController controller = getWindowInsetsController();
                    if (controller != null) controller.show(WindowInsets.Type.ime());
                }
            }
        });
    }

    /** Hides the IME and releases focus. */
    public void hide() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    @Override
    public boolean onCheckIsTextEditor() { return true; }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo attrs) {
        // Plain text with the visible-password variation and no suggestions asks IMEs not to
        // autocorrect, keeping composing updates simple.
        attrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Done arrives through performEditorAction and is sent as Enter.
        attrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_DONE;
        return new Connection(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // key() also returns true for the up event of a key it sends, so both halves of that key
        // are consumed.
        return key(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return key(event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // An ACTION_MULTIPLE event with an unknown keycode carries a whole string instead of a
        // key.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getCharacters() != null) {
            type(event.getCharacters());
            return true;
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    /** Maps editing keys to native keycodes, 0 for any other key. */
    static int editKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_ENTER:
                return event.getKeyCode();
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return KeyEvent.KEYCODE_ENTER;
            default:
                return 0;
        }
    }

    /** Sends key presses to the core as those keycodes, or code points for text. */
    static boolean key(KeyEvent event) {
        int editKey = editKey(event);
        // Editing keys are checked first because Enter maps to a control character that the test
        // below would reject.
        int codePoint = editKey == 0 ? event.getUnicodeChar() : 0;
        // Rejected keys are those with no character, dead keys marked with COMBINING_ACCENT, and
        // control characters; they fall through to the default handling.
        if (editKey == 0 && (codePoint <= 0 || (codePoint & KeyCharacterMap.COMBINING_ACCENT) != 0
                || Character.isISOControl(codePoint))) return false;
        // Only the down event sends anything; up is consumed silently.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (editKey != 0) nativeKey(editKey);
            else type(new String(Character.toChars(codePoint)));
        }
        return true;
    }

    /** Handles composing text. The string is the whole thing and gets replaced wholesale. */
    static final class Connection extends BaseInputConnection {
        /**
         * Counts code points, not chars, so a surrogate pair is erased with one Delete.
         */
        private int composing;

        Connection(View view) { super(view, false); }

        /**
         * Example: with "ab" composing (count 2), the update "abc" sends two Deletes, types "abc"
         * and sets the count to 3.
         */
        private void replaceComposing(CharSequence text) {
            while (composing > 0) {
                nativeKey(KeyEvent.KEYCODE_DEL);
                composing--;
            }
            // A null composition is treated as empty, so it only erases the previous one.
            String value = text == null ? "" : text.toString();
            type(value);
            composing = value.codePointCount(0, value.length());
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            replaceComposing(text);
            return true;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            replaceComposing(text);
            // Resetting the count makes the committed text permanent, so the next composition
            // cannot delete it.
            composing = 0;
            return true;
        }

        @Override
        public boolean finishComposingText() {
            // The text already sent stays in place; only the tracking ends.
            composing = 0;
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            composing = 0;
            // Each unit of the requested lengths becomes one key press.
            for (int i = 0; i < beforeLength; i++) nativeKey(KeyEvent.KEYCODE_DEL);
            for (int i = 0; i < afterLength; i++) nativeKey(KeyEvent.KEYCODE_FORWARD_DEL);
            return true;
        }

        // The action key only sends Enter.
        @Override
        public boolean performEditorAction(int editorAction) {
            composing = 0;
            nativeKey(KeyEvent.KEYCODE_ENTER);
            return true;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE
                    && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                if (event.getCharacters() != null) type(event.getCharacters());
                return true;
            }
            // A Delete changes the text under the composition, so the stored count no longer
            // matches it.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL
                    || event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL) composing = 0;
            // Keys that key() rejects fall back to BaseInputConnection's own dispatch.
            return key(event) || super.sendKeyEvent(event);
        }
    }

    private static native void nativeText(byte[] text);

    private static native void nativeKey(int keyCode);
}
