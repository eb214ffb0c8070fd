/*
 * rslib: the native part of rs.lib. BitmapLoadTask.load decodes a PNG asset into the caller's
 * direct IntBuffer as R, G, B, A bytes with premultiplied alpha (what GL_RGBA textures take).
 * The asset is read through AssetManager.open on the Java side, so the same code serves any
 * AssetManager the JVM has.
 */
#include <jni.h>
#include <png.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void throwError(JNIEnv *env, const char *message, const char *path) {
	char text[512];
	snprintf(text, sizeof text, "%s, path=%s", message, path);
	jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
	if (cls != NULL) (*env)->ThrowNew(env, cls, text);
}

/* Returns the asset's bytes as a new Java byte[], or NULL with a Java exception pending. */
static jbyteArray readAsset(JNIEnv *env, jobject assetManager, jstring path) {
	jclass amClass = (*env)->GetObjectClass(env, assetManager);
	jmethodID open = (*env)->GetMethodID(env, amClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
	if (open == NULL) return NULL;
	jobject stream = (*env)->CallObjectMethod(env, assetManager, open, path);
	if ((*env)->ExceptionCheck(env)) return NULL;
	jclass streamClass = (*env)->FindClass(env, "java/io/InputStream");
	jmethodID readAll = (*env)->GetMethodID(env, streamClass, "readAllBytes", "()[B");
	jmethodID close = (*env)->GetMethodID(env, streamClass, "close", "()V");
	jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, stream, readAll);
	jthrowable error = (*env)->ExceptionOccurred(env);
	if (error != NULL) (*env)->ExceptionClear(env);
	(*env)->CallVoidMethod(env, stream, close);
	if (error != NULL) {
		(*env)->ExceptionClear(env);
		(*env)->Throw(env, error);
		return NULL;
	}
	return (*env)->ExceptionCheck(env) ? NULL : bytes;
}

JNIEXPORT void JNICALL Java_rs_lib_bitmap_BitmapLoadTask_load(JNIEnv *env, jclass cls, jobject assetManager, jobject pixels, jstring jpath) {
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	jbyteArray bytes = readAsset(env, assetManager, jpath);
	if (bytes == NULL) {
		if (!(*env)->ExceptionCheck(env)) throwError(env, "asset not read", path);
		(*env)->ReleaseStringUTFChars(env, jpath, path);
		return;
	}
	jsize size = (*env)->GetArrayLength(env, bytes);
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);

	png_image image;
	memset(&image, 0, sizeof image);
	image.version = PNG_IMAGE_VERSION;
	uint8_t *out = (uint8_t *)(*env)->GetDirectBufferAddress(env, pixels);
	jlong capacity = (*env)->GetDirectBufferCapacity(env, pixels);
	if (out == NULL) {
		throwError(env, "pixels are not a direct buffer", path);
	}
	else if (!png_image_begin_read_from_memory(&image, data, (size_t)size)) {
		throwError(env, image.message, path);
	}
	else if ((jlong)image.width * image.height > capacity) {
		png_image_free(&image);
		throwError(env, "pixel buffer smaller than the image", path);
	}
	else {
		image.format = PNG_FORMAT_RGBA;
		if (!png_image_finish_read(&image, NULL, out, 0, NULL)) {
			throwError(env, image.message, path);
		}
		else {
			size_t n = (size_t)image.width * image.height;
			for (size_t i = 0; i < n; i++) {
				uint8_t *p = out + i * 4;
				unsigned a = p[3];
				if (a == 255) continue;
				p[0] = (uint8_t)((p[0] * a + 127) / 255);
				p[1] = (uint8_t)((p[1] * a + 127) / 255);
				p[2] = (uint8_t)((p[2] * a + 127) / 255);
			}
		}
	}
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
}
