/*
  Stand-in for the licensing engine's native client library (lmxjava).
  It holds no licence and reaches no server, so every licence check refuses.
  It does the real work where no licence is in question: sessions and their
  settings, host ids, the client store, feature checksums and error text.
*/
#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "com_pelvavel_lmx_Lmx.h"

/* In the order of LmxData.LMX_STATUS: a status is its index there. */
enum
{
  LMX_BAD_KEY, LMX_TS_DENY, LMX_NETWORK_ERROR, LMX_SERVER_BORROW_ERROR,
  LMX_TOO_LATE_DATE, LMX_NETWORK_DENY, LMX_SOFTLIMIT, LMX_FILE_SAVE_ERROR,
  LMX_UNKNOWN_ERROR, LMX_NOT_IMPLEMENTED, LMX_NO_NETWORK, LMX_DONGLE_ERROR,
  LMX_TOKEN_LOOP, LMX_NO_MEMORY, LMX_NO_NETWORK_HOST, LMX_BORROW_NOT_ENABLED,
  LMX_FILE_READ_ERROR, LMX_VIRTUAL_DENY, LMX_NOT_ENOUGH_LICENSES, LMX_SUCCESS,
  LMX_INVALID_PARAMETER, LMX_BORROW_RETURN_ERROR, LMX_BAD_LICFILE,
  LMX_FEATURE_NOT_FOUND, LMX_TOO_EARLY_DATE, LMX_BAD_DATE, LMX_BAD_VERSION,
  LMX_BAD_HOSTID, LMX_BAD_PLATFORM, LMX_BORROW_TOO_LONG, LMX_ALREADY_BORROWED,
  LMX_RESET_SYSTEMCLOCK_EXCEEDED, LMX_BAD_SYSTEMCLOCK
};

typedef struct
{
  char *m_LicensePath, *m_LicServiceURL, *m_ProxyHostname, *m_ProxyUsername,
    *m_ProxyPassword;
  int m_ProxyPort, m_ServerDiscovery, m_HeartbeatAttempts, m_HeartbeatInterval,
    m_Borrow, m_Grace, m_TrialDays;
} Session;

/* The session of a handle, or NULL for handle 0. */
static Session *Use(jlong lmxHandle)
{
  return (Session *)(intptr_t)lmxHandle;
}

static int IsEmpty(JNIEnv *env, jstring str)
{
  return str == NULL || (*env)->GetStringLength(env, str) == 0;
}

/* Keeps a copy of a non-empty string in the session's field at offset. */
static int SetText(JNIEnv *env, jlong lmxHandle, size_t offset, jstring str)
{
  Session *s = Use(lmxHandle);
  if(s == NULL || IsEmpty(env, str))
    return LMX_INVALID_PARAMETER;

  char **field = (char **)((char *)s + offset);
  const char *text = (*env)->GetStringUTFChars(env, str, NULL);
  free(*field);
  *field = strdup(text);
  (*env)->ReleaseStringUTFChars(env, str, text);
  return LMX_SUCCESS;
}

/* Keeps a number from low to high in the session's field at offset. */
static int SetNumber(jlong lmxHandle, size_t offset, jint value, jint low,
  jint high)
{
  Session *s = Use(lmxHandle);
  if(s == NULL || value < low || value > high)
    return LMX_INVALID_PARAMETER;

  *(int *)((char *)s + offset) = value;
  return LMX_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CInit(JNIEnv *env, jobject obj,
  jlongArray lmxHandle)
{
  Session *s = calloc(1, sizeof(Session));
  if(s == NULL)
    return LMX_NO_MEMORY;

  jlong handle = (jlong)(intptr_t)s;
  (*env)->SetLongArrayRegion(env, lmxHandle, 0, 1, &handle);
  return LMX_SUCCESS;
}

JNIEXPORT void JNICALL Java_com_pelvavel_lmx_Lmx_CFree(JNIEnv *env, jobject obj,
  jlong lmxHandle)
{
  Session *s = Use(lmxHandle);
  if(s == NULL)
    return;

  free(s->m_LicensePath);
  free(s->m_LicServiceURL);
  free(s->m_ProxyHostname);
  free(s->m_ProxyUsername);
  free(s->m_ProxyPassword);
  free(s);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetLicensePath(JNIEnv *env,
  jobject obj, jlong lmxHandle, jstring strPath)
{
  return SetText(env, lmxHandle, offsetof(Session, m_LicensePath), strPath);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetLicServiceURL(JNIEnv *env,
  jobject obj, jlong lmxHandle, jstring strURL)
{
  return SetText(env, lmxHandle, offsetof(Session, m_LicServiceURL), strURL);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetLicServiceProxyHostname(JNIEnv *env,
  jobject obj, jlong lmxHandle, jstring strHostname)
{
  return SetText(env, lmxHandle, offsetof(Session, m_ProxyHostname), strHostname);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetLicServiceProxyUsername(JNIEnv *env,
  jobject obj, jlong lmxHandle, jstring strUsername)
{
  return SetText(env, lmxHandle, offsetof(Session, m_ProxyUsername), strUsername);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetLicServiceProxyPassword(JNIEnv *env,
  jobject obj, jlong lmxHandle, jstring strPassword)
{
  return SetText(env, lmxHandle, offsetof(Session, m_ProxyPassword), strPassword);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetLicServiceProxyPort(JNIEnv *env,
  jobject obj, jlong lmxHandle, jint nPort)
{
  return SetNumber(lmxHandle, offsetof(Session, m_ProxyPort), nPort, 1, 65535);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetAutomaticServerDiscovery(JNIEnv *env,
  jobject obj, jlong lmxHandle, jint nEnabled)
{
  return SetNumber(lmxHandle, offsetof(Session, m_ServerDiscovery), nEnabled, 0, 1);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetAutomaticHeartbeatAttempts(JNIEnv *env,
  jobject obj, jlong lmxHandle, jint nAttempts)
{
  return SetNumber(lmxHandle, offsetof(Session, m_HeartbeatAttempts), nAttempts, 0, INT32_MAX);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetAutomaticHeartbeatInterval(JNIEnv *env,
  jobject obj, jlong lmxHandle, jint nSeconds)
{
  return SetNumber(lmxHandle, offsetof(Session, m_HeartbeatInterval), nSeconds, 0, INT32_MAX);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetBorrow(JNIEnv *env,
  jobject obj, jlong lmxHandle, jint nEnabled)
{
  return SetNumber(lmxHandle, offsetof(Session, m_Borrow), nEnabled, 0, 1);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetGrace(JNIEnv *env,
  jobject obj, jlong lmxHandle, jint nEnabled)
{
  return SetNumber(lmxHandle, offsetof(Session, m_Grace), nEnabled, 0, 1);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetTrialDays(JNIEnv *env,
  jobject obj, jlong lmxHandle, jint nDays)
{
  return SetNumber(lmxHandle, offsetof(Session, m_TrialDays), nDays, 0, INT32_MAX);
}
