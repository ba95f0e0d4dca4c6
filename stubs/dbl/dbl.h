/*
 * dbl.h - STAND-IN for the DBL C library and the network card it drives, which can't be had
 * here. It offers only what libDBLJNI calls, over the kernel's UDP sockets: a device is the local
 * interface that holds an IPv4 address, a channel is a UDP socket bound on that device.
 */
#ifndef DBL_H
#define DBL_H

#include <stddef.h>
#include <netinet/in.h>

/* Bind flags (bits) */
#define DBL_BIND_REUSEADDR   0x02  /* a second channel may bind the same port */
#define DBL_BIND_DUP_KERNEL  0x04  /* share the port with the kernel */
#define DBL_BIND_NO_UNICAST  0x08  /* receive multicast only */
#define DBL_BIND_BROADCAST   0x10  /* receive broadcasts */

/* Receive modes (plain values, not bits) */
#define DBL_RECV_DEFAULT  0
#define DBL_RECV_NONBLOCK 1
#define DBL_RECV_BLOCK    2
#define DBL_RECV_PEEK     3

#define DBL_DFLT_MAX_RXQUEUE (256 * 1024)

typedef struct dbl_device *dbl_device_t;
typedef struct dbl_channel *dbl_channel_t;
typedef struct dbl_send *dbl_send_t;

/* What dbl_recvfrom tells of one datagram */
struct dbl_recv_info {
  void *context;            /* the context given to dbl_bind */
  struct sockaddr_in from;  /* sender */
  struct sockaddr_in to;    /* the receiving channel's address and port */
  size_t len;               /* bytes written to the buffer */
};

/* All return 0 (or a count) when done, a negative errno on error. */
int dbl_open(const struct in_addr *addr, dbl_device_t *dev);
int dbl_close(dbl_device_t dev);
/* addr NULL: the device's address; port 0: one is assigned */
int dbl_bind(dbl_device_t dev, const struct in_addr *addr, int port, int flags,
             void *context, dbl_channel_t *chan);
int dbl_unbind(dbl_channel_t chan);
int dbl_getaddress(dbl_channel_t chan, struct sockaddr_in *sin);
int dbl_mcast_join(dbl_channel_t chan, const struct in_addr *group);
int dbl_mcast_leave(dbl_channel_t chan, const struct in_addr *group);
int dbl_sendto(dbl_channel_t chan, const struct sockaddr_in *to, const void *buf, size_t len);
int dbl_send_connect(dbl_channel_t chan, const struct sockaddr_in *to, dbl_send_t *hsend);
int dbl_send(dbl_send_t hsend, const void *buf, size_t len);
int dbl_send_disconnect(dbl_send_t hsend);
/* The next datagram on any channel of dev: 0 and info filled, -EAGAIN when none waits (NONBLOCK) */
int dbl_recvfrom(dbl_device_t dev, int mode, void *buf, size_t len, struct dbl_recv_info *info);

#endif
