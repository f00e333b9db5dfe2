/*
 * post-proc-lib: the app's image post-processing behind backend/SPPNativeInterface and
 * scancore/PostProcInterface. Decodes a JPEG (libjpeg), cuts out the page quadrilateral with
 * perspective correction (homography, bilinear sampling), turns it by quarter turns clockwise,
 * optionally to grayscale, and writes <name>_full.jpeg and <name>_thumb.jpeg (longer side =
 * thumbnail size). Corners: 8 normalised values, image y down, in the order bottom-left,
 * bottom-right, top-right, top-left (as cropper/CropOverlayView reads them), in the frame the crop
 * screen shows: the stored original turned a quarter clockwise (ImageManager, FileType.ORIGINAL).
 * A corner (qx, qy) there is the original's point (qy * W, (1 - qx) * H); the full frame gives
 * the original turned a quarter clockwise.
 */
#include <jni.h>
#include <math.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <jpeglib.h>

typedef struct { int w, h; unsigned char *px; } image; /* RGB, 3 bytes a pixel */

static __thread char error_text[512];
static __thread char *resources[3]; /* _orig, _full, _thumb of nativeSetupPostProc */

static int fail(const char *what, const char *detail) {
    snprintf(error_text, sizeof error_text, "%s%s%s", what, detail ? ": " : "", detail ? detail : "");
    return 0;
}

struct jpeg_error { struct jpeg_error_mgr mgr; jmp_buf jump; };

static void on_jpeg_error(j_common_ptr cinfo) {
    char text[JMSG_LENGTH_MAX];
    (*cinfo->err->format_message)(cinfo, text);
    fail("libjpeg", text);
    longjmp(((struct jpeg_error *) cinfo->err)->jump, 1);
}

/* corrupt data (libjpeg would fill it in gray and only warn) fails too */
static void on_jpeg_message(j_common_ptr cinfo, int level) {
    if (level < 0) on_jpeg_error(cinfo);
}

static int decode(const unsigned char *data, unsigned long size, image *out) {
    struct jpeg_decompress_struct cinfo;
    struct jpeg_error err;
    out->px = NULL;
    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = on_jpeg_error;
    err.mgr.emit_message = on_jpeg_message;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(out->px);
        out->px = NULL;
        return 0;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, data, size);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_RGB;
    jpeg_start_decompress(&cinfo);
    out->w = cinfo.output_width;
    out->h = cinfo.output_height;
    out->px = malloc((size_t) out->w * out->h * 3);
    if (!out->px) {
        jpeg_destroy_decompress(&cinfo);
        return fail("out of memory", NULL);
    }
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = out->px + (size_t) cinfo.output_scanline * out->w * 3;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    return 1;
}

static int decode_file(const char *path, image *out) {
    FILE *f = fopen(path, "rb");
    if (!f) return fail("cannot open", path);
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *data = malloc(size > 0 ? size : 1);
    int ok = data && fread(data, 1, size, f) == (size_t) size;
    fclose(f);
    ok = ok ? decode(data, size, out) : fail("cannot read", path);
    free(data);
    return ok;
}

/* fopen for writing, creating missing folders first (the caller makes the folder in parallel) */
static FILE *create(const char *path) {
    char *dir = strdup(path);
    for (char *slash = dir ? strchr(dir + 1, '/') : NULL; slash; slash = strchr(slash + 1, '/')) {
        *slash = 0;
        mkdir(dir, 0777);
        *slash = '/';
    }
    free(dir);
    return fopen(path, "wb");
}

static int encode(const char *path, const image *im, int gray) {
    struct jpeg_compress_struct cinfo;
    struct jpeg_error err;
    unsigned char *row = malloc((size_t) im->w * 3);
    if (!row) return fail("out of memory", NULL);
    FILE *f = create(path);
    if (!f) {
        free(row);
        return fail("cannot write", path);
    }
    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = on_jpeg_error;
    if (setjmp(err.jump)) {
        jpeg_destroy_compress(&cinfo);
        fclose(f);
        free(row);
        return 0;
    }
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, f);
    cinfo.image_width = im->w;
    cinfo.image_height = im->h;
    cinfo.input_components = gray ? 1 : 3;
    cinfo.in_color_space = gray ? JCS_GRAYSCALE : JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, 90, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        const unsigned char *src = im->px + (size_t) cinfo.next_scanline * im->w * 3;
        if (gray) {
            for (int x = 0; x < im->w; x++) row[x] = src[3 * x];
        } else {
            memcpy(row, src, (size_t) im->w * 3);
        }
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    free(row);
    return fclose(f) == 0 ? 1 : fail("cannot write", path);
}

static double dist(double ax, double ay, double bx, double by) {
    return hypot(ax - bx, ay - by);
}

/* Cuts the quadrilateral out of src: the output's unit square maps onto it by a homography. */
static int warp(const image *src, const float *q, image *out) {
    double x0 = q[7] * src->w, y0 = (1 - q[6]) * src->h; /* top-left */
    double x1 = q[5] * src->w, y1 = (1 - q[4]) * src->h; /* top-right */
    double x2 = q[3] * src->w, y2 = (1 - q[2]) * src->h; /* bottom-right */
    double x3 = q[1] * src->w, y3 = (1 - q[0]) * src->h; /* bottom-left */
    double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
    double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
    double den = dx1 * dy2 - dx2 * dy1;
    if (fabs(den) < 1e-9) return fail("degenerate corners", NULL);
    double g = (sx * dy2 - dx2 * sy) / den, h = (dx1 * sy - sx * dy1) / den;
    double a = x1 - x0 + g * x1, b = x3 - x0 + h * x3, d = y1 - y0 + g * y1, e = y3 - y0 + h * y3;
    out->w = (int) lround(fmax(dist(x0, y0, x1, y1), dist(x3, y3, x2, y2)));
    out->h = (int) lround(fmax(dist(x0, y0, x3, y3), dist(x1, y1, x2, y2)));
    if (out->w < 1 || out->h < 1) return fail("degenerate corners", NULL);
    out->px = malloc((size_t) out->w * out->h * 3);
    if (!out->px) return fail("out of memory", NULL);
    for (int j = 0; j < out->h; j++) {
        double v = (j + 0.5) / out->h;
        for (int i = 0; i < out->w; i++) {
            double u = (i + 0.5) / out->w, w = g * u + h * v + 1;
            double x = (a * u + b * v + x0) / w - 0.5, y = (d * u + e * v + y0) / w - 0.5;
            x = fmin(fmax(x, 0), src->w - 1);
            y = fmin(fmax(y, 0), src->h - 1);
            int ix = (int) x, iy = (int) y;
            int nx = ix + 1 < src->w ? ix + 1 : ix, ny = iy + 1 < src->h ? iy + 1 : iy;
            double fx = x - ix, fy = y - iy;
            const unsigned char *p00 = src->px + ((size_t) iy * src->w + ix) * 3;
            const unsigned char *p10 = src->px + ((size_t) iy * src->w + nx) * 3;
            const unsigned char *p01 = src->px + ((size_t) ny * src->w + ix) * 3;
            const unsigned char *p11 = src->px + ((size_t) ny * src->w + nx) * 3;
            unsigned char *o = out->px + ((size_t) j * out->w + i) * 3;
            for (int c = 0; c < 3; c++) {
                double top = p00[c] + (p10[c] - p00[c]) * fx, bottom = p01[c] + (p11[c] - p01[c]) * fx;
                o[c] = (unsigned char) lround(top + (bottom - top) * fy);
            }
        }
    }
    return 1;
}

/* Quarter turns clockwise. */
static int rotate(image *im, int degrees) {
    int turns = ((degrees % 360) + 360) % 360;
    if (turns % 90) return fail("rotation is no multiple of 90 degrees", NULL);
    for (turns /= 90; turns > 0; turns--) {
        unsigned char *px = malloc((size_t) im->w * im->h * 3);
        if (!px) return fail("out of memory", NULL);
        for (int y = 0; y < im->h; y++)
            for (int x = 0; x < im->w; x++)
                memcpy(px + ((size_t) x * im->h + (im->h - 1 - y)) * 3, im->px + ((size_t) y * im->w + x) * 3, 3);
        free(im->px);
        im->px = px;
        int w = im->w;
        im->w = im->h;
        im->h = w;
    }
    return 1;
}

static void grayscale(image *im) {
    for (size_t i = 0; i < (size_t) im->w * im->h * 3; i += 3) {
        unsigned char *p = im->px + i;
        p[0] = p[1] = p[2] = (unsigned char) ((299 * p[0] + 587 * p[1] + 114 * p[2] + 500) / 1000);
    }
}

/* Box-filter scaling so that the longer side is size. */
static int thumbnail(const image *src, int size, image *out) {
    if (size < 1) return fail("invalid thumbnail size", NULL);
    double scale = (double) size / (src->w > src->h ? src->w : src->h);
    out->w = (int) fmax(1, lround(src->w * scale));
    out->h = (int) fmax(1, lround(src->h * scale));
    out->px = malloc((size_t) out->w * out->h * 3);
    if (!out->px) return fail("out of memory", NULL);
    for (int j = 0; j < out->h; j++) {
        int ya = j * src->h / out->h, yb = (j + 1) * src->h / out->h;
        if (yb <= ya) yb = ya + 1;
        for (int i = 0; i < out->w; i++) {
            int xa = i * src->w / out->w, xb = (i + 1) * src->w / out->w;
            if (xb <= xa) xb = xa + 1;
            unsigned long sum[3] = {0, 0, 0};
            for (int y = ya; y < yb; y++)
                for (int x = xa; x < xb; x++)
                    for (int c = 0; c < 3; c++) sum[c] += src->px[((size_t) y * src->w + x) * 3 + c];
            unsigned long n = (unsigned long) (yb - ya) * (xb - xa);
            for (int c = 0; c < 3; c++) out->px[((size_t) j * out->w + i) * 3 + c] = (unsigned char) ((sum[c] + n / 2) / n);
        }
    }
    return 1;
}

/* From the decoded original: cut out, turn, gray, then write the full image and its thumbnail. */
static int process(image *orig, const float *corners, int thumbSize, int degrees, int gray,
                   const char *full, const char *thumb) {
    image cut = {0, 0, NULL}, small = {0, 0, NULL};
    int ok = warp(orig, corners, &cut) && rotate(&cut, degrees);
    if (ok && gray) grayscale(&cut);
    ok = ok && encode(full, &cut, gray) && thumbnail(&cut, thumbSize, &small) && encode(thumb, &small, gray);
    free(cut.px);
    free(small.px);
    return ok;
}

static int get_corners(JNIEnv *env, jfloatArray array, float *corners) {
    if (!array || (*env)->GetArrayLength(env, array) != 8) return fail("8 corner coordinates expected", NULL);
    (*env)->GetFloatArrayRegion(env, array, 0, 8, corners);
    return 1;
}

/* files[i] as a malloc'd string, or NULL */
static char *get_file(JNIEnv *env, jobjectArray files, int i) {
    if (!files || (*env)->GetArrayLength(env, files) <= i) return NULL;
    jstring s = (jstring) (*env)->GetObjectArrayElement(env, files, i);
    if (!s) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    (*env)->DeleteLocalRef(env, s);
    return copy;
}

/* SPPNativeInterface.nativeExecute(jpeg bytes, {orig, full, thumb}, assets, corners, thumbnail size, grayscale) */
JNIEXPORT jboolean JNICALL
Java_com_welnoren_android_paperscan_backend_SPPNativeInterface_nativeExecute(
        JNIEnv *env, jclass cls, jbyteArray jpeg, jobjectArray files, jobject assets,
        jfloatArray coordinates, jint thumbSize, jboolean gray) {
    float corners[8];
    char *name[3] = {get_file(env, files, 0), get_file(env, files, 1), get_file(env, files, 2)};
    image orig = {0, 0, NULL};
    int ok = 0;
    error_text[0] = 0;
    if (!jpeg || !name[0] || !name[1] || !name[2]) {
        fail("image data and three file names expected", NULL);
    } else if (get_corners(env, coordinates, corners)) {
        jsize size = (*env)->GetArrayLength(env, jpeg);
        jbyte *data = (*env)->GetByteArrayElements(env, jpeg, NULL);
        FILE *f = create(name[0]);
        ok = f && fwrite(data, 1, size, f) == (size_t) size;
        ok = (f && fclose(f) == 0 && ok) || fail("cannot write", name[0]);
        ok = ok && decode((const unsigned char *) data, size, &orig);
        (*env)->ReleaseByteArrayElements(env, jpeg, data, JNI_ABORT);
        ok = ok && process(&orig, corners, thumbSize, 0, gray, name[1], name[2]);
    }
    free(orig.px);
    for (int i = 0; i < 3; i++) free(name[i]);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_welnoren_android_paperscan_backend_SPPNativeInterface_nativeGetPostProcError(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, error_text);
}

/* PostProcInterface.nativeSetupPostProc({orig, full, thumb}, assets) */
JNIEXPORT void JNICALL
Java_com_welnoren_android_paperscan_scancore_PostProcInterface_nativeSetupPostProc(
        JNIEnv *env, jclass cls, jobjectArray files, jobject assets) {
    for (int i = 0; i < 3; i++) {
        free(resources[i]);
        resources[i] = get_file(env, files, i);
    }
}

/* operation 0 crop/scan, 1 rotate, 2 colour: each redoes _full and _thumb from _orig */
JNIEXPORT jboolean JNICALL
Java_com_welnoren_android_paperscan_scancore_PostProcInterface_nativeExecutePostProc(
        JNIEnv *env, jclass cls, jfloatArray coordinates, jint thumbSize, jint degrees,
        jboolean gray, jint operation) {
    float corners[8];
    image orig = {0, 0, NULL};
    error_text[0] = 0;
    if (!resources[0] || !resources[1] || !resources[2]) return fail("post-processing not set up", NULL);
    if (operation < 0 || operation > 2) return fail("unknown operation", NULL);
    int ok = get_corners(env, coordinates, corners) && decode_file(resources[0], &orig)
             && process(&orig, corners, thumbSize, degrees, gray, resources[1], resources[2]);
    free(orig.px);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_welnoren_android_paperscan_scancore_PostProcInterface_nativeGetPostProcError(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, error_text);
}

JNIEXPORT jboolean JNICALL
Java_com_welnoren_android_paperscan_scancore_PostProcInterface_nativeVulkanPresent(JNIEnv *env, jclass cls) {
    fail("no Vulkan: post-processing runs on the CPU", NULL);
    return JNI_FALSE;
}
