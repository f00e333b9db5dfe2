/*
 * Stand-in for the app's native library "EncryptorPassword" (AccountDataEncryptor.whisper()).
 * The real library hands out a key password the app keeps secret; this one holds no such value:
 * it makes a random password once per process (from /dev/urandom), so that passwords encrypted
 * and decrypted within one run meet, and nothing encrypted outlives the process.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

static char password[65];
static pthread_once_t once = PTHREAD_ONCE_INIT;

static void make_password(void) {
    unsigned char bytes[32];
    FILE *f = fopen("/dev/urandom", "rb");
    size_t n = f ? fread(bytes, 1, sizeof bytes, f) : 0;
    if (f) fclose(f);
    if (n != sizeof bytes) abort();
    for (size_t i = 0; i < sizeof bytes; i++)
        sprintf(password + 2 * i, "%02x", i < n ? bytes[i] : 0);
}

JNIEXPORT jstring JNICALL
Java_com_welnoren_android_paperscan_accounts_model_AccountDataEncryptor_whisper(JNIEnv *env, jobject self) {
    pthread_once(&once, make_password);
    return (*env)->NewStringUTF(env, password);
}
