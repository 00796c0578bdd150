/*
 * Stand-in for the native SIP stack libfenvovanUA that SipService loads and drives through
 * com.fenvovan.stack.fenvovanUAJNI. It speaks no SIP and carries no media: each request goes to
 * the operator's servers (the stand-in in stubs/server) as one line of UDP text, tab-separated,
 * and each answer is reported back through the SwigDirector_* methods as the real stack's
 * callbacks are. It implements every native that fenvovanUAJNI declares.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <pthread.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

#define ANSWER_TIMEOUT_SECONDS 3
#define STATE_CALLING 1
#define STATE_EARLY 3
#define STATE_CONFIRMED 5
#define STATE_DISCONNECTED 6

typedef struct {
    jobject self; /* the Java StackAppCallback, a weak global reference */
} Director;

static JavaVM *jvm;
static jclass jni_class;
static jmethodID on_started, on_stopped, on_reg, on_call, on_fetch;
static Director *callback;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int started, muted, call_active, stack_ptime, stack_mode, stack_echo;
static char stack_agent[128];
static char registrar[256], user[128], password[128], opcode[64];
static char call_host[256], call_number[128];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_swig_1module_1init(JNIEnv *env, jclass cls) {
    jni_class = (*env)->NewGlobalRef(env, cls);
    const char *cb = "Lcom/fenvovan/stack/StackAppCallback;";
    char sig[256];
    snprintf(sig, sizeof sig, "(%sLjava/lang/String;)V", cb);
    on_started = (*env)->GetStaticMethodID(env, cls, "SwigDirector_StackAppCallback_onStarted", sig);
    snprintf(sig, sizeof sig, "(%sI)V", cb);
    on_stopped = (*env)->GetStaticMethodID(env, cls, "SwigDirector_StackAppCallback_onStopped", sig);
    snprintf(sig, sizeof sig, "(%sIILjava/lang/String;)V", cb);
    on_reg = (*env)->GetStaticMethodID(env, cls, "SwigDirector_StackAppCallback_onRegCallback", sig);
    on_call = (*env)->GetStaticMethodID(env, cls, "SwigDirector_StackAppCallback_onCallCallback", sig);
    snprintf(sig, sizeof sig, "(%sI%s)V", cb,
             "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
             "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;");
    on_fetch = (*env)->GetStaticMethodID(env, cls, "SwigDirector_StackAppCallback_onFetchCallback", sig);
}

/* ---- director objects ---- */

JNIEXPORT jlong JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_new_1StackAppCallback(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, sizeof(Director));
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_delete_1StackAppCallback(JNIEnv *env, jclass cls, jlong ptr) {
    Director *d = (Director *)(intptr_t)ptr;
    if (!d) return;
    pthread_mutex_lock(&lock);
    if (callback == d) callback = NULL;
    pthread_mutex_unlock(&lock);
    if (d->self) (*env)->DeleteWeakGlobalRef(env, d->self);
    free(d);
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_StackAppCallback_1director_1connect(
        JNIEnv *env, jclass cls, jobject obj, jlong ptr, jboolean mem_own, jboolean weak_global) {
    Director *d = (Director *)(intptr_t)ptr;
    if (d) d->self = (*env)->NewWeakGlobalRef(env, obj);
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_StackAppCallback_1change_1ownership(
        JNIEnv *env, jclass cls, jobject obj, jlong ptr, jboolean take) {
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_setCallbackObject(JNIEnv *env, jclass cls, jlong ptr, jobject obj) {
    pthread_mutex_lock(&lock);
    callback = (Director *)(intptr_t)ptr;
    pthread_mutex_unlock(&lock);
}

/* The base class's callbacks do nothing: the application's overrides are the ones that act. */
#define BASE(name, ...) \
    JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_StackAppCallback_1##name( \
        JNIEnv *env, jclass cls, jlong ptr, jobject self, __VA_ARGS__) {}
BASE(stackLogging, jint level, jstring data)
BASE(stackLoggingSwigExplicitStackAppCallback, jint level, jstring data)
BASE(onCallCallback, jint a, jint b, jstring c)
BASE(onCallCallbackSwigExplicitStackAppCallback, jint a, jint b, jstring c)
BASE(onRegCallback, jint a, jint b, jstring c)
BASE(onRegCallbackSwigExplicitStackAppCallback, jint a, jint b, jstring c)
BASE(onStarted, jstring a)
BASE(onStartedSwigExplicitStackAppCallback, jstring a)
BASE(onStopped, jint a)
BASE(onStoppedSwigExplicitStackAppCallback, jint a)
BASE(onFetchCallback, jint s, jstring a, jstring b, jstring c, jstring d, jstring e, jstring f, jstring g)
BASE(onFetchCallbackSwigExplicitStackAppCallback, jint s, jstring a, jstring b, jstring c, jstring d, jstring e, jstring f, jstring g)

/* ---- reporting through the director ---- */

static jobject director(JNIEnv *env) {
    jobject self = NULL;
    pthread_mutex_lock(&lock);
    if (callback && callback->self) self = (*env)->NewLocalRef(env, callback->self);
    pthread_mutex_unlock(&lock);
    return self;
}

static void report_started(JNIEnv *env, const char *agent) {
    jobject self = director(env);
    if (!self) return;
    (*env)->CallStaticVoidMethod(env, jni_class, on_started, self, (*env)->NewStringUTF(env, agent));
}

static void report_stopped(JNIEnv *env, int status) {
    jobject self = director(env);
    if (!self) return;
    (*env)->CallStaticVoidMethod(env, jni_class, on_stopped, self, status);
}

static void report_codes(JNIEnv *env, jmethodID method, int a, int b, const char *text) {
    jobject self = director(env);
    if (!self) return;
    (*env)->CallStaticVoidMethod(env, jni_class, method, self, a, b, (*env)->NewStringUTF(env, text));
}

/* ---- one line of UDP text to a server, and its answers ---- */

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* "host[:port]" to an address; the port is default_port when absent. */
static int resolve(const char *hostport, int default_port, struct sockaddr_in *addr) {
    char host[256];
    int port = default_port;
    snprintf(host, sizeof host, "%s", hostport);
    char *colon = strchr(host, ':');
    if (colon) {
        *colon = 0;
        port = atoi(colon + 1);
    }
    struct addrinfo hints = {0}, *res;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (host[0] == 0 || getaddrinfo(host, NULL, &hints, &res) != 0) return -1;
    *addr = *(struct sockaddr_in *)res->ai_addr;
    addr->sin_port = htons((unsigned short)port);
    freeaddrinfo(res);
    return 0;
}

/* Sends the line; returns the socket to read the answers from, or -1. */
static int send_line(const char *hostport, int default_port, const char *line) {
    struct sockaddr_in addr;
    if (resolve(hostport, default_port, &addr) != 0) return -1;
    int sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0) return -1;
    struct timeval tv = {ANSWER_TIMEOUT_SECONDS, 0};
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (sendto(sock, line, strlen(line), 0, (struct sockaddr *)&addr, sizeof addr) < 0) {
        close(sock);
        return -1;
    }
    return sock;
}

/* The next answer line, or -1 when none came in time. */
static int read_answer(int sock, char *buf, size_t size) {
    if (sock < 0) return -1;
    ssize_t n = recvfrom(sock, buf, size - 1, 0, NULL, NULL);
    if (n < 0) return -1;
    buf[n] = 0;
    return (int)n;
}

/* "CODE text" to CODE, with text pointing after it */
static int answer_code(const char *answer, const char **text) {
    int code = atoi(answer);
    const char *space = strchr(answer, ' ');
    *text = space ? space + 1 : "";
    return code;
}

/* ---- the stack ---- */

static int start(JNIEnv *env, jstring agent, int ptime, int mode, int echo) {
    copy_jstring(env, agent, stack_agent, sizeof stack_agent);
    stack_ptime = ptime;
    stack_mode = mode;
    stack_echo = echo;
    started = 1;
    report_started(env, stack_agent);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_stackStart(JNIEnv *env, jclass cls, jstring agent, jint ptime, jint mode, jint echo) {
    return start(env, agent, ptime, mode, echo);
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_stackRestart(JNIEnv *env, jclass cls, jstring agent, jint ptime, jint mode, jint echo) {
    return start(env, agent, ptime, mode, echo);
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_stackDestroy(JNIEnv *env, jclass cls) {
    started = 0;
    call_active = 0;
    report_stopped(env, 0);
}

/* fetchOpcode(server host:port, opcode): the provisioning answer, tab-separated:
 * status, outbound, sip host[:port], balance URL, header, footer, dp, ptime. */
JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_fetchOpcode(JNIEnv *env, jclass cls, jstring server, jstring code) {
    char where[256], op[64], line[128], answer[2048];
    copy_jstring(env, server, where, sizeof where);
    copy_jstring(env, code, op, sizeof op);
    snprintf(line, sizeof line, "FETCH\t%s", op);
    int sock = send_line(where, 5060, line);
    char *fields[8] = {"", "", "", "", "", "", "", ""};
    int status = 408;
    if (read_answer(sock, answer, sizeof answer) > 0) {
        char *rest = answer, *field;
        answer[strcspn(answer, "\n")] = 0;
        for (int i = 0; i < 8 && (field = strsep(&rest, "\t")) != NULL; i++) fields[i] = field;
        status = atoi(fields[0]);
    }
    if (sock >= 0) close(sock);
    jobject self = director(env);
    if (self) {
        jstring s[7];
        for (int i = 0; i < 7; i++) s[i] = (*env)->NewStringUTF(env, fields[i + 1]);
        (*env)->CallStaticVoidMethod(env, jni_class, on_fetch, self, status, s[0], s[1], s[2], s[3], s[4], s[5], s[6]);
    }
    return status == 200 ? 0 : -1;
}

/* registerAccount(display name, user, password, registrar host[:port], outbound, opcode, mode) */
JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_registerAccount(JNIEnv *env, jclass cls,
        jstring display, jstring name, jstring secret, jstring server, jstring outbound, jstring op, jint mode) {
    char line[768], answer[256];
    copy_jstring(env, name, user, sizeof user);
    copy_jstring(env, secret, password, sizeof password);
    copy_jstring(env, server, registrar, sizeof registrar);
    copy_jstring(env, op, opcode, sizeof opcode);
    /* the stack's settings travel as its user agent line */
    snprintf(line, sizeof line, "REGISTER\t%s\t%s\t%s\t%s ptime=%d rtp=%d echo=%d", user, password, opcode,
             stack_agent, stack_ptime, stack_mode, stack_echo);
    int sock = send_line(registrar, 5060, line);
    const char *text = "Request Timeout";
    int code = 408;
    if (read_answer(sock, answer, sizeof answer) > 0) code = answer_code(answer, &text);
    if (sock >= 0) close(sock);
    report_codes(env, on_reg, code, code == 200 ? 1 : 0, text);
    return code == 200 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_unRegisterAccount(JNIEnv *env, jclass cls) {
    char line[256], answer[256];
    snprintf(line, sizeof line, "UNREGISTER\t%s", user);
    int sock = send_line(registrar, 5060, line);
    const char *text = "Request Timeout";
    int code = 408;
    if (read_answer(sock, answer, sizeof answer) > 0) code = answer_code(answer, &text);
    if (sock >= 0) close(sock);
    report_codes(env, on_reg, code, 0, text);
    return code == 200 ? 0 : -1;
}

/* makeCall("sip:number@host[:port]", opcode, codecs): each answer of the callee side is reported
 * as (call state, SIP code, text) until a final one. */
JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_makeCall(JNIEnv *env, jclass cls, jstring target, jstring op, jstring codecs) {
    char uri[512], line[512], answer[256];
    copy_jstring(env, target, uri, sizeof uri);
    char *number = strncmp(uri, "sip:", 4) == 0 ? uri + 4 : uri;
    char *at = strchr(number, '@');
    if (!at) {
        report_codes(env, on_call, STATE_DISCONNECTED, 400, "Bad Request");
        return -1;
    }
    *at = 0;
    snprintf(call_number, sizeof call_number, "%s", number);
    snprintf(call_host, sizeof call_host, "%s", at + 1);
    snprintf(line, sizeof line, "INVITE\t%s\t%s\t%s\t%s", call_number, user, password, opcode);
    int sock = send_line(call_host, 5060, line);
    report_codes(env, on_call, STATE_CALLING, 0, "Trying");
    for (;;) {
        const char *text;
        if (read_answer(sock, answer, sizeof answer) <= 0) {
            report_codes(env, on_call, STATE_DISCONNECTED, 408, "Request Timeout");
            break;
        }
        int code = answer_code(answer, &text);
        if (code < 200) {
            report_codes(env, on_call, STATE_EARLY, code, text);
        } else if (code == 200) {
            call_active = 1;
            report_codes(env, on_call, STATE_CONFIRMED, code, text);
            break;
        } else {
            report_codes(env, on_call, STATE_DISCONNECTED, code, text);
            break;
        }
    }
    if (sock >= 0) close(sock);
    return call_active ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_hangupCall(JNIEnv *env, jclass cls) {
    char line[256], answer[256];
    if (!call_active) return -1;
    call_active = 0;
    snprintf(line, sizeof line, "BYE\t%s\t%s", call_number, user);
    int sock = send_line(call_host, 5060, line);
    const char *text = "Request Timeout";
    int code = 408;
    if (read_answer(sock, answer, sizeof answer) > 0) code = answer_code(answer, &text);
    if (sock >= 0) close(sock);
    report_codes(env, on_call, STATE_DISCONNECTED, code, code == 200 ? "Normal call clearing" : text);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_is_1active_1call(JNIEnv *env, jclass cls) {
    return call_active;
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_mute(JNIEnv *env, jclass cls, jboolean on) {
    muted = on;
}

/* Digits are taken only during a call and go to the callee side. */
JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_sendDTMFDigits(JNIEnv *env, jclass cls, jstring digits) {
    char d[64], line[256];
    if (!call_active) return -1;
    copy_jstring(env, digits, d, sizeof d);
    snprintf(line, sizeof line, "DTMF\t%s\t%s", call_number, d);
    int sock = send_line(call_host, 5060, line);
    if (sock < 0) return -1;
    close(sock);
    return 0;
}
