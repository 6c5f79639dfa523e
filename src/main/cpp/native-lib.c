/*
 * native-lib: the app's JNI library (System.loadLibrary("native-lib")).
 * It returns the keys, actions, codes and service names its Java callers need:
 * preference and JSON keys, intent actions and extras, request codes, the IMAP
 * folder and store protocol, SMTP settings per sender domain, the registration
 * mail text and the backend service addresses. Values are worked out from the
 * callers in src/main/java; the service host is a name a run can map to this
 * machine through a hosts file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SERVICES_BASE "http://services.siju.test/"

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

/* static native String name() */
#define S(sym, val) JNIEXPORT jstring JNICALL Java_com_elvotra_siju_##sym(JNIEnv *env, jclass c) { return str(env, val); }
/* instance native String name() */
#define O(sym, val) JNIEXPORT jstring JNICALL Java_com_elvotra_siju_##sym(JNIEnv *env, jobject o) { return str(env, val); }

/* MainActivity */
S(MainActivity_IB, "INBOX")
S(MainActivity_mpa5, "mpa5")
S(MainActivity_miu8, "miu8")
S(MainActivity_email_1cuenta, "siju.registro@nauta.cu")
S(MainActivity_nameKey, "nameKey")
S(MainActivity_emailKey, "emailKey")
S(MainActivity_actionFirstTime, "com.elvotra.siju.nauta.actions.first_time")
S(MainActivity_actionPCH, "com.elvotra.siju.nauta.actions.profile_change")
S(MainActivity_actionHelp, "com.elvotra.siju.nauta.actions.help")
S(MainActivity_actionDI, "com.elvotra.siju.nauta.actions.delete_inbox")
S(MainActivity_actionEdit, "com.elvotra.siju.nauta.actions.edit_account")
S(MainActivity_J_1token, "token")
S(MainActivity_aN, "SIJU")
S(MainActivity_aS, "siju")
S(MainActivity_S_1Method, "POST")
S(MainActivity_S_1RsMTC, "sendMessageToClientResult")
S(MainActivity_S_1RcSCBN, "searchContactsByNumbersResult")
S(MainActivity_S_1cHC, "checkHasContact")
S(MainActivity_S_1cSCBN, "searchContactsByNumbers")
S(MainActivity_S_1RcHC, "checkHasContactResult")
S(MainActivity_S_1sMTC, "sendMessageToClient")
S(MainActivity_J_1numbers, "numbers")
S(MainActivity_J_1username, "username")
S(MainActivity_S_1state, "state")
S(MainActivity_J_1value, "value")
S(MainActivity_J_1contentutf, "application/json; charset=utf-8")
S(MainActivity_E_1contentutf, "text/plain; charset=utf-8")
S(MainActivity_S_1contentType, "Content-Type")
S(MainActivity_J_1unique, "unique")
S(MainActivity_J_1usernameTo, "usernameTo")
S(MainActivity_J_1message, "message")

/* Delivered ("double check") state of Message2: 0 error, 1 sent, 2 pending, 3 incoming, 4 delivered, 5 seen */
JNIEXPORT jint JNICALL Java_com_elvotra_siju_MainActivity_ConstMessageStatusRECIBED(JNIEnv *env, jclass c) { return 4; }

/* Service URL: base address + service name */
static jstring url(JNIEnv *env, jstring method)
{
    const char *m = method ? (*env)->GetStringUTFChars(env, method, NULL) : NULL;
    size_t n = strlen(SERVICES_BASE) + (m ? strlen(m) : 0) + 1;
    char *buf = malloc(n);
    snprintf(buf, n, "%s%s", SERVICES_BASE, m ? m : "");
    if (m) (*env)->ReleaseStringUTFChars(env, method, m);
    jstring r = str(env, buf);
    free(buf);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_elvotra_siju_MainActivity_UrlServices(JNIEnv *env, jclass c, jstring m) { return url(env, m); }
JNIEXPORT jstring JNICALL Java_com_elvotra_siju_MessageService_UrlServices(JNIEnv *env, jclass c, jstring m) { return url(env, m); }
JNIEXPORT jstring JNICALL Java_com_elvotra_siju_ContactsFragment_UrlServices(JNIEnv *env, jclass c, jstring m) { return url(env, m); }

/* Registration mail body from (phone, name, versionCode, province) */
JNIEXPORT jstring JNICALL Java_com_elvotra_siju_MainActivity_ConstIntConstREGISTRATION_1MESSAGE(
        JNIEnv *env, jobject o, jstring pk, jstring num, jstring ver, jstring dev)
{
    static const char *label[4] = { "Phone: ", "Name: ", "Version: ", "Province: " };
    jstring arg[4] = { pk, num, ver, dev };
    const char *v[4];
    size_t n = 64;
    int i;
    for (i = 0; i < 4; i++) {
        v[i] = arg[i] ? (*env)->GetStringUTFChars(env, arg[i], NULL) : "";
        n += strlen(label[i]) + strlen(v[i]) + 1;
    }
    char *buf = malloc(n);
    strcpy(buf, "Registration\n");
    for (i = 0; i < 4; i++) {
        strcat(buf, label[i]);
        strcat(buf, v[i]);
        strcat(buf, "\n");
        if (arg[i]) (*env)->ReleaseStringUTFChars(env, arg[i], v[i]);
    }
    jstring r = str(env, buf);
    free(buf);
    return r;
}

/* SettingsActivity: preference keys and the IntroActivity extra */
S(SettingsActivity_getLanguageKey, "languageKey")
S(SettingsActivity_getKeyRec, "recoveryKey")
S(SettingsActivity_getDeleteMessageKey, "deleteMessagesKey")
S(SettingsActivity_getKeySonido, "sonidoKey")
S(SettingsActivity_getKeyVibracion, "vibracionKey")
S(SettingsActivity_getKeyStatus, "statusKey")
S(SettingsActivity_getKeyDom, "domainKey")
S(SettingsActivity_getKeyavatar, "avatarKey")
S(SettingsActivity_getKeyPho, "phoneKey")
S(SettingsActivity_getKeyMessageCodeProtect, "messageCodeProtectKey")
S(SettingsActivity_getKeyCloseSession, "closeSessionKey")
S(SettingsActivity_getKeyToken, "tokenKey")
S(SettingsActivity_getKeyPassword, "passwordKey")
S(SettingsActivity_isNauta, "ISNAUTA")

/* AppPreferences: SMTP {host, port} for the sender address, as UserSettings sets them */
JNIEXPORT jobjectArray JNICALL Java_com_elvotra_siju_AppPreferences_GetProperties(JNIEnv *env, jclass c, jstring host)
{
    const char *h = host ? (*env)->GetStringUTFChars(env, host, NULL) : NULL;
    int nauta = h && strstr(h, "@nauta.cu") != NULL;
    if (h) (*env)->ReleaseStringUTFChars(env, host, h);
    jobjectArray r = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, r, 0, str(env, nauta ? "smtp.nauta.cu" : "smtp.gmail.com"));
    (*env)->SetObjectArrayElement(env, r, 1, str(env, nauta ? "25" : "587"));
    return r;
}
S(AppPreferences_prt, "imap")

/* SijuApplication: SecurePreferences file name */
O(SijuApplication_xxx, "siju_secure_prefs")

/* ProfileActivity */
JNIEXPORT jint JNICALL Java_com_elvotra_siju_ProfileActivity_ConstPermissionCodeLOCATION_1MY(JNIEnv *env, jobject o) { return 4; }
JNIEXPORT jint JNICALL Java_com_elvotra_siju_ProfileActivity_ConstRequestCodePHOTO_1CHOOSE(JNIEnv *env, jobject o) { return 3; }
O(ProfileActivity_ConstExtrasUPLOAD_1MODEL, "UPLOAD_MODEL")
