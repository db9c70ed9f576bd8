/*
  Stand-in for the licensing engine's native client library (lmxjava).
  It holds no licence and reaches no server, so every licence check refuses.
  It does the real work where no licence is in question: sessions and their
  settings, host ids, the client store, feature checksums and error text.
*/
#include <jni.h>
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <linux/if_packet.h>
#include <net/if.h>
#include <pwd.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>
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

/* In the order of LmxData.LMX_HOSTID_TYPES. */
enum
{
  LMX_HOSTID_ETHERNET, LMX_HOSTID_DONGLE_HASPHL, LMX_HOSTID_CUSTOM,
  LMX_HOSTID_HOSTNAME, LMX_HOSTID_USERNAME, LMX_HOSTID_HARDDISK,
  LMX_HOSTID_IPADDRESS, LMX_HOSTID_LONG
};

typedef struct
{
  char *m_LicensePath, *m_LicServiceURL, *m_ProxyHostname, *m_ProxyUsername,
    *m_ProxyPassword;
  int m_ProxyPort, m_ServerDiscovery, m_HeartbeatAttempts, m_HeartbeatInterval,
    m_Borrow, m_Grace, m_TrialDays, m_HeartbeatStatus;
  char m_Error[512];   /* the error text of the session's last call */
} Session;

/* The session of a handle, or NULL for handle 0; starts a call on it. */
static Session *Use(jlong lmxHandle)
{
  Session *s = (Session *)(intptr_t)lmxHandle;
  if(s != NULL)
    s->m_Error[0] = 0;
  return s;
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

  s->m_HeartbeatStatus = LMX_SUCCESS;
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

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetLicServiceProxyHostname(
  JNIEnv *env, jobject obj, jlong lmxHandle, jstring strHostname)
{
  return SetText(env, lmxHandle, offsetof(Session, m_ProxyHostname),
    strHostname);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetLicServiceProxyUsername(
  JNIEnv *env, jobject obj, jlong lmxHandle, jstring strUsername)
{
  return SetText(env, lmxHandle, offsetof(Session, m_ProxyUsername),
    strUsername);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetLicServiceProxyPassword(
  JNIEnv *env, jobject obj, jlong lmxHandle, jstring strPassword)
{
  return SetText(env, lmxHandle, offsetof(Session, m_ProxyPassword),
    strPassword);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetLicServiceProxyPort(
  JNIEnv *env, jobject obj, jlong lmxHandle, jint nPort)
{
  return SetNumber(lmxHandle, offsetof(Session, m_ProxyPort), nPort, 1, 65535);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetAutomaticServerDiscovery(
  JNIEnv *env, jobject obj, jlong lmxHandle, jint nEnabled)
{
  return SetNumber(lmxHandle, offsetof(Session, m_ServerDiscovery), nEnabled,
    0, 1);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetAutomaticHeartbeatAttempts(
  JNIEnv *env, jobject obj, jlong lmxHandle, jint nAttempts)
{
  return SetNumber(lmxHandle, offsetof(Session, m_HeartbeatAttempts),
    nAttempts, 0, INT32_MAX);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CSetAutomaticHeartbeatInterval(
  JNIEnv *env, jobject obj, jlong lmxHandle, jint nSeconds)
{
  return SetNumber(lmxHandle, offsetof(Session, m_HeartbeatInterval), nSeconds,
    0, INT32_MAX);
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
  return SetNumber(lmxHandle, offsetof(Session, m_TrialDays), nDays, 0,
    INT32_MAX);
}

/* 64-bit FNV-1a. */
static jlong Checksum(const char *bytes, size_t length)
{
  uint64_t hash = 14695981039346656037ULL;
  for(size_t i = 0; i < length; i++)
    hash = (hash ^ (unsigned char)bytes[i]) * 1099511628211ULL;
  return (jlong)hash;
}

/* The first address of the family on an interface that is not loopback. */
static int Interface(int family, char *id, size_t size)
{
  struct ifaddrs *list, *a;
  int found = 0;

  if(getifaddrs(&list) != 0)
    return 0;
  for(a = list; a != NULL && !found; a = a->ifa_next)
  {
    if(a->ifa_addr == NULL || a->ifa_addr->sa_family != family ||
       (a->ifa_flags & IFF_LOOPBACK))
      continue;
    if(family == AF_INET)
      found = inet_ntop(AF_INET, &((struct sockaddr_in *)a->ifa_addr)->sin_addr,
        id, size) != NULL;
    else
    {
      struct sockaddr_ll *ll = (struct sockaddr_ll *)a->ifa_addr;
      static const unsigned char zero[6];
      if(ll->sll_halen == 6 && memcmp(ll->sll_addr, zero, 6) != 0)
      {
        unsigned char *m = ll->sll_addr;
        snprintf(id, size, "%02x%02x%02x%02x%02x%02x", m[0], m[1], m[2], m[3],
          m[4], m[5]);
        found = 1;
      }
    }
  }
  freeifaddrs(list);
  return found;
}

/* Writes this machine's id of the type into id. */
static int Hostid(int type, char *id, size_t size)
{
  static const int parts[] = { LMX_HOSTID_ETHERNET, LMX_HOSTID_HARDDISK,
    LMX_HOSTID_HOSTNAME };
  struct passwd *pw;
  struct statvfs fs;
  char joined[512];
  size_t n = 0;

  switch(type)
  {
  case LMX_HOSTID_ETHERNET:
    return Interface(AF_PACKET, id, size) ? LMX_SUCCESS : LMX_BAD_HOSTID;
  case LMX_HOSTID_DONGLE_HASPHL:
    return LMX_DONGLE_ERROR;
  case LMX_HOSTID_CUSTOM:
    return LMX_NOT_IMPLEMENTED;
  case LMX_HOSTID_HOSTNAME:
    return gethostname(id, size) == 0 ? LMX_SUCCESS : LMX_BAD_HOSTID;
  case LMX_HOSTID_USERNAME:
    if((pw = getpwuid(getuid())) == NULL)
      return LMX_BAD_HOSTID;
    snprintf(id, size, "%s", pw->pw_name);
    return LMX_SUCCESS;
  case LMX_HOSTID_HARDDISK:
    if(statvfs("/", &fs) != 0)
      return LMX_BAD_HOSTID;
    snprintf(id, size, "%lx", (unsigned long)fs.f_fsid);
    return LMX_SUCCESS;
  case LMX_HOSTID_IPADDRESS:
    return Interface(AF_INET, id, size) ? LMX_SUCCESS : LMX_BAD_HOSTID;
  case LMX_HOSTID_LONG:
    for(int part = 0; part < 3; part++)
    {
      if(Hostid(parts[part], joined + n, sizeof(joined) - n) != LMX_SUCCESS)
        return LMX_BAD_HOSTID;
      n += strlen(joined + n);
    }
    snprintf(id, size, "%016llx", (unsigned long long)Checksum(joined, n));
    return LMX_SUCCESS;
  }
  return LMX_INVALID_PARAMETER;
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CHostidSimple(JNIEnv *env,
  jobject obj, jlong lmxHandle, jint type, jobjectArray strHostid)
{
  char id[256];

  if(Use(lmxHandle) == NULL)
    return LMX_INVALID_PARAMETER;
  int status = Hostid(type, id, sizeof(id));
  if(status == LMX_SUCCESS)
    (*env)->SetObjectArrayElement(env, strHostid, 0,
      (*env)->NewStringUTF(env, id));
  return status;
}

/* The client store's file for a virtual file name, or NULL for a bad name. */
static char *StoreFile(JNIEnv *env, jstring strVirtualFilename)
{
  const char *home = getenv("HOME");
  char *path = NULL;

  if(IsEmpty(env, strVirtualFilename) || home == NULL)
    return NULL;
  const char *name = (*env)->GetStringUTFChars(env, strVirtualFilename, NULL);
  if(strchr(name, '/') == NULL)
  {
    size_t size = strlen(home) + strlen(name) + 32;
    path = malloc(size);
    snprintf(path, size, "%s/.lmxjava-store", home);
    mkdir(path, 0700);
    strcat(strcat(path, "/"), name);
  }
  (*env)->ReleaseStringUTFChars(env, strVirtualFilename, name);
  return path;
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CClientStoreSave(JNIEnv *env,
  jobject obj, jlong lmxHandle, jstring strVirtualFilename, jstring strData)
{
  char *path;

  if(Use(lmxHandle) == NULL || strData == NULL ||
     (path = StoreFile(env, strVirtualFilename)) == NULL)
    return LMX_INVALID_PARAMETER;

  const char *text = (*env)->GetStringUTFChars(env, strData, NULL);
  FILE *file = fopen(path, "w");
  int saved = file != NULL && fputs(text, file) >= 0;
  if(file != NULL && fclose(file) != 0)
    saved = 0;
  (*env)->ReleaseStringUTFChars(env, strData, text);
  free(path);
  return saved ? LMX_SUCCESS : LMX_FILE_SAVE_ERROR;
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CClientStoreLoad(JNIEnv *env,
  jobject obj, jlong lmxHandle, jstring strVirtualFilename,
  jobjectArray strData)
{
  char *path;
  struct stat st;

  if(Use(lmxHandle) == NULL ||
     (path = StoreFile(env, strVirtualFilename)) == NULL)
    return LMX_INVALID_PARAMETER;

  FILE *file = fopen(path, "r");
  free(path);
  if(file == NULL)
    return LMX_FILE_READ_ERROR;
  char *text = fstat(fileno(file), &st) == 0 ? malloc(st.st_size + 1) : NULL;
  int loaded = text != NULL &&
    fread(text, 1, st.st_size, file) == (size_t)st.st_size;
  fclose(file);
  if(loaded)
  {
    text[st.st_size] = 0;
    (*env)->SetObjectArrayElement(env, strData, 0,
      (*env)->NewStringUTF(env, text));
  }
  free(text);
  return loaded ? LMX_SUCCESS : LMX_FILE_READ_ERROR;
}

JNIEXPORT jlong JNICALL Java_com_pelvavel_lmx_Lmx_CGetFeatureChecksum(
  JNIEnv *env, jobject obj, jstring strFeatureName)
{
  jclass string = (*env)->GetObjectClass(env, strFeatureName);
  jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes",
    "(Ljava/lang/String;)[B");
  jbyteArray utf8 = (*env)->CallObjectMethod(env, strFeatureName, getBytes,
    (*env)->NewStringUTF(env, "UTF-8"));
  jsize length = (*env)->GetArrayLength(env, utf8);
  jbyte *bytes = (*env)->GetByteArrayElements(env, utf8, NULL);
  jlong checksum = Checksum((const char *)bytes, length);
  (*env)->ReleaseByteArrayElements(env, utf8, bytes, JNI_ABORT);
  return checksum;
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CCheckout(JNIEnv *env,
  jobject obj, jlong lmxHandle, jlong chkSumFeature, jint verMajor,
  jint verMinor, jint count)
{
  Session *s = Use(lmxHandle);
  if(s == NULL || count < 1 || verMajor < 0 || verMinor < 0)
    return LMX_INVALID_PARAMETER;

  if(s->m_LicensePath != NULL)
    snprintf(s->m_Error, sizeof(s->m_Error),
      "Feature %lld version %d.%d: not found in license path %s",
      (long long)chkSumFeature, verMajor, verMinor, s->m_LicensePath);
  else
    snprintf(s->m_Error, sizeof(s->m_Error),
      "Feature %lld version %d.%d: not found, no license path is set",
      (long long)chkSumFeature, verMajor, verMinor);
  return LMX_FEATURE_NOT_FOUND;
}

/* Nothing is ever checked out. */
JNIEXPORT void JNICALL Java_com_pelvavel_lmx_Lmx_CCheckin(JNIEnv *env,
  jobject obj, jlong lmxHandle, jlong chkSumFeature, jint count)
{
}

JNIEXPORT jstring JNICALL Java_com_pelvavel_lmx_Lmx_CGetError(JNIEnv *env,
  jobject obj, jlong lmxHandle, jint lmxStat)
{
  Session *s = (Session *)(intptr_t)lmxHandle;
  return (*env)->NewStringUTF(env, s != NULL ? s->m_Error : "");
}

/* No licence server can be reached. */
JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CHeartbeat(JNIEnv *env,
  jobject obj, jlong lmxHandle)
{
  Session *s = Use(lmxHandle);
  if(s == NULL)
    return LMX_INVALID_PARAMETER;

  return s->m_HeartbeatStatus = LMX_NO_NETWORK_HOST;
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_GetHeartbeatStatus(
  JNIEnv *env, jobject obj)
{
  jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj),
    "m_LmxHandle", "[J");
  jlong lmxHandle;
  (*env)->GetLongArrayRegion(env, (*env)->GetObjectField(env, obj, field), 0, 1,
    &lmxHandle);
  Session *s = Use(lmxHandle);
  return s != NULL ? s->m_HeartbeatStatus : LMX_INVALID_PARAMETER;
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CBorrow(JNIEnv *env,
  jobject obj, jlong lmxHandle, jlong chkSumFeature, jint nBorrowHours)
{
  Session *s = Use(lmxHandle);
  if(s == NULL)
    return LMX_INVALID_PARAMETER;
  if(!s->m_Borrow)
    return LMX_BORROW_NOT_ENABLED;
  /* Nothing is checked out to borrow. */
  return nBorrowHours < 1 ? LMX_INVALID_PARAMETER : LMX_FEATURE_NOT_FOUND;
}

/* Nothing is borrowed. */
JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CBorrowEarlyReturn(JNIEnv *env,
  jobject obj, jlong lmxHandle, jlong chkSumFeature)
{
  return Use(lmxHandle) ? LMX_BORROW_RETURN_ERROR : LMX_INVALID_PARAMETER;
}

/* No licence holds the feature. */
JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CGetFeatureInfo(JNIEnv *env,
  jobject obj, jlong lmxHandle, jlong chkSumFeature, jobject fi)
{
  return Use(lmxHandle) ? LMX_FEATURE_NOT_FOUND : LMX_INVALID_PARAMETER;
}

/* No licence for the feature is checked out. */
JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CGetExpireTime(JNIEnv *env,
  jobject obj, jlong lmxHandle, jlong chkSumFeature)
{
  return -1;
}

/* The stand-in LicService refuses every order; nothing goes to the network. */
static int LicService(JNIEnv *env, jlong lmxHandle, jstring strOrderID)
{
  Session *s = Use(lmxHandle);
  if(s == NULL || IsEmpty(env, strOrderID))
    return LMX_INVALID_PARAMETER;
  return s->m_LicServiceURL == NULL ? LMX_NO_NETWORK_HOST : LMX_NETWORK_DENY;
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CLicServiceSetHostid(
  JNIEnv *env, jobject obj, jlong lmxHandle, jstring strOrderID, jint type,
  jstring strHostid)
{
  if(IsEmpty(env, strHostid))
    return LMX_INVALID_PARAMETER;
  return LicService(env, lmxHandle, strOrderID);
}

JNIEXPORT jint JNICALL Java_com_pelvavel_lmx_Lmx_CLicServiceGetLicense(
  JNIEnv *env, jobject obj, jlong lmxHandle, jstring strOrderID,
  jobjectArray strLicense)
{
  return LicService(env, lmxHandle, strOrderID);
}
