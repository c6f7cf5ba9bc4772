/* joidec.c: native side of cyou.joiplay.joiplay.joidec.JoiDec, archive extraction with libarchive
 * (zip, 7z, rar, tar, cab, ... with gzip/bzip2/xz and other filters). */
#include <jni.h>
#include <stdlib.h>
#include <sys/stat.h>
#include "extract.h"

static struct archive *open_archive(const char *path, const char *password)
{
    struct archive *a = archive_read_new();
    archive_read_support_filter_all(a);
    archive_read_support_format_all(a);
    if (password && *password) archive_read_add_passphrase(a, password);
    if (archive_read_open_filename(a, path, 65536) != ARCHIVE_OK) {
        archive_read_free(a);
        return NULL;
    }
    return a;
}

struct progress {
    JNIEnv *env;
    jobject listener;
    jmethodID onProgress;
    la_int64_t size;
    int last;
};

/* reports the percentage of the archive file read so far, each value once */
static int report(struct progress *p, int percent)
{
    if (percent > 100) percent = 100;
    if (percent != p->last) {
        p->last = percent;
        (*p->env)->CallVoidMethod(p->env, p->listener, p->onProgress, percent);
    }
    return (*p->env)->ExceptionCheck(p->env);
}

static int on_entry(void *ctx, struct archive *a)
{
    struct progress *p = ctx;
    return report(p, p->size > 0 ? (int)(archive_filter_bytes(a, -1) * 100 / p->size) : 0);
}

JNIEXPORT jint JNICALL Java_cyou_joiplay_joiplay_joidec_JoiDec_extractArchive(
    JNIEnv *env, jobject self, jstring jarchive, jstring jout, jstring jpassword, jstring jprefix,
    jobject listener)
{
    const char *archive = (*env)->GetStringUTFChars(env, jarchive, NULL);
    const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
    const char *password = (*env)->GetStringUTFChars(env, jpassword, NULL);
    const char *prefix = (*env)->GetStringUTFChars(env, jprefix, NULL);
    struct progress p = { env, listener, NULL, 0, -1 };
    struct stat st;
    struct archive *a = open_archive(archive, password);
    int ret = -1;

    if (a) {
        p.onProgress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onProgress", "(I)V");
        p.size = stat(archive, &st) == 0 ? st.st_size : 0;
        ret = extract_all(a, out, prefix, on_entry, &p);
        if ((ret == 0 || ret == -5) && !(*env)->ExceptionCheck(env)) report(&p, 100);
        archive_read_free(a);
    }
    (*env)->ReleaseStringUTFChars(env, jarchive, archive);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    (*env)->ReleaseStringUTFChars(env, jpassword, password);
    (*env)->ReleaseStringUTFChars(env, jprefix, prefix);
    return ret;
}

JNIEXPORT jboolean JNICALL Java_cyou_joiplay_joiplay_joidec_JoiDec_archiveHasPassword(
    JNIEnv *env, jobject self, jstring jarchive)
{
    const char *archive = (*env)->GetStringUTFChars(env, jarchive, NULL);
    struct archive *a = open_archive(archive, NULL);
    struct archive_entry *e;
    int encrypted = 0;

    if (a) {
        while (!encrypted && archive_read_next_header(a, &e) >= ARCHIVE_WARN)
            encrypted = archive_entry_is_encrypted(e);
        if (archive_read_has_encrypted_entries(a) > 0) encrypted = 1;
        archive_read_free(a);
    }
    (*env)->ReleaseStringUTFChars(env, jarchive, archive);
    return encrypted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_cyou_joiplay_joiplay_joidec_JoiDec_archiveListFiles(
    JNIEnv *env, jobject self, jstring jarchive, jstring jpassword)
{
    const char *archive = (*env)->GetStringUTFChars(env, jarchive, NULL);
    const char *password = (*env)->GetStringUTFChars(env, jpassword, NULL);
    struct archive *a = open_archive(archive, password);
    struct archive_entry *e;
    char **names = NULL;
    jsize count = 0, i;
    jobjectArray result;

    while (a && archive_read_next_header(a, &e) >= ARCHIVE_WARN) {
        const char *name = archive_entry_pathname(e);
        if (!name) name = archive_entry_pathname_utf8(e);
        if (!name) continue;
        names = realloc(names, (count + 1) * sizeof *names);
        names[count++] = strdup(name);
    }
    if (a) archive_read_free(a);
    (*env)->ReleaseStringUTFChars(env, jarchive, archive);
    (*env)->ReleaseStringUTFChars(env, jpassword, password);

    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
    for (i = 0; i < count; i++) {
        jsize len = (jsize)strlen(names[i]);
        jbyteArray bytes = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *)names[i]);
        (*env)->SetObjectArrayElement(env, result, i, bytes);
        (*env)->DeleteLocalRef(env, bytes);
        free(names[i]);
    }
    free(names);
    return result;
}
