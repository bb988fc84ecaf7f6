/*
 * Stand-in for libProxyService, the local WebView HTTP proxy (a native library of the product's
 * maker that can't be had). It listens on 127.0.0.1:8123 and answers a GET of /polipo/config with
 * the rule list that WebViewProxyService last set; any other request gets 404. After
 * polipoproxyStop the next request is answered and the listener closes. It proxies no web traffic.
 */
#include <jni.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *acl;
static volatile int stopping;

static void *serve(void *arg) {
    int listener = (int) (intptr_t) arg;
    while (listener >= 0) {
        int conn = accept(listener, NULL, NULL);
        if (conn < 0) {
            continue;
        }
        char request[2048];
        ssize_t n = recv(conn, request, sizeof(request) - 1, 0);
        request[n > 0 ? n : 0] = 0;
        if (stopping) {
            close(listener);
            listener = -1;
        }
        pthread_mutex_lock(&lock);
        const char *body = acl == NULL ? "" : acl;
        int found = strncmp(request, "GET /polipo/config", 18) == 0;
        if (!found) body = "not found";
        size_t size = strlen(body) + 128;
        char *response = malloc(size);
        snprintf(response, size, "HTTP/1.0 %s\r\nContent-Type: text/plain\r\nContent-Length: %zu\r\n\r\n%s",
                 found ? "200 OK" : "404 Not Found", strlen(body), body);
        pthread_mutex_unlock(&lock);
        send(conn, response, strlen(response), MSG_NOSIGNAL);
        free(response);
        close(conn);
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_evtevia_epri_iscp_WebViewProxyService_polipoproxyStart(JNIEnv *env, jobject self) {
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    int on = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    struct sockaddr_in addr = {0};
    addr.sin_family = AF_INET;
    addr.sin_port = htons(8123);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0 || listen(fd, 16) != 0) {
        close(fd);
        return -1;
    }
    stopping = 0;
    pthread_t thread;
    pthread_create(&thread, NULL, serve, (void *) (intptr_t) fd);
    pthread_detach(thread);
    return 0;
}

JNIEXPORT void JNICALL Java_com_evtevia_epri_iscp_WebViewProxyService_polipoproxySetAcl(JNIEnv *env, jobject self, jstring list) {
    const char *chars = list == NULL ? "" : (*env)->GetStringUTFChars(env, list, NULL);
    pthread_mutex_lock(&lock);
    free(acl);
    acl = strdup(chars);
    pthread_mutex_unlock(&lock);
    if (list != NULL) (*env)->ReleaseStringUTFChars(env, list, chars);
}

JNIEXPORT void JNICALL Java_com_evtevia_epri_iscp_WebViewProxyService_polipoproxyStop(JNIEnv *env, jobject self) {
    stopping = 1;
}
