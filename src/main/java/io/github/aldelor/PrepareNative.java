package io.github.aldelor;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Thin wrapper around the native prepare library.
 * The native side returns JSON text, the Java side only parses it.
 */
final class PrepareNative {

    static {
        // Loaded once, on the first use of this class. If loading fails, that first use throws.
        System.loadLibrary("acnh_prepare");
    }

    private PrepareNative() {}

    /** Probe the given directories; the result is the parsed native report. */
    static JSONObject probe(String dirs) {
        // Strings cross to the native side as UTF-8 bytes.
        return json(nativeProbe(utf8(dirs)));
    }

    static boolean start(String dirs) {
        return nativeStart(utf8(dirs));
    }

    /** Parsed status document; an empty object when it cannot be parsed. */
    static JSONObject status(long ctx) {
        return json(nativeStatus(ctx));
    }

    static void cancel() {
        nativeCancel();
    }

    private static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    private static JSONObject json(byte[] bytes) {
        try {
            // Null or malformed native output also ends up as an empty object, so an empty result
            // looks the same as a failed one.
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static native boolean nativeStart(byte[] dirs);

    private static native byte[] nativeProbe(byte[] dirs);

    private static native byte[] nativeStatus(long ctx);

    private static native void nativeCancel();
}
