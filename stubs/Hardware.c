/*
 * Stand-in for the Hardware JNI library, which read the display devices from the I/O Registry
 * of Mac OS X. The installed video cards are read from the text file that the environment
 * variable GRAPHICCELERATOR_CARDS names, one card a line, its fields parted by tabs:
 * vendor id (0x210 ATI, 0xde10 NVIDIA), name, model, core clock, memory clock, each clock as
 * the card reports it or "none". Lines starting with # are comments.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>

#define PREFIX(name) Java_name_zaltanor_thomas_Graphiccelerator_Hardware_##name
#define MAX_CARDS 16

static struct card {
	int vendor;
	char name[128], model[128], core[32], mem[32];
} cards[MAX_CARDS];
static int cardsNumber, current;

static struct card *currentCard(void)
{
	return current >= 0 && current < cardsNumber ? &cards[current] : NULL;
}

JNIEXPORT jboolean JNICALL PREFIX(findDev)(JNIEnv *env, jobject this)
{
	const char *path = getenv("GRAPHICCELERATOR_CARDS");
	FILE *file = path ? fopen(path, "r") : NULL;
	char line[512];
	cardsNumber = 0;
	current = -1;
	while (file != NULL && cardsNumber < MAX_CARDS && fgets(line, sizeof line, file) != NULL) {
		struct card *card = &cards[cardsNumber];
		if (line[0] != '#' && sscanf(line, "%x\t%127[^\t]\t%127[^\t]\t%31s\t%31s", &card->vendor, card->name,
			card->model, card->core, card->mem) == 5) cardsNumber++;
	}
	if (file != NULL) fclose(file);
	return cardsNumber > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL PREFIX(getNextVendor)(JNIEnv *env, jobject this)
{
	if (current < cardsNumber) current++;
	return currentCard() ? currentCard()->vendor : 0;
}

JNIEXPORT jstring JNICALL PREFIX(getNextName)(JNIEnv *env, jobject this)
{
	return currentCard() ? (*env)->NewStringUTF(env, currentCard()->name) : NULL;
}

JNIEXPORT jbyteArray JNICALL PREFIX(getModel)(JNIEnv *env, jobject this)
{
	if (!currentCard()) return NULL;
	jsize length = strlen(currentCard()->model);
	jbyteArray model = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, model, 0, length, (jbyte *) currentCard()->model);
	return model;
}

/* The clock as 4 big-endian bytes, or null when the card doesn't give it */
static jbyteArray freqBytes(JNIEnv *env, const char *text)
{
	if (text == NULL || strcmp(text, "none") == 0) return NULL;
	unsigned long value = strtoul(text, NULL, 10);
	jbyte bytes[4] = { value >> 24, value >> 16, value >> 8, value };
	jbyteArray array = (*env)->NewByteArray(env, 4);
	(*env)->SetByteArrayRegion(env, array, 0, 4, bytes);
	return array;
}

JNIEXPORT jbyteArray JNICALL PREFIX(getCoreFreq)(JNIEnv *env, jobject this)
{
	return freqBytes(env, currentCard() ? currentCard()->core : NULL);
}

JNIEXPORT jbyteArray JNICALL PREFIX(getMemFreq)(JNIEnv *env, jobject this)
{
	return freqBytes(env, currentCard() ? currentCard()->mem : NULL);
}
