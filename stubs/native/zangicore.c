/*
 * Stand-in for libzangicore.so, the app's VoIP and messaging engine, which can't be had here: the
 * JNI natives of com.zalrebex.zangj.core.wrapper.ZangiWrapper, answering as the engine would
 * short of a network and of a peer.
 * - start, stop, reconnect and unRegister succeed; audio and video frames are taken.
 * - Chat packets are taken; for a sent message the server's acknowledgement
 *   (RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED, with the message's JSON) comes back through the
 *   MessageCallback.
 * - httpRequest posts the JSON body to the URL's path at the host:port that the Java system
 *   property zangi.engine.relay names (plain HTTP); the answer's body, or null when none came,
 *   goes back through the PairCallback under the request's key.
 * - A placed call reports INPROGRESS, RESULT_CALL and RINGING to AVSession.onCallEvent and, with
 *   no peer on this machine, ends as UNAVAILABLE after RING_MS (TERMINATED if hung up before).
 * - An incoming call (the peer's INCOMING is handed to AVSession.onCallEvent) reports CONNECTED
 *   when answered, and TERMINATED when hung up; a live call is held and resumed.
 * Every answer comes on a thread of its own, attached to the JVM, as the engine's do.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include "com_zalrebex_zangj_core_wrapper_ZangiWrapper.h"
#include "com_zalrebex_zangj_core_wrapper_ZangiWrapper_State.h"

#define RING_MS 3000
#define MAX_CALLS 8

static JavaVM *vm;
static jobject msgCallback, pairCallback;
static jclass messageEventClass, avSessionClass;
static int audioRate;

struct call {
    char id[64];
    jobject jid;
    int hungUp;
    int forgotten;
};
static struct call calls[MAX_CALLS];
static pthread_mutex_t callsLock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* Runs fn(env, arg) on a new thread attached to the JVM. */
struct job {
    void (*fn)(JNIEnv *, void *);
    void *arg;
};

static void *runJob(void *p) {
    struct job *job = p;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    job->fn(env, job->arg);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    (*vm)->DetachCurrentThread(vm);
    free(job);
    return NULL;
}

static void spawn(void (*fn)(JNIEnv *, void *), void *arg) {
    pthread_t thread;
    struct job *job = malloc(sizeof *job);
    job->fn = fn;
    job->arg = arg;
    pthread_create(&thread, NULL, runJob, job);
    pthread_detach(thread);
}

static void setGlobal(JNIEnv *env, jobject *ref, jobject value) {
    jobject old = *ref;
    *ref = value ? (*env)->NewGlobalRef(env, value) : NULL;
    if (old) {
        (*env)->DeleteGlobalRef(env, old);
    }
}

/* A Java string's UTF-8 bytes, NUL-terminated; *len gets their count. */
static char *utf8(JNIEnv *env, jstring s, size_t *len) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    size_t n = (*env)->GetArrayLength(env, bytes);
    char *text = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) text);
    text[n] = 0;
    if (len) {
        *len = n;
    }
    return text;
}

/* A Java string decoded from n bytes of UTF-8. */
static jstring javaString(JNIEnv *env, const char *text, size_t n) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) text);
    return (*env)->NewObject(env, stringClass, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* ---- the app's session with the engine ---- */

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_init(JNIEnv *env, jclass c, jstring filesDir, jstring logDir) {
}

JNIEXPORT jint JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_start(JNIEnv *env, jclass c, jstring host, jint port,
        jstring user, jstring password, jstring sipDomain, jstring displayName, jstring model, jstring appVersion,
        jstring modelSdk, jstring client, jstring protocol, jint serverType, jint flags, jobject settings,
        jint disablePN, jint needCDA, jint bkMode) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_reconnect(JNIEnv *env, jclass c, jint flag) {
    return 1;
}

JNIEXPORT jint JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_unRegister(JNIEnv *env, jclass c, jboolean disablePN) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_stop(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_onNetChange(JNIEnv *env, jclass c, jint state) {
}

/* ---- audio and video ---- */

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendAudio(JNIEnv *env, jclass c, jbyteArray data, jint timestamp) {
}

JNIEXPORT jint JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_getAudioRate(JNIEnv *env, jclass c) {
    return audioRate;
}

JNIEXPORT jint JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_initAudioProcess(JNIEnv *env, jclass c, jint flag, jint rate) {
    audioRate = rate;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_destroyAudioProcess(JNIEnv *env, jclass c) {
    audioRate = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendVideo(JNIEnv *env, jclass c, jbyteArray data,
        jint timestamp, jint width, jint height, jint coderType) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_setStatisticListener(JNIEnv *env, jclass c, jobject listener) {
}

/* ---- HTTP requests, relayed to the app server ---- */

struct request {
    jobject key;
    jobject callback;
    char *relay;
    char *url;
    char *body;
    size_t bodyLength;
};

static int sendAll(int fd, const char *data, size_t n) {
    while (n > 0) {
        ssize_t sent = send(fd, data, n, MSG_NOSIGNAL);
        if (sent <= 0) {
            return -1;
        }
        data += sent;
        n -= sent;
    }
    return 0;
}

/* POSTs body to http://relay/path of url; returns the body of a 2xx answer, or NULL. */
static char *post(const char *relay, const char *url, const char *body, size_t bodyLength, size_t *answerLength) {
    char host[256], head[1024];
    const char *colon = strrchr(relay, ':');
    const char *path = strstr(url, "://");
    struct addrinfo hints = {0}, *addresses, *a;
    int fd = -1;
    path = path ? strchr(path + 3, '/') : url;
    if (!colon || colon - relay >= (long) sizeof host || !path) {
        return NULL;
    }
    snprintf(host, sizeof host, "%.*s", (int) (colon - relay), relay);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, colon + 1, &hints, &addresses) != 0) {
        return NULL;
    }
    for (a = addresses; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(addresses);
    if (fd < 0) {
        return NULL;
    }
    struct timeval timeout = {20, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    snprintf(head, sizeof head, "POST %s HTTP/1.0\r\nHost: %s\r\nContent-Type: application/json; charset=utf-8\r\n"
             "Content-Length: %zu\r\n\r\n", path, relay, bodyLength);
    size_t size = 4096, n = 0;
    char *answer = malloc(size + 1);
    if (sendAll(fd, head, strlen(head)) == 0 && sendAll(fd, body, bodyLength) == 0) {
        ssize_t got;
        while ((got = recv(fd, answer + n, size - n, 0)) > 0) {
            n += got;
            if (n == size) {
                answer = realloc(answer, (size *= 2) + 1);
            }
        }
    }
    close(fd);
    answer[n] = 0;
    char *start = strstr(answer, "\r\n\r\n");
    int status = strncmp(answer, "HTTP/", 5) == 0 && strchr(answer, ' ') ? atoi(strchr(answer, ' ') + 1) : 0;
    if (!start || status < 200 || status > 299) {
        free(answer);
        return NULL;
    }
    *answerLength = n - (start + 4 - answer);
    memmove(answer, start + 4, *answerLength + 1);
    return answer;
}

static void relay(JNIEnv *env, void *arg) {
    struct request *r = arg;
    size_t n = 0;
    char *answer = r->relay ? post(r->relay, r->url, r->body, r->bodyLength, &n) : NULL;
    if (r->callback) {
        jclass callbackClass = (*env)->GetObjectClass(env, r->callback);
        jmethodID onPair = (*env)->GetMethodID(env, callbackClass, "onPair", "(Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, r->callback, onPair, r->key, answer ? javaString(env, answer, n) : NULL);
        (*env)->DeleteGlobalRef(env, r->callback);
    }
    (*env)->DeleteGlobalRef(env, r->key);
    free(answer);
    free(r->relay);
    free(r->url);
    free(r->body);
    free(r);
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_setRequestCallBack(JNIEnv *env, jclass c, jobject callback) {
    setGlobal(env, &pairCallback, callback);
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_httpRequest(JNIEnv *env, jclass c, jstring key, jstring url, jstring body) {
    struct request *r = calloc(1, sizeof *r);
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, systemClass, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring relayAddress = (*env)->CallStaticObjectMethod(env, systemClass, getProperty, (*env)->NewStringUTF(env, "zangi.engine.relay"));
    r->key = (*env)->NewGlobalRef(env, key);
    r->callback = pairCallback ? (*env)->NewGlobalRef(env, pairCallback) : NULL;
    r->relay = relayAddress ? utf8(env, relayAddress, NULL) : NULL;
    r->url = utf8(env, url, NULL);
    r->body = body ? utf8(env, body, &r->bodyLength) : calloc(1, 1);
    spawn(relay, r);
}

/* ---- chat ---- */

struct ack {
    jobject callback;
    char *json;
    size_t length;
};

static void acknowledge(JNIEnv *env, void *arg) {
    struct ack *a = arg;
    jmethodID init = (*env)->GetMethodID(env, messageEventClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;[B[B)V");
    jbyteArray json = (*env)->NewByteArray(env, a->length);
    (*env)->SetByteArrayRegion(env, json, 0, a->length, (const jbyte *) a->json);
    jobject event = (*env)->NewObject(env, messageEventClass, init,
            (*env)->NewStringUTF(env, "RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED"), NULL, json, NULL);
    jclass callbackClass = (*env)->GetObjectClass(env, a->callback);
    jmethodID onMessageEvent = (*env)->GetMethodID(env, callbackClass, "onMessageEvent", "(Lcom/zalrebex/zangj/core/MessageEvent;)V");
    (*env)->CallVoidMethod(env, a->callback, onMessageEvent, event);
    (*env)->DeleteGlobalRef(env, a->callback);
    free(a->json);
    free(a);
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_setMsgCallBack(JNIEnv *env, jclass c, jobject callback) {
    if (!messageEventClass) {
        messageEventClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/zalrebex/zangj/core/MessageEvent"));
    }
    setGlobal(env, &msgCallback, callback);
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendMessage(JNIEnv *env, jclass c, jbyteArray json, jbyteArray thumb) {
    if (!msgCallback || !json) {
        return;
    }
    struct ack *a = malloc(sizeof *a);
    a->length = (*env)->GetArrayLength(env, json);
    a->json = malloc(a->length);
    (*env)->GetByteArrayRegion(env, json, 0, a->length, (jbyte *) a->json);
    a->callback = (*env)->NewGlobalRef(env, msgCallback);
    spawn(acknowledge, a);
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendTyping(JNIEnv *env, jclass c, jstring json, jboolean typing) {
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_requestUserStatus(JNIEnv *env, jclass c, jstring json) {
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendUserStatus(JNIEnv *env, jclass c, jstring json) {
}

JNIEXPORT jint JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendMessageSeen(JNIEnv *env, jclass c, jstring json) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendDeliveryMessage(JNIEnv *env, jclass c, jstring json) {
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_messageProcessEnd(JNIEnv *env, jclass c, jstring msgId) {
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendChatGroupINFO(JNIEnv *env, jclass c, jstring json) {
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendCreateGroup(JNIEnv *env, jclass c, jstring json) {
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendLeaveFromGroup(JNIEnv *env, jclass c, jstring json) {
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendInviteMembersToJoinGroup(JNIEnv *env, jclass c, jstring json) {
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendChangeGroupName(JNIEnv *env, jclass c, jstring json) {
}

/* ---- calls ---- */

static void callEvent(JNIEnv *env, jobject id, const char *event) {
    jmethodID onCallEvent = (*env)->GetStaticMethodID(env, avSessionClass, "onCallEvent",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, avSessionClass, onCallEvent, id, (*env)->NewStringUTF(env, event), NULL);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
}

static struct call *findCall(const char *id) {
    for (int i = 0; i < MAX_CALLS; i++) {
        if (calls[i].jid && strcmp(calls[i].id, id) == 0) {
            return &calls[i];
        }
    }
    return NULL;
}

/* After waitMs, sends event (if any) unless the call was hung up or forgotten; returns 0 then. */
static int progress(JNIEnv *env, struct call *call, const char *event, int waitMs) {
    for (int waited = 0; waited < waitMs; waited += 100) {
        usleep(100 * 1000);
        pthread_mutex_lock(&callsLock);
        int over = call->hungUp || call->forgotten;
        pthread_mutex_unlock(&callsLock);
        if (over) {
            return 0;
        }
    }
    if (event) {
        callEvent(env, call->jid, event);
    }
    return 1;
}

/* The call's end: TERMINATED when it was hung up (not when the engine forgot it), and its slot freed. */
static void release(JNIEnv *env, struct call *call, int ended) {
    pthread_mutex_lock(&callsLock);
    int hungUp = ended && !call->forgotten;
    pthread_mutex_unlock(&callsLock);
    if (hungUp) {
        callEvent(env, call->jid, "TERMINATED");
    }
    pthread_mutex_lock(&callsLock);
    (*env)->DeleteGlobalRef(env, call->jid);
    call->jid = NULL;
    pthread_mutex_unlock(&callsLock);
}

static void ring(JNIEnv *env, void *arg) {
    struct call *call = arg;
    callEvent(env, call->jid, "INPROGRESS");
    int unreachable = progress(env, call, "RESULT_CALL", 100) && progress(env, call, "RINGING", 400)
            && progress(env, call, "UNAVAILABLE", RING_MS);
    release(env, call, !unreachable);
}

/* An answered call is connected until it is hung up. */
static void talk(JNIEnv *env, void *arg) {
    struct call *call = arg;
    callEvent(env, call->jid, "CONNECTED");
    while (progress(env, call, NULL, 100)) {
    }
    release(env, call, 1);
}

/* A free slot for the call, NULL when all are taken. */
static struct call *addCall(JNIEnv *env, jstring sessionId) {
    if (!avSessionClass) {
        avSessionClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/zalrebex/zangj/core/signal/AVSession"));
    }
    char *id = utf8(env, sessionId, NULL);
    struct call *call = NULL;
    pthread_mutex_lock(&callsLock);
    for (int i = 0; i < MAX_CALLS && !call; i++) {
        if (!calls[i].jid && strlen(id) < sizeof calls[i].id) {
            call = &calls[i];
            strcpy(call->id, id);
            call->jid = (*env)->NewGlobalRef(env, sessionId);
            call->hungUp = call->forgotten = 0;
        }
    }
    pthread_mutex_unlock(&callsLock);
    free(id);
    return call;
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_sendCall(JNIEnv *env, jclass c, jstring sessionId,
        jstring number, jint callType, jboolean callOut) {
    struct call *call = addCall(env, sessionId);
    if (call) {
        spawn(ring, call);
    } else {
        callEvent(env, sessionId, "FAILED");
    }
}

/* Marks the call hung up; its thread reports TERMINATED. */
static void end(JNIEnv *env, jstring sessionId) {
    char *id = utf8(env, sessionId, NULL);
    pthread_mutex_lock(&callsLock);
    struct call *call = findCall(id);
    if (call) {
        call->hungUp = 1;
    }
    pthread_mutex_unlock(&callsLock);
    free(id);
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_hangUp(JNIEnv *env, jclass c, jstring sessionId) {
    end(env, sessionId);
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_reject(JNIEnv *env, jclass c, jstring sessionId) {
    end(env, sessionId);
}

/* A call that came in (its INCOMING event is the peer's, handed to AVSession.onCallEvent) connects. */
JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_answer(JNIEnv *env, jclass c, jstring sessionId) {
    struct call *call = addCall(env, sessionId);
    if (call) {
        spawn(talk, call);
    }
}

static void holdOrResume(JNIEnv *env, jstring sessionId, const char *event) {
    char *id = utf8(env, sessionId, NULL);
    pthread_mutex_lock(&callsLock);
    int live = findCall(id) != NULL;
    pthread_mutex_unlock(&callsLock);
    free(id);
    if (live) {
        callEvent(env, sessionId, event);
    }
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_hold(JNIEnv *env, jclass c, jstring sessionId) {
    holdOrResume(env, sessionId, "LOCAL_HOLD_OK");
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_resume(JNIEnv *env, jclass c, jstring sessionId) {
    holdOrResume(env, sessionId, "LOCAL_RESUME_OK");
}

JNIEXPORT void JNICALL Java_com_zalrebex_zangj_core_wrapper_ZangiWrapper_00024State_reset(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&callsLock);
    for (int i = 0; i < MAX_CALLS; i++) {
        calls[i].forgotten = 1;
    }
    pthread_mutex_unlock(&callsLock);
}
