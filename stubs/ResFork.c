/*
 * Stand-in for the ResFork JNI library, which kept the video card ROM as a resource in a
 * flasher application's resource fork through the Carbon Resource Manager of Mac OS X.
 * Linux has no resource forks: a file's fork is kept beside it as <path>.rsrc, holding the
 * ROM resource's name, a newline, then the ROM's bytes; an empty fork holds no ROM.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>

#define PREFIX(name) Java_name_zaltanor_thomas_Graphiccelerator_ResourceFork_##name

static char forkPath[4096];
static char resName[256];
static unsigned char *rom;
static long romLength;

static int writeFork(JNIEnv *env, jobject this, const unsigned char *bytes, long length)
{
	FILE *fork = fopen(forkPath, "wb");
	if (fork == NULL || fprintf(fork, "%s\n", resName) < 0 || fwrite(bytes, 1, length, fork) != (size_t) length
		|| fclose(fork) != 0) {
		int code = errno;
		(*env)->CallVoidMethod(env, this, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, this), "writeError", "(I)V"), code);
		return 0;
	}
	return 1;
}

static void release(void)
{
	free(rom);
	rom = NULL;
	romLength = 0;
}

JNIEXPORT jboolean JNICALL PREFIX(openResFork)(JNIEnv *env, jobject this, jstring path)
{
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(forkPath, sizeof forkPath, "%s.rsrc", file);
	(*env)->ReleaseStringUTFChars(env, path, file);
	FILE *fork = fopen(forkPath, "rb");
	if (fork == NULL) return JNI_FALSE;
	fclose(fork);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL PREFIX(closeResFork)(JNIEnv *env, jobject this)
{
	release();
	forkPath[0] = 0;
}

JNIEXPORT jobject JNICALL PREFIX(getRes)(JNIEnv *env, jobject this)
{
	FILE *fork = fopen(forkPath, "rb");
	if (fork == NULL) return NULL;
	release();
	if (fgets(resName, sizeof resName, fork) != NULL) {
		resName[strcspn(resName, "\n")] = 0;
		long start = ftell(fork);
		fseek(fork, 0, SEEK_END);
		romLength = ftell(fork) - start;
		fseek(fork, start, SEEK_SET);
		if (romLength > 0 && (rom = malloc(romLength)) != NULL && fread(rom, 1, romLength, fork) != (size_t) romLength) release();
	}
	fclose(fork);
	if (rom == NULL) return NULL;
	return (*env)->NewDirectByteBuffer(env, rom, romLength);
}

JNIEXPORT jboolean JNICALL PREFIX(addRes)(JNIEnv *env, jobject this, jbyteArray devROM, jint length, jstring what)
{
	jbyte *bytes = (*env)->GetByteArrayElements(env, devROM, NULL);
	int added = 0;
	if (length < 2 || (unsigned char) bytes[0] != 0x55 || (unsigned char) bytes[1] != 0xAA)
		(*env)->CallVoidMethod(env, this, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, this), "invalidROM", "()V"));
	else {
		const char *name = (*env)->GetStringUTFChars(env, what, NULL);
		snprintf(resName, sizeof resName, "%s", name);
		(*env)->ReleaseStringUTFChars(env, what, name);
		added = writeFork(env, this, (unsigned char *) bytes, length);
	}
	(*env)->ReleaseByteArrayElements(env, devROM, bytes, JNI_ABORT);
	return added ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PREFIX(writeRes)(JNIEnv *env, jobject this)
{
	return writeFork(env, this, rom, romLength) ? JNI_TRUE : JNI_FALSE;
}
