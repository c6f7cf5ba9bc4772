/* extract.h: libarchive extraction into a folder, shared by joidec.c and joiplay.c.
 * Returns the codes of JoiDec.Result: 0 success, -2 entry read error, -3 data copy error,
 * -4 write error, -5 some entries failed (e.g. refused for landing outside the folder). */
#include <stdio.h>
#include <string.h>
#include <archive.h>
#include <archive_entry.h>

/* progress is called after each entry; a nonzero answer stops the extraction */
static int extract_all(struct archive *a, const char *out, const char *prefix,
                       int (*progress)(void *, struct archive *), void *ctx)
{
    struct archive *w = archive_write_disk_new();
    struct archive_entry *e;
    size_t plen = strlen(prefix);
    char path[8192];
    int ret = 0, errors = 0, r;

    /* entries are written as out/<name>: ".." components and paths through symlinks are refused,
     * and an absolute name just lands under out */
    archive_write_disk_set_options(w, ARCHIVE_EXTRACT_TIME | ARCHIVE_EXTRACT_SECURE_SYMLINKS |
                                          ARCHIVE_EXTRACT_SECURE_NODOTDOT);
    while ((r = archive_read_next_header(a, &e)) != ARCHIVE_EOF) {
        const char *name, *link;
        if (r < ARCHIVE_WARN) { ret = -2; break; }
        name = archive_entry_pathname(e);
        if (!name) name = archive_entry_pathname_utf8(e);
        if (!name) { errors = 1; continue; }
        if (strncmp(name, prefix, plen) == 0) name += plen;
        if (!*name) continue;
        snprintf(path, sizeof path, "%s/%s", out, name);
        archive_entry_copy_pathname(e, path);
        if ((link = archive_entry_hardlink(e)) != NULL) {
            if (strncmp(link, prefix, plen) == 0) link += plen;
            snprintf(path, sizeof path, "%s/%s", out, link);
            archive_entry_copy_hardlink(e, path);
        }

        r = archive_write_header(w, e);
        if (r == ARCHIVE_FATAL) { ret = -4; break; }
        if (r < ARCHIVE_WARN) { errors = 1; continue; }
        for (;;) {
            const void *buf;
            size_t size;
            la_int64_t off;
            r = archive_read_data_block(a, &buf, &size, &off);
            if (r == ARCHIVE_EOF) break;
            if (r < ARCHIVE_WARN) { ret = -3; break; }
            if (archive_write_data_block(w, buf, size, off) < ARCHIVE_WARN) { ret = -4; break; }
        }
        if (ret) break;
        if (archive_write_finish_entry(w) < ARCHIVE_WARN) errors = 1;
        if (progress && progress(ctx, a)) break;
    }
    archive_write_free(w);
    return ret ? ret : errors ? -5 : 0;
}
