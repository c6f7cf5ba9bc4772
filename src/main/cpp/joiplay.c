/* joiplay.c: native side of cyou.joiplay.joiplay.utilities.FileUtils: RPG Maker RGSSAD archives
 * (v1 and v3), Electron asar archives, zip and cab (libarchive), PE section lookup, and EnigmaVB names. */
#include <jni.h>
#include <ctype.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/stat.h>
#include "extract.h"

static int read32(FILE *f, uint32_t *v)
{
    unsigned char b[4];
    if (fread(b, 1, 4, f) != 4) return 0;
    *v = b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24;
    return 1;
}

/* a relative name that stays inside the output folder: not absolute, no ".." component */
static int safe_name(const char *name)
{
    const char *p = name;
    if (*name == '/' || !*name) return 0;
    while (*p) {
        const char *end = strchr(p, '/');
        size_t len = end ? (size_t)(end - p) : strlen(p);
        if (len == 2 && p[0] == '.' && p[1] == '.') return 0;
        p += len + (end != NULL);
    }
    return 1;
}

/* mkdir -p of the folder that holds path */
static void make_parents(char *path)
{
    char *p;
    for (p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(path, 0755);
        *p = '/';
    }
}

/* writes size bytes from offset off of src to out/name; with rgss set the data is XORed with
 * key, which steps key * 7 + 3 every four bytes (RGSSAD) */
static int write_entry(FILE *src, off_t off, uint64_t size, const char *out, const char *name,
                       int rgss, uint32_t key)
{
    char path[8192], buf[65536];
    FILE *dst;
    int j = 0, ok = 1;

    if (!safe_name(name)) return 0;
    snprintf(path, sizeof path, "%s/%s", out, name);
    make_parents(path);
    if (fseeko(src, off, SEEK_SET) != 0 || !(dst = fopen(path, "wb"))) return 0;
    while (size > 0 && ok) {
        size_t i, n = fread(buf, 1, size < sizeof buf ? size : sizeof buf, src);
        if (n == 0) { ok = 0; break; }
        for (i = 0; rgss && i < n; i++) {
            buf[i] ^= key >> (8 * j);
            if (++j == 4) { j = 0; key = key * 7 + 3; }
        }
        ok = fwrite(buf, 1, n, dst) == n;
        size -= n;
    }
    return fclose(dst) == 0 && ok;
}

static int extract_rgssad(FILE *f, const char *out)
{
    char header[8], name[4096];
    uint32_t key, len, size, off, file_key, i;
    int ok = 1;

    if (fread(header, 1, 8, f) != 8 || memcmp(header, "RGSSAD", 7) != 0) return 0;
    if (header[7] == 1) {
        /* v1 (XP .rgssad, VX .rgss2a): name length, name, size, data, one rolling key */
        key = 0xDEADCAFE;
        while (read32(f, &len)) {
            len ^= key; key = key * 7 + 3;
            if (len >= sizeof name || fread(name, 1, len, f) != len) return 0;
            for (i = 0; i < len; i++) {
                name[i] ^= key & 0xFF; key = key * 7 + 3;
                if (name[i] == '\\') name[i] = '/';
            }
            name[len] = 0;
            if (!read32(f, &size)) return 0;
            size ^= key; key = key * 7 + 3;
            off = ftello(f);
            ok &= write_entry(f, off, size, out, name, 1, key);
            if (fseeko(f, (off_t)off + size, SEEK_SET) != 0) return 0;
        }
        return ok;
    }
    if (header[7] == 3) {
        /* v3 (VX Ace .rgss3a): a table of offset, size, key, name length, name, XORed with key */
        if (!read32(f, &key)) return 0;
        key = key * 9 + 3;
        while (read32(f, &off) && (off ^= key) != 0) {
            off_t next;
            if (!read32(f, &size) || !read32(f, &file_key) || !read32(f, &len)) return 0;
            size ^= key; file_key ^= key; len ^= key;
            if (len >= sizeof name || fread(name, 1, len, f) != len) return 0;
            for (i = 0; i < len; i++) {
                name[i] ^= key >> (8 * (i % 4));
                if (name[i] == '\\') name[i] = '/';
            }
            name[len] = 0;
            next = ftello(f);
            ok &= write_entry(f, off, size, out, name, 1, file_key);
            if (fseeko(f, next, SEEK_SET) != 0) return 0;
        }
        return ok;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL Java_cyou_joiplay_joiplay_utilities_FileUtils_extractRGSSA(
    JNIEnv *env, jobject self, jstring jarchive, jstring jout)
{
    const char *archive = (*env)->GetStringUTFChars(env, jarchive, NULL);
    const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
    FILE *f = fopen(archive, "rb");
    int ok = f && extract_rgssad(f, out);

    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, jarchive, archive);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* asar: a pickle (4-byte size 4, 4-byte header size) holding a pickle with a JSON string, then the
 * data; the JSON is {"files": {name: {"files": {...}} | {"offset": "n", "size": n, ...}}} */
struct asar {
    const char *p;  /* JSON read position */
    FILE *f;
    const char *archive, *out;
    off_t base;     /* start of the data */
    int ok;
};

static void ws(struct asar *s)
{
    while (*s->p == ' ' || *s->p == '\t' || *s->p == '\r' || *s->p == '\n') s->p++;
}

/* reads a JSON string into buf (cut to cap bytes; buf may be NULL to skip it) */
static int json_string(struct asar *s, char *buf, size_t cap)
{
    char tmp[3];
    size_t n = 0, k, i;
    if (*s->p++ != '"') return 0;
    while (*s->p != '"') {
        unsigned c = (unsigned char)*s->p++;
        if (!c) return 0;
        k = 1;
        tmp[0] = c;
        if (c == '\\') {
            c = (unsigned char)*s->p++;
            if (!c) return 0;
            tmp[0] = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
            if (c == 'u') {
                for (i = 0; i < 4; i++)
                    if (!isxdigit((unsigned char)s->p[i])) return 0;
                sscanf(s->p, "%4x", &c);
                s->p += 4;
                if (c < 0x80) tmp[0] = c;
                else if (c < 0x800) { tmp[0] = 0xC0 | c >> 6; tmp[1] = 0x80 | (c & 0x3F); k = 2; }
                else { tmp[0] = 0xE0 | c >> 12; tmp[1] = 0x80 | (c >> 6 & 0x3F); tmp[2] = 0x80 | (c & 0x3F); k = 3; }
            }
        }
        for (i = 0; buf && i < k && n + 1 < cap; i++) buf[n++] = tmp[i];
    }
    s->p++;
    if (buf) buf[n] = 0;
    return 1;
}

/* skips any JSON value */
static int json_skip(struct asar *s)
{
    int depth = 0;
    ws(s);
    if (*s->p == '"') return json_string(s, NULL, 0);
    if (*s->p != '{' && *s->p != '[') {
        /* number, true, false, null */
        while (*s->p && !strchr(",}] \t\r\n", *s->p)) s->p++;
        return 1;
    }
    do {
        if (*s->p == '"') {
            if (!json_string(s, NULL, 0)) return 0;
            continue;
        }
        if (!*s->p) return 0;
        if (*s->p == '{' || *s->p == '[') depth++;
        if (*s->p == '}' || *s->p == ']') depth--;
        s->p++;
    } while (depth);
    return 1;
}

static int asar_node(struct asar *s, char *path, size_t len);

/* the "files" object of a folder: each member is a child node named by its key */
static int asar_files(struct asar *s, char *path, size_t len)
{
    char name[1024];
    ws(s);
    if (*s->p++ != '{') return 0;
    for (;;) {
        ws(s);
        if (*s->p == '}') return s->p++, 1;
        if (!json_string(s, name, sizeof name)) return 0;
        ws(s);
        if (*s->p++ != ':') return 0;
        if (!*name || strcmp(name, ".") == 0 || strcmp(name, "..") == 0 || strchr(name, '/')
            || len + strlen(name) + 2 > 4096) {
            s->ok = 0;
            if (!json_skip(s)) return 0;
        } else {
            snprintf(path + len, 4096 - len, "%s%s", len ? "/" : "", name);
            if (!asar_node(s, path, strlen(path))) return 0;
            path[len] = 0;
        }
        ws(s);
        if (*s->p == ',') s->p++;
    }
}

/* one node: a folder ("files") or a file ("offset", "size", maybe "unpacked"); links are skipped */
static int asar_node(struct asar *s, char *path, size_t len)
{
    char key[32], value[32], full[8192];
    uint64_t offset = 0, size = 0;
    int folder = 0, unpacked = 0, link = 0;

    ws(s);
    if (*s->p++ != '{') return 0;
    for (;;) {
        ws(s);
        if (*s->p == '}') { s->p++; break; }
        if (!json_string(s, key, sizeof key)) return 0;
        ws(s);
        if (*s->p++ != ':') return 0;
        ws(s);
        if (strcmp(key, "files") == 0) {
            folder = 1;
            snprintf(full, sizeof full, "%s/%s/", s->out, path);
            make_parents(full);
            if (!asar_files(s, path, len)) return 0;
        } else if (strcmp(key, "offset") == 0) {
            if (!json_string(s, value, sizeof value)) return 0;
            offset = strtoull(value, NULL, 10);
        } else if (strcmp(key, "size") == 0) {
            size = strtoull(s->p, (char **)&s->p, 10);
        } else {
            if (strcmp(key, "unpacked") == 0) unpacked = *s->p == 't';
            if (strcmp(key, "link") == 0) link = 1;
            if (!json_skip(s)) return 0;
        }
        ws(s);
        if (*s->p == ',') s->p++;
    }
    if (folder || link || !len) return 1;
    if (unpacked) {
        /* stored beside the archive, in <archive>.unpacked/ */
        FILE *f;
        snprintf(full, sizeof full, "%s.unpacked/%s", s->archive, path);
        if (!(f = fopen(full, "rb"))) return s->ok = 0, 1;
        s->ok &= write_entry(f, 0, size, s->out, path, 0, 0);
        fclose(f);
    } else {
        s->ok &= write_entry(s->f, s->base + (off_t)offset, size, s->out, path, 0, 0);
    }
    return 1;
}

JNIEXPORT jboolean JNICALL Java_cyou_joiplay_joiplay_utilities_FileUtils_extractAsar(
    JNIEnv *env, jobject self, jstring jarchive, jstring jout)
{
    struct asar s = { NULL, NULL, NULL, NULL, 0, 1 };
    unsigned char header[16];
    char path[4096] = "";
    char *json = NULL;
    uint32_t header_size, json_len;
    int ok = 0;

    s.archive = (*env)->GetStringUTFChars(env, jarchive, NULL);
    s.out = (*env)->GetStringUTFChars(env, jout, NULL);
    if ((s.f = fopen(s.archive, "rb")) && fread(header, 1, 16, s.f) == 16) {
        header_size = header[4] | header[5] << 8 | header[6] << 16 | (uint32_t)header[7] << 24;
        json_len = header[12] | header[13] << 8 | header[14] << 16 | (uint32_t)header[15] << 24;
        s.base = 8 + (off_t)header_size;
        if ((json = malloc((size_t)json_len + 1)) && fread(json, 1, json_len, s.f) == json_len) {
            json[json_len] = 0;
            s.p = json;
            ok = asar_node(&s, path, 0) && s.ok;
        }
    }
    free(json);
    if (s.f) fclose(s.f);
    (*env)->ReleaseStringUTFChars(env, jarchive, s.archive);
    (*env)->ReleaseStringUTFChars(env, jout, s.out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* zip or cab through libarchive; returns the codes of extract_all, -1 when it cannot be opened */
static int extract_libarchive(JNIEnv *env, jstring jarchive, jstring jout, int cab)
{
    const char *archive = (*env)->GetStringUTFChars(env, jarchive, NULL);
    const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
    struct archive *a = archive_read_new();
    int ret = -1;

    if (cab) archive_read_support_format_cab(a);
    else archive_read_support_format_zip(a);
    if (archive_read_open_filename(a, archive, 65536) == ARCHIVE_OK)
        ret = extract_all(a, out, "", NULL, NULL);
    archive_read_free(a);
    (*env)->ReleaseStringUTFChars(env, jarchive, archive);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    return ret;
}

JNIEXPORT jboolean JNICALL Java_cyou_joiplay_joiplay_utilities_FileUtils_extractZip(
    JNIEnv *env, jobject self, jstring jarchive, jstring jout)
{
    return extract_libarchive(env, jarchive, jout, 0) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_cyou_joiplay_joiplay_utilities_FileUtils_extractCAB(
    JNIEnv *env, jobject self, jstring jarchive, jstring jout)
{
    return extract_libarchive(env, jarchive, jout, 1);
}

/* PointerToRawData of the named section of a PE file, or -1 when there is none */
static jlong pe_section(FILE *f, const char *section)
{
    unsigned char b[40];
    uint32_t pe;
    unsigned count, optional, i;
    size_t len = strlen(section);

    if (len > 8 || fseek(f, 0x3C, SEEK_SET) != 0 || !read32(f, &pe) || fseek(f, pe, SEEK_SET) != 0
        || fread(b, 1, 24, f) != 24 || memcmp(b, "PE\0\0", 4) != 0)
        return -1;
    count = b[6] | b[7] << 8;
    optional = b[20] | b[21] << 8;
    if (fseek(f, optional, SEEK_CUR) != 0) return -1;
    for (i = 0; i < count && fread(b, 1, 40, f) == 40; i++)
        if (memcmp(b, section, len) == 0 && (len == 8 || b[len] == 0))
            return b[20] | b[21] << 8 | b[22] << 16 | (uint32_t)b[23] << 24;
    return -1;
}

JNIEXPORT jlong JNICALL Java_cyou_joiplay_joiplay_utilities_FileUtils_PEGetSectionAddress(
    JNIEnv *env, jobject self, jstring jpath, jstring jsection)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const char *section = (*env)->GetStringUTFChars(env, jsection, NULL);
    FILE *f = fopen(path, "rb");
    jlong address = f ? pe_section(f, section) : -1;

    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    (*env)->ReleaseStringUTFChars(env, jsection, section);
    return address;
}

/* EnigmaVB entry names: UTF-16LE bytes, up to a NUL character (a trailing odd byte is dropped),
 * as UTF-8 */
JNIEXPORT jbyteArray JNICALL Java_cyou_joiplay_joiplay_enigma_EnigmaVB_decodeUTF16LE(
    JNIEnv *env, jobject self, jbyteArray jbytes)
{
    jsize len = (*env)->GetArrayLength(env, jbytes), i, n = 0;
    jbyte *in = (*env)->GetByteArrayElements(env, jbytes, NULL);
    unsigned char *out = malloc((size_t)len * 2 + 4);
    jbyteArray result;

    for (i = 0; i + 1 < len; i += 2) {
        uint32_t c = (unsigned char)in[i] | (unsigned char)in[i + 1] << 8, lo;
        if (!c) break;
        if (c >= 0xD800 && c < 0xDC00 && i + 3 < len) {
            lo = (unsigned char)in[i + 2] | (unsigned char)in[i + 3] << 8;
            if (lo >= 0xDC00 && lo < 0xE000) { c = 0x10000 + ((c - 0xD800) << 10) + (lo - 0xDC00); i += 2; }
        }
        if (c < 0x80) out[n++] = c;
        else if (c < 0x800) { out[n++] = 0xC0 | c >> 6; out[n++] = 0x80 | (c & 0x3F); }
        else if (c < 0x10000) { out[n++] = 0xE0 | c >> 12; out[n++] = 0x80 | (c >> 6 & 0x3F); out[n++] = 0x80 | (c & 0x3F); }
        else { out[n++] = 0xF0 | c >> 18; out[n++] = 0x80 | (c >> 12 & 0x3F); out[n++] = 0x80 | (c >> 6 & 0x3F); out[n++] = 0x80 | (c & 0x3F); }
    }
    (*env)->ReleaseByteArrayElements(env, jbytes, in, JNI_ABORT);
    result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *)out);
    free(out);
    return result;
}
