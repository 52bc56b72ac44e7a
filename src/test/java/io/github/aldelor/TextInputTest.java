/*
 * Drives a TextInput view the way an input method and a hardware keyboard would, then reads back
 * through the native gameText what reached the game. The test checks that composing text reaches
 * the game only once it is committed or finished, and that editing keys and editor actions arrive
 * as key codes.
 */
package io.github.aldelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TextInputTest extends Host {
    /** The text the game's field holds, from the game-library stand-in, which then empties it. */
    private static native String gameText();

    /**
     * Sends a full press, down then up, straight to the view as a hardware key would.
     */
    private static void press(TextInput input, int code) {
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void typingReachesTheGame() throws Exception {
        Class.forName(Home.class.getName()); // as in the app, Home loads the game library first
        // Drains any text left over, so the first assertion sees only this test's input.
        gameText();
        // A plain Activity hosts the view, so no app screen is involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextInput input = new TextInput(activity);
        activity.setContentView(input);
        input.show();
        assertTrue(input.hasFocus());
        InputConnection connection = input.onCreateInputConnection(new EditorInfo());

        // Composing updates stay out of the game: only the commit delivers "abc", and it does so
        // once.
        connection.setComposingText("ab", 1);
        connection.setComposingText("abc", 1);
        connection.commitText("abc", 1);
        assertEquals("abc", gameText());

        connection.commitText("é", 1);
        connection.setComposingText("x", 1);
        connection.finishComposingText();
        connection.setComposingText("y", 1);
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        connection.setComposingText("z", 1);
        press(input, KeyEvent.KEYCODE_Q);
        press(input, KeyEvent.KEYCODE_FORWARD_DEL);
        connection.deleteSurroundingText(1, 1);
        connection.setComposingText("w", 1); // the delete dropped the composition: z stays
        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        press(input, KeyEvent.KEYCODE_NUMPAD_ENTER);
        // Keys show as their codes in angle brackets: 112 is KEYCODE_FORWARD_DEL and 66 is
        // KEYCODE_ENTER. Neither y, which DEL removed while it was composing, nor q appears.
        assertEquals("éxzw<112><112><66><66>", gameText());
    }
}
