/*
 * Stand-in for libiscp-android, the ISCP tunnel client (a native library of the product's maker
 * that can't be had). It gives ProxySocketImplFactory's natives a plain TCP client: it checks
 * that the CA file can be read, connects to the gateway, sends one line "<user> <appId> <info>",
 * then reads lines: "acl <addr1> <port1> <addr2> <port2>" goes to onAclItem, any other line to
 * onLog, and the end of the connection to onStop. No TLS, no tunnel, no forwarding listeners.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct {
    int fd;
    jobject self;
} IscpClient;

static JavaVM *jvm;
static jfieldID handleField, statusField;
static jint kNotConnected, kConnecting, kConnected;

static IscpClient *client(JNIEnv *env, jobject self) {
    return (IscpClient *) (intptr_t) (*env)->GetLongField(env, self, handleField);
}

static void call(JNIEnv *env, jobject self, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, sig);
    (*env)->CallVoidMethodV(env, self, id, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
}

static void line_received(JNIEnv *env, jobject self, char *line) {
    char addr1[64], addr2[64];
    int port1, port2;
    (*env)->PushLocalFrame(env, 8);
    if (sscanf(line, "acl %63s %d %63s %d", addr1, &port1, addr2, &port2) == 4) {
        call(env, self, "onAclItem", "(Ljava/lang/String;ILjava/lang/String;I)V",
             (*env)->NewStringUTF(env, addr1), port1, (*env)->NewStringUTF(env, addr2), port2);
    } else {
        call(env, self, "onLog", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, line));
    }
    (*env)->PopLocalFrame(env, NULL);
}

static void *reader(void *arg) {
    IscpClient *c = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    char buf[4096];
    size_t len = 0;
    ssize_t n;
    while ((n = recv(c->fd, buf + len, sizeof(buf) - 1 - len, 0)) > 0) {
        len += n;
        buf[len] = 0;
        char *start = buf, *end;
        while ((end = strchr(start, '\n')) != NULL) {
            *end = 0;
            if (end > start && end[-1] == '\r') end[-1] = 0;
            line_received(env, c->self, start);
            start = end + 1;
        }
        len -= start - buf;
        memmove(buf, start, len);
        if (len == sizeof(buf) - 1) len = 0;
    }
    int fd = c->fd;
    c->fd = -1;
    close(fd);
    jobject self = c->self;
    call(env, self, "onStop", "()V");
    (*env)->DeleteGlobalRef(env, self);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_evtevia_epri_iscp_ProxySocketImplFactory_libInit(JNIEnv *env, jclass cls) {
    (*env)->GetJavaVM(env, &jvm);
    handleField = (*env)->GetFieldID(env, cls, "nativeOjbHandle", "J");
    statusField = (*env)->GetFieldID(env, cls, "mStatus", "I");
    kNotConnected = (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "kNotConnected", "I"));
    kConnecting = (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "kConnecting", "I"));
    kConnected = (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "kConnected", "I"));
}

JNIEXPORT void JNICALL Java_com_evtevia_epri_iscp_ProxySocketImplFactory_newIscpClient(JNIEnv *env, jobject self) {
    IscpClient *c = calloc(1, sizeof(IscpClient));
    c->fd = -1;
    (*env)->SetLongField(env, self, handleField, (jlong) (intptr_t) c);
}

JNIEXPORT void JNICALL Java_com_evtevia_epri_iscp_ProxySocketImplFactory_freeIscpClient(JNIEnv *env, jobject self) {
    free(client(env, self));
    (*env)->SetLongField(env, self, handleField, 0);
}

static int tcp_connect(const char *target) {
    char host[256];
    const char *close_bracket = strrchr(target, ']');
    if (target[0] != '[' || close_bracket == NULL || close_bracket[1] != ':'
        || (size_t) (close_bracket - target) > sizeof(host)) {
        return -1;
    }
    snprintf(host, close_bracket - target, "%s", target + 1);
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, close_bracket + 2, &hints, &res) != 0) {
        return -1;
    }
    int fd = -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_evtevia_epri_iscp_ProxySocketImplFactory_connectIscpServer(
        JNIEnv *env, jobject self, jstring ca, jstring host, jstring user, jstring aId) {
    IscpClient *c = client(env, self);
    const char *caPath = (*env)->GetStringUTFChars(env, ca, NULL);
    FILE *caFile = fopen(caPath, "r");
    (*env)->ReleaseStringUTFChars(env, ca, caPath);
    if (caFile == NULL) {
        return -1;
    }
    fclose(caFile);

    (*env)->SetIntField(env, self, statusField, kConnecting);
    const char *target = (*env)->GetStringUTFChars(env, host, NULL);
    int fd = tcp_connect(target);
    (*env)->ReleaseStringUTFChars(env, host, target);
    if (fd < 0) {
        (*env)->SetIntField(env, self, statusField, kNotConnected);
        return -1;
    }

    jmethodID getInfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getInfo", "()Ljava/lang/String;");
    jstring info = (*env)->CallObjectMethod(env, self, getInfo);
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    const char *a = aId == NULL ? "" : (*env)->GetStringUTFChars(env, aId, NULL);
    const char *i = (*env)->GetStringUTFChars(env, info, NULL);
    size_t size = strlen(u) + strlen(a) + strlen(i) + 4;
    char *hello = malloc(size);
    snprintf(hello, size, "%s %s %s\n", u, a, i);
    send(fd, hello, strlen(hello), MSG_NOSIGNAL);
    free(hello);
    (*env)->ReleaseStringUTFChars(env, user, u);
    if (aId != NULL) (*env)->ReleaseStringUTFChars(env, aId, a);
    (*env)->ReleaseStringUTFChars(env, info, i);

    c->fd = fd;
    c->self = (*env)->NewGlobalRef(env, self);
    (*env)->SetIntField(env, self, statusField, kConnected);
    pthread_t thread;
    pthread_create(&thread, NULL, reader, c);
    pthread_detach(thread);
    return 0;
}

JNIEXPORT void JNICALL Java_com_evtevia_epri_iscp_ProxySocketImplFactory_disconnectISCPServer(JNIEnv *env, jobject self) {
    IscpClient *c = client(env, self);
    if (c != NULL && c->fd >= 0) {
        shutdown(c->fd, SHUT_RDWR);
    }
}
