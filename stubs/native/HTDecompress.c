/* Stands in for the maker's decoder libHTDecompress.so (com.draririx.JPEG_jni): decodes a plain JFIF JPEG with
 * libjpeg into the 24-bit bottom-up BMP buffer given to JPEG_SET_BITMAP_POINTER, after its header (protocols.md 1.4.3).
 * JPEG_INIT(0, ..) opens a context and returns its id; JPEG_INIT(id, ..) keeps it. Returns: 0 image complete,
 * 2 ERR_JFIF (not a JPEG), < 0 error. */
#include <jni.h>
#include <stdio.h>
#include <setjmp.h>
#include <string.h>
#include <pthread.h>
#include <jpeglib.h>

#define ERR_JFIF 2
#define ERR_NOT_INITIALISED -1
#define ERR_NOT_ENOUGH_DATA -3
#define ERR_BAD_CONTENT -6
#define ERR_OUT_OF_CONTEXT -10
#define ERR_NO_MEMORY -11
#define MAX_CTX 64

typedef struct {
	int used;
	jbyteArray bitmap;
	int offset, width, height;
} Ctx;

static Ctx ctxs[MAX_CTX + 1];	/* ids 1..MAX_CTX */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Ctx *ctx(jint id) {
	return id > 0 && id <= MAX_CTX && ctxs[id].used ? &ctxs[id] : NULL;
}

JNIEXPORT jint JNICALL Java_com_draririx_JPEG_1jni_JPEG_1INIT(JNIEnv *env, jclass c, jint id, jbyte format, jbyte orientation) {
	if (id != 0)
		return ctx(id) ? id : ERR_OUT_OF_CONTEXT;
	pthread_mutex_lock(&lock);
	for (id = 1; id <= MAX_CTX && ctxs[id].used; id++)
		;
	if (id <= MAX_CTX)
		memset(&ctxs[id], 0, sizeof(Ctx)), ctxs[id].used = 1;
	pthread_mutex_unlock(&lock);
	return id <= MAX_CTX ? id : ERR_NO_MEMORY;
}

JNIEXPORT jint JNICALL Java_com_draririx_JPEG_1jni_JPEG_1SET_1BITMAP_1POINTER(JNIEnv *env, jclass c, jint id, jbyteArray buf,
		jint offset, jint width, jint height) {
	Ctx *x = ctx(id);
	if (!x)
		return ERR_NOT_INITIALISED;
	if (buf == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, buf) < offset + width * height * 3)
		return ERR_NO_MEMORY;
	if (x->bitmap)
		(*env)->DeleteGlobalRef(env, x->bitmap);
	x->bitmap = (*env)->NewGlobalRef(env, buf);
	x->offset = offset;
	x->width = width;
	x->height = height;
	return 0;
}

struct err {
	struct jpeg_error_mgr mgr;
	jmp_buf jump;
};

static void fail(j_common_ptr cinfo) {
	longjmp(((struct err *) cinfo->err)->jump, 1);
}

static void quiet(j_common_ptr cinfo) {
}

/* decodes into the bitmap's rows, bottom-up, BGR; parts outside width x height are cut off */
static int decode(Ctx *x, unsigned char *jpg, int size, unsigned char *bmp) {
	struct jpeg_decompress_struct cinfo;
	struct err e;
	int row = x->width * 3;
	cinfo.err = jpeg_std_error(&e.mgr);
	e.mgr.error_exit = fail;
	e.mgr.output_message = quiet;
	if (setjmp(e.jump)) {
		jpeg_destroy_decompress(&cinfo);
		return ERR_BAD_CONTENT;
	}
	jpeg_create_decompress(&cinfo);
	jpeg_mem_src(&cinfo, jpg, size);
	jpeg_read_header(&cinfo, TRUE);
	cinfo.out_color_space = JCS_EXT_BGR;
	jpeg_start_decompress(&cinfo);
	JSAMPARRAY line = (*cinfo.mem->alloc_sarray)((j_common_ptr) &cinfo, JPOOL_IMAGE, cinfo.output_width * 3, 1);
	int n = (int) cinfo.output_width < x->width ? (int) cinfo.output_width * 3 : row;
	while (cinfo.output_scanline < cinfo.output_height) {
		int y = cinfo.output_scanline;
		jpeg_read_scanlines(&cinfo, line, 1);
		if (y < x->height)
			memcpy(bmp + x->offset + (x->height - 1 - y) * row, line[0], n);
	}
	jpeg_finish_decompress(&cinfo);
	jpeg_destroy_decompress(&cinfo);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_draririx_JPEG_1jni_JPEG(JNIEnv *env, jclass c, jint id, jbyteArray frame, jint size) {
	Ctx *x = ctx(id);
	if (!x || !x->bitmap)
		return ERR_NOT_INITIALISED;
	if (frame == NULL || size < 4 || size > (*env)->GetArrayLength(env, frame))
		return ERR_NOT_ENOUGH_DATA;
	jbyte *jpg = (*env)->GetByteArrayElements(env, frame, NULL);
	int r = ERR_JFIF;
	if ((unsigned char) jpg[0] == 0xFF && (unsigned char) jpg[1] == 0xD8) {
		jbyte *bmp = (*env)->GetByteArrayElements(env, x->bitmap, NULL);
		r = decode(x, (unsigned char *) jpg, size, (unsigned char *) bmp);
		(*env)->ReleaseByteArrayElements(env, x->bitmap, bmp, 0);
	}
	(*env)->ReleaseByteArrayElements(env, frame, jpg, JNI_ABORT);
	return r;
}

JNIEXPORT jint JNICALL Java_com_draririx_JPEG_1jni_JPEG_1RELEASE_1BITMAP_1POINTER(JNIEnv *env, jclass c, jint id, jbyteArray buf) {
	Ctx *x = ctx(id);
	if (!x)
		return ERR_NOT_INITIALISED;
	if (x->bitmap)
		(*env)->DeleteGlobalRef(env, x->bitmap);
	x->bitmap = NULL;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_draririx_JPEG_1jni_JPEG_1RELEASE(JNIEnv *env, jclass c, jint id) {
	Ctx *x = ctx(id);
	if (!x)
		return ERR_NOT_INITIALISED;
	if (x->bitmap)
		(*env)->DeleteGlobalRef(env, x->bitmap);
	pthread_mutex_lock(&lock);
	x->bitmap = NULL;
	x->used = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}
