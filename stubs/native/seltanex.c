/*
 * STAND-IN for the sign controller's native library (libseltanex.so), which on the sign
 * talks to the panel UARTs, the RTC, the network interfaces and the backlight.
 *
 * Here:
 *  - SerialLink: "serial port" N is a TCP connection to the LED panel stand-in on
 *    127.0.0.1:(SELTANEX_PANEL_PORT_BASE + N), default base 3300
 *    (stubs/java/com/seltanex/stubs/PanelStandIn.java).  Speed changes are accepted,
 *    reset and power switching are only recorded.
 *  - InformationDaemon: uptime from /proc/uptime, MAC and IPv4 address of the first
 *    non-loopback interface; setting the clock and the solar panel orientation are
 *    only recorded (the stand-in never changes the machine's clock).
 *  - FileUtils: fsync of a directory.
 *  - Backlight: level and on/off are only recorded.
 *
 * Build (see README):
 *   gcc -shared -fPIC -O2 -o stubs/native/libseltanex.so stubs/native/seltanex.c \
 *       -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux"
 * and start java with -Djava.library.path=stubs/native.
 * Set SELTANEX_NATIVE_DEBUG=1 to print what the natives are asked to do.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

static int debug_enabled(void)
{
    const char *d = getenv("SELTANEX_NATIVE_DEBUG");
    return d != NULL && *d != '\0' && strcmp(d, "0") != 0;
}

#define DEBUG(...) do { if (debug_enabled()) { fprintf(stderr, "libseltanex: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static int panel_port_base(void)
{
    const char *b = getenv("SELTANEX_PANEL_PORT_BASE");
    return b != NULL ? atoi(b) : 3300;
}

/* ------------------------------------------------------------------ SerialLink */

static int receive_debug = 0;

JNIEXPORT jint JNICALL Java_com_seltanex_display_SerialLink_initLink(JNIEnv *env, jobject obj, jint port)
{
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0)
        return -1;
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((unsigned short)(panel_port_base() + port));
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (connect(fd, (struct sockaddr *)&a, sizeof a) != 0) {
        DEBUG("initLink(%d): no panel on port %d: %s", port, panel_port_base() + port, strerror(errno));
        close(fd);
        return -1;
    }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    DEBUG("initLink(%d) = %d", port, fd);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_seltanex_display_SerialLink_setSpeed(JNIEnv *env, jobject obj, jint port, jint fd, jint speed)
{
    DEBUG("setSpeed(port %d, fd %d, %d)", port, fd, speed);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_seltanex_display_SerialLink_transmitData(JNIEnv *env, jobject obj, jint fd, jbyteArray data)
{
    if (fd < 0 || data == NULL)
        return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jsize done = 0;
    while (done < len) {
        ssize_t w = send(fd, bytes + done, (size_t)(len - done), MSG_NOSIGNAL);
        if (w < 0) {
            if (errno == EINTR)
                continue;
            break;
        }
        done += (jsize)w;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return done;
}

/* Reads what is available (up to the end of the buffer), waiting at most the timeout for the
 * first byte.  Returns the number of bytes read, 0 on timeout. */
JNIEXPORT jint JNICALL Java_com_seltanex_display_SerialLink_receiveData(JNIEnv *env, jobject obj, jint fd, jbyteArray buffer,
                                                                         jint offset, jint timeoutSeconds, jint timeoutMillis)
{
    if (buffer == NULL)
        return 0;
    jsize len = (*env)->GetArrayLength(env, buffer);
    if (offset < 0 || offset >= len)
        return 0;
    int timeout = timeoutSeconds * 1000 + timeoutMillis;
    if (fd < 0) {
        /* no panel: behave like a silent line */
        if (timeout > 0)
            usleep((useconds_t)timeout * 1000);
        return 0;
    }
    struct pollfd p = { fd, POLLIN, 0 };
    int r;
    do {
        r = poll(&p, 1, timeout);
    } while (r < 0 && errno == EINTR);
    if (r <= 0)
        return 0;
    jbyte tmp[4096];
    size_t want = (size_t)(len - offset);
    if (want > sizeof tmp)
        want = sizeof tmp;
    ssize_t n = recv(fd, tmp, want, 0);
    if (n <= 0)
        return 0;
    (*env)->SetByteArrayRegion(env, buffer, offset, (jsize)n, tmp);
    if (receive_debug)
        DEBUG("receiveData(fd %d) = %zd", fd, n);
    return (jint)n;
}

JNIEXPORT jint JNICALL Java_com_seltanex_display_SerialLink_setReceiveDebug(JNIEnv *env, jobject obj, jint on)
{
    receive_debug = on;
    return 1;
}

JNIEXPORT void JNICALL Java_com_seltanex_display_SerialLink_closeLink(JNIEnv *env, jobject obj, jint fd)
{
    DEBUG("closeLink(%d)", fd);
    if (fd >= 0)
        close(fd);
}

JNIEXPORT void JNICALL Java_com_seltanex_display_SerialLink_resetSign(JNIEnv *env, jclass cls, jboolean sign0, jboolean sign1)
{
    DEBUG("resetSign(%d, %d)", sign0, sign1);
}

JNIEXPORT void JNICALL Java_com_seltanex_display_SerialLink_setSignPower(JNIEnv *env, jclass cls, jboolean sign0, jboolean sign1)
{
    DEBUG("setSignPower(%d, %d)", sign0, sign1);
}

/* ------------------------------------------------------------------ InformationDaemon */

JNIEXPORT void JNICALL Java_com_seltanex_info_InformationDaemon_setSolarPanelOrientation(JNIEnv *env, jobject obj, jint orientation)
{
    DEBUG("setSolarPanelOrientation(%d)", orientation);
}

JNIEXPORT void JNICALL Java_com_seltanex_info_InformationDaemon_setNativeTime(JNIEnv *env, jobject obj, jlong time)
{
    DEBUG("setNativeTime(%lld) (not applied)", (long long)time);
}

JNIEXPORT jstring JNICALL Java_com_seltanex_info_InformationDaemon_getSystemUptime(JNIEnv *env, jclass cls)
{
    char buf[64] = "0";
    FILE *f = fopen("/proc/uptime", "r");
    if (f != NULL) {
        double up = 0;
        if (fscanf(f, "%lf", &up) == 1)
            snprintf(buf, sizeof buf, "%ld", (long)up);
        fclose(f);
    }
    return (*env)->NewStringUTF(env, buf);
}

/* first interface that is up and not the loopback */
static int first_interface(char *name, size_t size)
{
    struct ifaddrs *list, *i;
    if (getifaddrs(&list) != 0)
        return 0;
    int found = 0;
    for (i = list; i != NULL; i = i->ifa_next) {
        if (i->ifa_addr == NULL || (i->ifa_flags & IFF_LOOPBACK) || !(i->ifa_flags & IFF_UP))
            continue;
        if (i->ifa_addr->sa_family == AF_INET) {
            snprintf(name, size, "%s", i->ifa_name);
            found = 1;
            break;
        }
    }
    freeifaddrs(list);
    return found;
}

JNIEXPORT jstring JNICALL Java_com_seltanex_info_InformationDaemon_getMACAddress(JNIEnv *env, jclass cls)
{
    char ifname[IF_NAMESIZE + 1];
    char path[128];
    char mac[32] = "00:00:00:00:00:00";
    if (first_interface(ifname, sizeof ifname)) {
        snprintf(path, sizeof path, "/sys/class/net/%s/address", ifname);
        FILE *f = fopen(path, "r");
        if (f != NULL) {
            if (fgets(mac, sizeof mac, f) != NULL)
                mac[strcspn(mac, "\r\n")] = '\0';
            fclose(f);
        }
    }
    return (*env)->NewStringUTF(env, mac);
}

JNIEXPORT jstring JNICALL Java_com_seltanex_info_InformationDaemon_getIPAddress(JNIEnv *env, jclass cls)
{
    char ip[INET_ADDRSTRLEN] = "127.0.0.1";
    struct ifaddrs *list, *i;
    if (getifaddrs(&list) == 0) {
        for (i = list; i != NULL; i = i->ifa_next) {
            if (i->ifa_addr == NULL || i->ifa_addr->sa_family != AF_INET || (i->ifa_flags & IFF_LOOPBACK))
                continue;
            inet_ntop(AF_INET, &((struct sockaddr_in *)i->ifa_addr)->sin_addr, ip, sizeof ip);
            break;
        }
        freeifaddrs(list);
    }
    return (*env)->NewStringUTF(env, ip);
}

/* ------------------------------------------------------------------ FileUtils */

JNIEXPORT void JNICALL Java_com_seltanex_util_FileUtils_nativeFsyncDirectory(JNIEnv *env, jclass cls, jstring directoryPath)
{
    if (directoryPath == NULL)
        return;
    const char *path = (*env)->GetStringUTFChars(env, directoryPath, NULL);
    int fd = open(path, O_RDONLY | O_DIRECTORY);
    if (fd >= 0) {
        fsync(fd);
        close(fd);
    }
    (*env)->ReleaseStringUTFChars(env, directoryPath, path);
}

/* ------------------------------------------------------------------ Backlight */

JNIEXPORT void JNICALL Java_com_seltanex_controlconsole_Backlight_setLevel(JNIEnv *env, jclass cls, jint level)
{
    DEBUG("Backlight.setLevel(%d)", level);
}

JNIEXPORT void JNICALL Java_com_seltanex_controlconsole_Backlight_setOn(JNIEnv *env, jclass cls, jboolean on)
{
    DEBUG("Backlight.setOn(%d)", on);
}
