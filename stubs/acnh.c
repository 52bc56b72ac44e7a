/*
 * Stand-in for the native game library libacnh.so. The game engine is not rebuilt here: this
 * only does what the Java side asks of it, so that the launcher can run.
 *
 * Home.nativeLoadGame checks the game package in a folder and keeps it "loaded" for the life of
 * the process (a new filesDir counts as a new process). TextInput's natives keep the text that
 * the game's text field would hold, and print each change on stderr.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static char loaded_root[4096];
static char loaded_files[4096];

static int is_file(const char *dir, const char *name) {
  char path[8192];
  struct stat st;
  snprintf(path, sizeof path, "%s/%s", dir, name);
  return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

JNIEXPORT jstring JNICALL Java_io_github_aldelor_Home_nativeLoadGame(
    JNIEnv *env, jclass cls, jstring data_root, jstring files_dir) {
  const char *root = (*env)->GetStringUTFChars(env, data_root, NULL);
  const char *files = (*env)->GetStringUTFChars(env, files_dir, NULL);
  char answer[sizeof loaded_root + 64] = "";
  if (strcmp(files, loaded_files) != 0) loaded_root[0] = '\0'; /* a new process */
  if (loaded_root[0] && strcmp(root, loaded_root) != 0) {
    strcpy(answer, "restart"); /* a game stays loaded for the life of the process */
  } else if (!is_file(root, "game/android-arm64/libacnh_game.so")
             && !is_file(root, "libacnh_game.so")) {
    snprintf(answer, sizeof answer, "missing libacnh_game.so in %s", root);
  } else if (!is_file(root, "analysis/main.bin")) {
    snprintf(answer, sizeof answer, "missing analysis/main.bin in %s", root);
  } else {
    snprintf(loaded_root, sizeof loaded_root, "%s", root);
    snprintf(loaded_files, sizeof loaded_files, "%s", files);
    fprintf(stderr, "game: loaded %s\n", root);
  }
  (*env)->ReleaseStringUTFChars(env, data_root, root);
  (*env)->ReleaseStringUTFChars(env, files_dir, files);
  return (*env)->NewStringUTF(env, answer);
}

/* The game's text field, and the other keys it was sent (ENTER, FORWARD_DEL) as <code>. */
static char *text, *keys;
static size_t text_length, keys_length;

static void append(char **buf, size_t *length, const char *bytes, size_t n) {
  *buf = realloc(*buf, *length + n + 1);
  memcpy(*buf + *length, bytes, n);
  *length += n;
  (*buf)[*length] = '\0';
}

static void show(void) {
  fprintf(stderr, "game text: %s  keys: %s\n", text ? text : "", keys ? keys : "");
}

JNIEXPORT void JNICALL Java_io_github_aldelor_TextInput_nativeText(
    JNIEnv *env, jclass cls, jbyteArray bytes) {
  jsize n = (*env)->GetArrayLength(env, bytes);
  jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
  append(&text, &text_length, (const char *)b, (size_t)n);
  (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
  show();
}

JNIEXPORT void JNICALL Java_io_github_aldelor_TextInput_nativeKey(
    JNIEnv *env, jclass cls, jint code) {
  if (code == 67) { /* KEYCODE_DEL: the last code point goes */
    while (text_length > 0 && (text[--text_length] & 0xC0) == 0x80) {
    }
    if (text) text[text_length] = '\0';
  } else {
    char key[16];
    snprintf(key, sizeof key, "<%d>", (int)code);
    append(&keys, &keys_length, key, strlen(key));
  }
  show();
}

/* For the tests alone: hands over the text and then the keys, and starts both again empty. */
JNIEXPORT jstring JNICALL Java_io_github_aldelor_TextInputTest_gameText(JNIEnv *env, jclass cls) {
  char held[8192];
  snprintf(held, sizeof held, "%s%s", text ? text : "", keys ? keys : "");
  text_length = keys_length = 0;
  if (text) text[0] = '\0';
  if (keys) keys[0] = '\0';
  return (*env)->NewStringUTF(env, held);
}
