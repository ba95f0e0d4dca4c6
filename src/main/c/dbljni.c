/*
 * libDBLJNI: the native methods of talrolia.DBLJNI and dalronia.RawDBLJNI, over the DBL C
 * library (dbl.h). Java sees int handles: devices from 0, channels and selectors from 1, send
 * handles from 0. Errors are negative errno values. Each channel keeps a user-level receive queue,
 * filled from its device and held to its max rx queue, for dbl_receive and dbl_select.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <net/if.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include "dbl.h"

#define MAX_DEV 64
#define MAX_CHAN 1024
#define MAX_SEND 1024
#define MAX_SEL 64
#define MAX_DGRAM 65536

struct dgram {
  struct dgram *next;
  struct sockaddr_in from;
  size_t len;
  char data[];
};

struct chan {
  dbl_channel_t ch;           /* NULL when the slot is free */
  int dev;
  struct dgram *head, *tail;  /* user-level receive queue */
  int queued, max_rxqueue;
};

static dbl_device_t devs[MAX_DEV];
static struct chan chans[MAX_CHAN];   /* slot 0 unused: 0 means no channel */
static dbl_send_t sends[MAX_SEND];
static char sels[MAX_SEL][MAX_CHAN];  /* [s][c]: channel c registered on s; [s][0]: s in use */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define VALID_DEV(d) ((d) >= 0 && (d) < MAX_DEV && devs[d])
#define VALID_CHAN(c) ((c) > 0 && (c) < MAX_CHAN && chans[c].ch)
#define VALID_SEND(s) ((s) >= 0 && (s) < MAX_SEND && sends[s])
#define VALID_SEL(s) ((s) > 0 && (s) < MAX_SEL && sels[s][0])

/* ---- Java values ---- */

/* A dotted IPv4 string */
static int get_ip(JNIEnv *e, jstring str, struct in_addr *addr)
{
  const char *s;
  int ok;

  if (!str)
    return -EINVAL;
  s = (*e)->GetStringUTFChars(e, str, NULL);
  ok = inet_pton(AF_INET, s, addr) == 1;
  (*e)->ReleaseStringUTFChars(e, str, s);
  return ok ? 0 : -EINVAL;
}

static int set_bytes(JNIEnv *e, jbyteArray arr, const char *b, int n)
{
  if (!arr || (*e)->GetArrayLength(e, arr) < n)
    return -EINVAL;
  (*e)->SetByteArrayRegion(e, arr, 0, n, (const jbyte *)b);
  return 0;
}

/* IPv4 address then port, both big-endian */
static void put_addr(char *b, const struct sockaddr_in *sin)
{
  memcpy(b, &sin->sin_addr, 4);
  memcpy(b + 4, &sin->sin_port, 2);
}

static jint buf_int(JNIEnv *e, jobject bb, const char *method)
{
  jclass c = (*e)->FindClass(e, "java/nio/Buffer");
  return (*e)->CallIntMethod(e, bb, (*e)->GetMethodID(e, c, method, "()I"));
}

/* The array behind a heap buffer, and where the buffer starts in it */
static jbyteArray buf_array(JNIEnv *e, jobject bb, jint *off)
{
  jclass c = (*e)->FindClass(e, "java/nio/Buffer");
  jobject a = (*e)->CallObjectMethod(e, bb, (*e)->GetMethodID(e, c, "array", "()Ljava/lang/Object;"));

  if ((*e)->ExceptionCheck(e))
    return NULL;
  *off = buf_int(e, bb, "arrayOffset");
  return a;
}

/* Where bb[pos, lim) is: in a direct buffer itself, else in tmp (copied from bb when in is set).
   *len gets the byte count; NULL on a bad range. */
static char *buf_get(JNIEnv *e, jobject bb, jint pos, jint lim, char *tmp, int in, jint *len)
{
  jbyteArray a;
  jint off;
  char *p;

  if (!bb || pos < 0 || lim < pos || lim > buf_int(e, bb, "capacity"))
    return NULL;
  *len = lim - pos;
  if ((p = (*e)->GetDirectBufferAddress(e, bb)))
    return p + pos;
  if (*len > MAX_DGRAM)
    *len = MAX_DGRAM;
  if (in) {
    if (!(a = buf_array(e, bb, &off)))
      return NULL;
    (*e)->GetByteArrayRegion(e, a, off + pos, *len, (jbyte *)tmp);
  }
  return tmp;
}

/* After a receive into tmp: copies the n bytes into the heap buffer at pos */
static void buf_put(JNIEnv *e, jobject bb, jint pos, const char *p, const char *tmp, jint n)
{
  jbyteArray a;
  jint off;

  if (p == tmp && n > 0 && (a = buf_array(e, bb, &off)))
    (*e)->SetByteArrayRegion(e, a, off + pos, n, (const jbyte *)tmp);
}

/* ---- devices ---- */

static jint do_iface_to_ipaddr(JNIEnv *e, jstring iface, jbyteArray ip)
{
  struct ifreq ifr;
  const char *s;
  int fd, rc;

  if (!iface)
    return -EINVAL;
  memset(&ifr, 0, sizeof ifr);
  s = (*e)->GetStringUTFChars(e, iface, NULL);
  strncpy(ifr.ifr_name, s, IFNAMSIZ - 1);
  (*e)->ReleaseStringUTFChars(e, iface, s);
  ifr.ifr_addr.sa_family = AF_INET;
  if ((fd = socket(AF_INET, SOCK_DGRAM, 0)) < 0)
    return -errno;
  rc = ioctl(fd, SIOCGIFADDR, &ifr) < 0 ? -errno : 0;
  close(fd);
  return rc ? rc : set_bytes(e, ip, (char *)&((struct sockaddr_in *)&ifr.ifr_addr)->sin_addr, 4);
}

static jint do_open(JNIEnv *e, jstring addr)
{
  struct in_addr a;
  int d, rc;

  if ((rc = get_ip(e, addr, &a)))
    return rc;
  for (d = 0; d < MAX_DEV && devs[d]; d++)
    ;
  if (d == MAX_DEV)
    return -EMFILE;
  return (rc = dbl_open(&a, &devs[d])) ? rc : d;
}

/* Forgets channel c: its queue, its registrations and its slot */
static void free_chan(int c)
{
  struct dgram *g;
  int s;

  while ((g = chans[c].head)) {
    chans[c].head = g->next;
    free(g);
  }
  for (s = 1; s < MAX_SEL; s++)
    sels[s][c] = 0;
  memset(&chans[c], 0, sizeof chans[c]);
}

static jint do_close(jint d)
{
  int c, rc;

  if (!VALID_DEV(d))
    return -EBADF;
  for (c = 1; c < MAX_CHAN; c++)
    if (chans[c].ch && chans[c].dev == d)
      free_chan(c);
  rc = dbl_close(devs[d]);   /* unbinds the device's channels */
  devs[d] = NULL;
  return rc;
}

/* ---- channels ---- */

static jint do_bind(JNIEnv *e, jint d, jstring addr, jint port, jint flags)
{
  struct in_addr a;
  int c, rc;

  if (!VALID_DEV(d))
    return -EBADF;
  if (addr && (rc = get_ip(e, addr, &a)))
    return rc;
  for (c = 1; c < MAX_CHAN && chans[c].ch; c++)
    ;
  if (c == MAX_CHAN)
    return -EMFILE;
  if ((rc = dbl_bind(devs[d], addr ? &a : NULL, port, flags, (void *)(intptr_t)c, &chans[c].ch)))
    return rc;
  chans[c].dev = d;
  chans[c].max_rxqueue = DBL_DFLT_MAX_RXQUEUE;
  return c;
}

static jint do_unbind(jint c)
{
  int rc;

  if (!VALID_CHAN(c))
    return -EBADF;
  rc = dbl_unbind(chans[c].ch);
  free_chan(c);
  return rc;
}

static jint do_getaddress(JNIEnv *e, jint c, jbyteArray ret)
{
  struct sockaddr_in sin;
  char b[6];

  if (!VALID_CHAN(c))
    return -EBADF;
  dbl_getaddress(chans[c].ch, &sin);
  put_addr(b, &sin);
  return set_bytes(e, ret, b, 6);
}

static jint do_mcast(JNIEnv *e, jint c, jstring group, int join)
{
  struct in_addr g;
  int rc;

  if (!VALID_CHAN(c))
    return -EBADF;
  if ((rc = get_ip(e, group, &g)))
    return rc;
  return join ? dbl_mcast_join(chans[c].ch, &g) : dbl_mcast_leave(chans[c].ch, &g);
}

static jint do_get_max_rxqueue(jint c)
{
  return VALID_CHAN(c) ? chans[c].max_rxqueue : -EBADF;
}

static jint do_set_max_rxqueue(jint c, jint len)
{
  if (c == -1)
    return 0;   /* not bound yet: DBLSocket applies the value again at bind */
  if (!VALID_CHAN(c))
    return -EBADF;
  if (len <= 0)
    return -EINVAL;
  chans[c].max_rxqueue = len;
  return 0;
}

/* ---- sending ---- */

static jint do_sendto(JNIEnv *e, jint c, jbyteArray ip, jint port, jobject bb, jint pos, jint lim)
{
  struct sockaddr_in to = { .sin_family = AF_INET, .sin_port = htons(port) };
  char tmp[MAX_DGRAM], *p;
  jint n;

  if (!VALID_CHAN(c))
    return -EBADF;
  if (!ip || (*e)->GetArrayLength(e, ip) < 4 || !(p = buf_get(e, bb, pos, lim, tmp, 1, &n)))
    return -EINVAL;
  (*e)->GetByteArrayRegion(e, ip, 0, 4, (jbyte *)&to.sin_addr);
  return dbl_sendto(chans[c].ch, &to, p, n);
}

static jint do_send_connect(JNIEnv *e, jint c, jstring ip, jint port)
{
  struct sockaddr_in to = { .sin_family = AF_INET, .sin_port = htons(port) };
  int s, rc;

  if (!VALID_CHAN(c))
    return -EBADF;
  if ((rc = get_ip(e, ip, &to.sin_addr)))
    return rc;
  for (s = 0; s < MAX_SEND && sends[s]; s++)
    ;
  if (s == MAX_SEND)
    return -EMFILE;
  return (rc = dbl_send_connect(chans[c].ch, &to, &sends[s])) ? rc : s;
}

static jint do_send(JNIEnv *e, jint s, jobject bb, jint pos, jint lim)
{
  char tmp[MAX_DGRAM], *p;
  jint n;

  if (!VALID_SEND(s))
    return -EBADF;
  if (!(p = buf_get(e, bb, pos, lim, tmp, 1, &n)))
    return -EINVAL;
  return dbl_send(sends[s], p, n);
}

static jint do_send_disconnect(jint s)
{
  int rc;

  if (!VALID_SEND(s))
    return -EBADF;
  rc = dbl_send_disconnect(sends[s]);
  sends[s] = NULL;
  return rc;
}

/* ---- receiving ---- */

/* The next datagram on any channel of device d: returns the channel's handle, 0 when none
   waits (DBL_RECV_NONBLOCK), -1 on error. Runs unlocked: it may wait. */
static jint do_recvfrom(JNIEnv *e, jint d, jint mode, jobject bb, jint pos, jint lim, jbyteArray ret)
{
  struct dbl_recv_info info;
  dbl_device_t dev;
  char tmp[MAX_DGRAM], *p, b[14];
  jint n;

  pthread_mutex_lock(&lock);
  dev = VALID_DEV(d) ? devs[d] : NULL;
  pthread_mutex_unlock(&lock);
  if (!dev || !(p = buf_get(e, bb, pos, lim, tmp, 0, &n)))
    return -1;
  n = dbl_recvfrom(dev, mode, p, n, &info);
  if (n == -EAGAIN)
    return 0;
  if (n < 0)
    return -1;
  buf_put(e, bb, pos, p, tmp, info.len);
  put_addr(b, &info.from);
  put_addr(b + 6, &info.to);
  b[12] = info.len >> 8;
  b[13] = info.len;
  return set_bytes(e, ret, b, 14) ? -1 : (jint)(intptr_t)info.context;
}

/* Moves what waits on device d into its channels' queues; a datagram that would pass its
   channel's max rx queue is dropped */
static void drain(int d)
{
  static char buf[MAX_DGRAM];
  struct dbl_recv_info info;
  struct dgram *g;
  struct chan *ch;

  while (dbl_recvfrom(devs[d], DBL_RECV_NONBLOCK, buf, sizeof buf, &info) == 0) {
    ch = &chans[(intptr_t)info.context];
    if (ch->queued + info.len > (size_t)ch->max_rxqueue || !(g = malloc(sizeof *g + info.len)))
      continue;
    g->next = NULL;
    g->from = info.from;
    g->len = info.len;
    memcpy(g->data, buf, info.len);
    if (ch->tail)
      ch->tail->next = g;
    else
      ch->head = g;
    ch->tail = g;
    ch->queued += info.len;
  }
}

/* The next datagram of channel c, without waiting: its byte count, 0 when none waits */
static jint do_receive(JNIEnv *e, jint c, jobject bb, jint pos, jint lim, jbyteArray from)
{
  struct chan *ch;
  struct dgram *g;
  char tmp[MAX_DGRAM], *p, b[6];
  jint n;

  if (!VALID_CHAN(c))
    return -EBADF;
  ch = &chans[c];
  if (!(p = buf_get(e, bb, pos, lim, tmp, 0, &n)))
    return -EINVAL;
  drain(ch->dev);
  if (!(g = ch->head))
    return 0;
  if (!(ch->head = g->next))
    ch->tail = NULL;
  ch->queued -= g->len;
  if ((size_t)n > g->len)
    n = g->len;
  memcpy(p, g->data, n);
  buf_put(e, bb, pos, p, tmp, n);
  put_addr(b, &g->from);
  free(g);
  return set_bytes(e, from, b, 6) ? -EINVAL : n;
}

/* ---- selectors ---- */

static jint do_selector_create(void)
{
  int s;

  for (s = 1; s < MAX_SEL && sels[s][0]; s++)
    ;
  if (s == MAX_SEL)
    return -EMFILE;
  sels[s][0] = 1;
  return s;
}

static jint do_register(jint s, jint c)
{
  if (!VALID_SEL(s) || !VALID_CHAN(c))
    return -EBADF;
  sels[s][c] = 1;
  return 0;
}

/* A registered channel with a datagram queued; mode 1: 0 at once when none has, mode 0: waits */
static jint do_select(jint s, jint mode)
{
  char drained[MAX_DEV];
  int c;

  if (!VALID_SEL(s))
    return -EBADF;
  for (;;) {
    /* each device of a registered channel once a round */
    memset(drained, 0, sizeof drained);
    for (c = 1; c < MAX_CHAN; c++)
      if (sels[s][c] && !drained[chans[c].dev]) {
        drained[chans[c].dev] = 1;
        drain(chans[c].dev);
      }
    for (c = 1; c < MAX_CHAN; c++)
      if (sels[s][c] && chans[c].head)
        return c;
    if (mode == 1)
      return 0;
    pthread_mutex_unlock(&lock);
    usleep(100);
    pthread_mutex_lock(&lock);
  }
}

/* ---- entry points: one for each class, both calling the same operation ---- */

#define LOCKED(call) jint rc; pthread_mutex_lock(&lock); rc = (call); pthread_mutex_unlock(&lock); return rc
#define BOTH(name, params, call) \
  JNIEXPORT jint JNICALL Java_dalronia_RawDBLJNI_dbl_1##name params { LOCKED(call); } \
  JNIEXPORT jint JNICALL Java_talrolia_DBLJNI_dbl_1##name params { LOCKED(call); }

BOTH(open, (JNIEnv *e, jobject o, jstring a), do_open(e, a))
BOTH(iface_1to_1ipaddr, (JNIEnv *e, jobject o, jstring i, jbyteArray ip), do_iface_to_ipaddr(e, i, ip))
BOTH(close, (JNIEnv *e, jobject o, jint d), do_close(d))
BOTH(unbind, (JNIEnv *e, jobject o, jint c), do_unbind(c))
BOTH(mcast_1join, (JNIEnv *e, jobject o, jint c, jstring g), do_mcast(e, c, g, 1))
BOTH(mcast_1leave, (JNIEnv *e, jobject o, jint c, jstring g), do_mcast(e, c, g, 0))
BOTH(send_1connect, (JNIEnv *e, jobject o, jint c, jstring ip, jint port, jint flags),
     do_send_connect(e, c, ip, port))
BOTH(send_1disconnect, (JNIEnv *e, jobject o, jint s), do_send_disconnect(s))
BOTH(send, (JNIEnv *e, jobject o, jint s, jobject bb, jint pos, jint lim), do_send(e, s, bb, pos, lim))
BOTH(sendto, (JNIEnv *e, jobject o, jint c, jbyteArray ip, jint port, jobject bb, jint pos, jint lim),
     do_sendto(e, c, ip, port, bb, pos, lim))
BOTH(selector_1create, (JNIEnv *e, jobject o), do_selector_create())
BOTH(select, (JNIEnv *e, jobject o, jint s, jint mode), do_select(s, mode))
BOTH(register, (JNIEnv *e, jobject o, jint s, jint c), do_register(s, c))
BOTH(receive, (JNIEnv *e, jobject o, jint c, jobject bb, jint pos, jint lim, jbyteArray from),
     do_receive(e, c, bb, pos, lim, from))
BOTH(getaddress, (JNIEnv *e, jobject o, jint c, jbyteArray ret), do_getaddress(e, c, ret))
BOTH(get_1max_1rxqueue, (JNIEnv *e, jobject o, jint c), do_get_max_rxqueue(c))
BOTH(set_1max_1rxqueue, (JNIEnv *e, jobject o, jint c, jint len), do_set_max_rxqueue(c, len))

/* The two classes order these parameters differently */
JNIEXPORT jint JNICALL Java_dalronia_RawDBLJNI_dbl_1bind(JNIEnv *e, jobject o, jint d, jstring a,
                                                         jint flags, jint port)
{
  LOCKED(do_bind(e, d, a, port, flags));
}

JNIEXPORT jint JNICALL Java_talrolia_DBLJNI_dbl_1bind(JNIEnv *e, jobject o, jint d, jstring a,
                                                      jint port, jint flags)
{
  LOCKED(do_bind(e, d, a, port, flags));
}

JNIEXPORT jint JNICALL Java_dalronia_RawDBLJNI_dbl_1recvfrom(JNIEnv *e, jobject o, jint d, jint mode,
                                                             jobject bb, jint pos, jint lim, jbyteArray ret)
{
  return do_recvfrom(e, d, mode, bb, pos, lim, ret);
}

JNIEXPORT jint JNICALL Java_talrolia_DBLJNI_dbl_1recvfrom(JNIEnv *e, jobject o, jint d, jint lim,
                                                          jobject bb, jint pos, jint mode, jbyteArray ret)
{
  return do_recvfrom(e, d, mode, bb, pos, lim, ret);
}
