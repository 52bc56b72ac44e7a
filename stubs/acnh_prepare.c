/*
 * Stand-in for the native prepare library libacnh_prepare.so. The recompiler is not rebuilt
 * here: this goes through the same stages on the player's extracted files and writes the
 * package files that the launcher looks for, so that PrepareService and the Prepare screen run.
 *
 * Requests are text lines key=value: source, out, and PrepareService's zig, zig_lib,
 * shader_tool, cache and log. Answers are JSON, as PrepareNative parses them.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define PATH 4096

typedef struct {
  char source[PATH], out[PATH], log[PATH];
} request;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running, finished, rc;
static volatile int cancel_asked;
static double overall;
static char stage[32], out_dir[PATH], error[2 * PATH];

static char *text_of(JNIEnv *env, jbyteArray bytes) {
  jsize n = (*env)->GetArrayLength(env, bytes);
  char *s = malloc((size_t)n + 1);
  (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)s);
  s[n] = '\0';
  return s;
}

static jbyteArray bytes_of(JNIEnv *env, const char *s) {
  jsize n = (jsize)strlen(s);
  jbyteArray a = (*env)->NewByteArray(env, n);
  (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
  return a;
}

/* The value of the line "key=value" in the request, "" when there is none. */
static void field(const char *req, const char *key, char *value) {
  size_t k = strlen(key);
  value[0] = '\0';
  for (const char *line = req; line && *line; line = strchr(line, '\n'), line = line ? line + 1 : NULL) {
    if (strncmp(line, key, k) == 0 && line[k] == '=') {
      size_t n = strcspn(line + k + 1, "\n");
      if (n >= PATH) n = PATH - 1;
      memcpy(value, line + k + 1, n);
      value[n] = '\0';
    }
  }
}

/* The entry of dir named name, ignoring case, as a path; 0 when there is none. */
static int child(const char *dir, const char *name, char *path) {
  DIR *d = opendir(dir);
  struct dirent *e;
  int found = 0;
  if (!d) return 0;
  while (!found && (e = readdir(d)) != NULL) {
    if (strcasecmp(e->d_name, name) == 0) {
      snprintf(path, PATH, "%s/%s", dir, e->d_name);
      found = 1;
    }
  }
  closedir(d);
  return found;
}

/* exefs/main and the romfs folder, in the source itself or in its title ID folder, with romfs
   also under extract/: the layouts that Home.extracted accepts. NULL when both are found. */
static const char *locate(const char *source, char *main, char *romfs, char *why) {
  char base[PATH], exefs[PATH], extract[PATH];
  int has_main = 0;
  for (int i = 0; i < 2; i++) {
    if (i == 0) snprintf(base, PATH, "%s", source);
    else if (!child(source, "01006F8002326000", base)) break;
    if (!child(base, "exefs", exefs) || !child(exefs, "main", main)) continue;
    has_main = 1;
    if (child(base, "romfs", romfs)
        || (child(base, "extract", extract) && child(extract, "romfs", romfs)))
      return NULL;
  }
  snprintf(why, 2 * PATH, has_main ? "no romfs folder in %s" : "no exefs/main in %s", source);
  return why;
}

static void json_text(char *dst, size_t size, const char *s) {
  size_t n = 0;
  for (; *s && n + 7 < size; s++) {
    unsigned char c = (unsigned char)*s;
    if (c == '"' || c == '\\') n += (size_t)snprintf(dst + n, size - n, "\\%c", c);
    else if (c < 0x20) n += (size_t)snprintf(dst + n, size - n, "\\u%04x", c);
    else dst[n++] = (char)c;
  }
  dst[n] = '\0';
}

static int make_dirs(const char *path) {
  char p[PATH];
  snprintf(p, PATH, "%s", path);
  for (char *s = strchr(p + 1, '/'); s; s = strchr(s + 1, '/')) {
    *s = '\0';
    if (mkdir(p, 0777) != 0 && errno != EEXIST) return -1;
    *s = '/';
  }
  return mkdir(p, 0777) != 0 && errno != EEXIST ? -1 : 0;
}

static int copy(const char *from, const char *to) {
  FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
  char buf[65536];
  size_t n;
  int ok = in && out;
  while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) ok = fwrite(buf, 1, n, out) == n;
  if (in) fclose(in);
  if (out && fclose(out) != 0) ok = 0;
  return ok ? 0 : -1;
}

static long count_files(const char *dir) {
  DIR *d = opendir(dir);
  struct dirent *e;
  long n = 0;
  char path[PATH];
  struct stat st;
  if (!d) return 0;
  while ((e = readdir(d)) != NULL) {
    if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
    snprintf(path, PATH, "%s/%s", dir, e->d_name);
    if (stat(path, &st) == 0) n += S_ISDIR(st.st_mode) ? count_files(path) : 1;
  }
  closedir(d);
  return n;
}

static void note(const request *r, const char *line) {
  FILE *f = r->log[0] ? fopen(r->log, "a") : NULL;
  if (f) {
    fprintf(f, "%s\n", line);
    fclose(f);
  }
}

static void end(const request *r, int code, const char *why) {
  pthread_mutex_lock(&lock);
  rc = code;
  snprintf(error, sizeof error, "%s", why);
  snprintf(out_dir, PATH, "%s", code == 0 ? r->out : "");
  finished = 1;
  running = 0;
  pthread_mutex_unlock(&lock);
  note(r, code == 0 ? "done" : code == 4 ? "cancelled" : why);
}

static void *work(void *arg) {
  request *r = arg;
  static const char *stages[] = {"analyze", "compile", "shaders"};
  char main[PATH], romfs[PATH], dir[PATH], bin[PATH], game[PATH], why[2 * PATH], line[3 * PATH];
  int code = locate(r->source, main, romfs, why) ? 1 : 0;
  snprintf(bin, PATH, "%s/analysis/main.bin", r->out);
  snprintf(game, PATH, "%s/game/android-arm64/libacnh_game.so", r->out);
  for (int s = 0; s < 3 && code == 0; s++) {
    pthread_mutex_lock(&lock);
    snprintf(stage, sizeof stage, "%s", stages[s]);
    pthread_mutex_unlock(&lock);
    if (s < 2) { /* analyze: exefs/main to main.bin; compile: main.bin to the game library */
      const char *from = s == 0 ? main : bin, *to = s == 0 ? bin : game;
      snprintf(line, sizeof line, "%s: %s", stages[s], from);
      snprintf(dir, PATH, "%s", to);
      *strrchr(dir, '/') = '\0';
      if (make_dirs(dir) != 0 || copy(from, to) != 0) {
        snprintf(why, sizeof why, "cannot copy %s to %s", from, to);
        code = 1;
      }
    } else {
      snprintf(line, sizeof line, "shaders: %ld files in %s", count_files(romfs), romfs);
    }
    note(r, line);
    for (int step = 1; step <= 10 && code == 0; step++) {
      if (cancel_asked) {
        code = 4;
        continue;
      }
      usleep(100000);
      pthread_mutex_lock(&lock);
      overall = (s * 10 + step) / 30.0;
      pthread_mutex_unlock(&lock);
    }
  }
  end(r, code, code == 1 ? why : "");
  free(r);
  return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_io_github_aldelor_PrepareNative_nativeProbe(
    JNIEnv *env, jclass cls, jbyteArray dirs) {
  char *req = text_of(env, dirs);
  char source[PATH], main[PATH], romfs[PATH], why[2 * PATH], quoted[4 * PATH], answer[5 * PATH];
  field(req, "source", source);
  free(req);
  if (locate(source, main, romfs, why) == NULL) return bytes_of(env, "{\"ok\":true}");
  json_text(quoted, sizeof quoted, why);
  snprintf(answer, sizeof answer, "{\"ok\":false,\"error\":\"%s\"}", quoted);
  return bytes_of(env, answer);
}

JNIEXPORT jboolean JNICALL Java_io_github_aldelor_PrepareNative_nativeStart(
    JNIEnv *env, jclass cls, jbyteArray dirs) {
  char *req = text_of(env, dirs);
  request *r = calloc(1, sizeof *r);
  pthread_t thread;
  field(req, "source", r->source);
  field(req, "out", r->out);
  field(req, "log", r->log);
  free(req);
  pthread_mutex_lock(&lock);
  int go = !running && r->source[0] && r->out[0];
  if (go) {
    running = 1;
    finished = 0;
    rc = 0;
    cancel_asked = 0;
    overall = 0;
    stage[0] = out_dir[0] = error[0] = '\0';
  }
  pthread_mutex_unlock(&lock);
  if (!go || pthread_create(&thread, NULL, work, r) != 0) {
    if (go) end(r, 1, "cannot start the worker");
    free(r);
    return JNI_FALSE;
  }
  pthread_detach(thread);
  return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_io_github_aldelor_PrepareNative_nativeStatus(
    JNIEnv *env, jclass cls, jlong ctx) {
  char out[2 * PATH], why[4 * PATH], answer[7 * PATH];
  pthread_mutex_lock(&lock);
  json_text(out, sizeof out, out_dir);
  json_text(why, sizeof why, error);
  snprintf(answer, sizeof answer,
           "{\"finished\":%s,\"rc\":%d,\"stage\":\"%s\",\"overall\":%.4f,\"out\":\"%s\","
           "\"error\":\"%s\"}",
           finished ? "true" : "false", rc, stage, overall, out, why);
  pthread_mutex_unlock(&lock);
  return bytes_of(env, answer);
}

JNIEXPORT void JNICALL Java_io_github_aldelor_PrepareNative_nativeCancel(JNIEnv *env, jclass cls) {
  cancel_asked = 1;
}
