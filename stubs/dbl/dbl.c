/*
 * dbl.c - STAND-IN for the DBL C library and the network card it drives, which can't be had
 * here (see dbl.h). It does the work over the kernel's UDP sockets: a device is the local
 * interface that holds an IPv4 address; a channel is a UDP socket bound on that device, with one
 * more socket for broadcasts and one for each multicast group it joins.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <poll.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/socket.h>
#include "dbl.h"

#define MAX_FDS 16      /* sockets of one channel */
#define MAX_POLL 256    /* sockets of one device that a receive looks at */

struct dbl_channel {
  struct dbl_device *dev;
  struct dbl_channel *next;
  struct sockaddr_in addr;    /* bound address and port */
  int flags;
  void *context;
  int nfd;
  int fd[MAX_FDS];            /* fd[0] is bound on addr, the others on a broadcast or group address */
  struct in_addr on[MAX_FDS];
};

struct dbl_device {
  struct in_addr addr;
  struct in_addr bcast;       /* 0 when the interface has no broadcast address */
  struct dbl_channel *chans;
  int next_fd;                /* where the next receive starts looking, so that no socket starves */
};

struct dbl_send {
  struct dbl_channel *chan;
  struct sockaddr_in to;
};

int dbl_open(const struct in_addr *addr, dbl_device_t *dev)
{
  struct ifaddrs *ifs, *i;
  struct in_addr bcast = { 0 };
  int found = 0;

  if (getifaddrs(&ifs) < 0)
    return -errno;
  for (i = ifs; i && !found; i = i->ifa_next) {
    if (!i->ifa_addr || i->ifa_addr->sa_family != AF_INET ||
        ((struct sockaddr_in *)i->ifa_addr)->sin_addr.s_addr != addr->s_addr)
      continue;
    found = 1;
    if ((i->ifa_flags & IFF_BROADCAST) && i->ifa_broadaddr)
      bcast = ((struct sockaddr_in *)i->ifa_broadaddr)->sin_addr;
  }
  freeifaddrs(ifs);
  if (!found)
    return -EADDRNOTAVAIL;
  if (!(*dev = calloc(1, sizeof **dev)))
    return -ENOMEM;
  (*dev)->addr = *addr;
  (*dev)->bcast = bcast;
  return 0;
}

int dbl_close(dbl_device_t dev)
{
  while (dev->chans)
    dbl_unbind(dev->chans);
  free(dev);
  return 0;
}

/* Opens one more socket of the channel, bound on addr and the channel's port */
static int add_fd(struct dbl_channel *ch, struct in_addr addr, int reuse)
{
  struct sockaddr_in sin = ch->addr;
  int fd, err, one = 1;

  if (ch->nfd == MAX_FDS)
    return -ENOBUFS;
  if ((fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0)) < 0)
    return -errno;
  sin.sin_addr = addr;
  /* multicast goes out of the device's own interface only */
  if ((reuse && setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) < 0) ||
      setsockopt(fd, IPPROTO_IP, IP_MULTICAST_IF, &ch->dev->addr, sizeof ch->dev->addr) < 0 ||
      bind(fd, (struct sockaddr *)&sin, sizeof sin) < 0) {
    err = -errno;
    close(fd);
    return err;
  }
  ch->fd[ch->nfd] = fd;
  ch->on[ch->nfd++] = addr;
  return 0;
}

int dbl_bind(dbl_device_t dev, const struct in_addr *addr, int port, int flags,
             void *context, dbl_channel_t *chan)
{
  struct dbl_channel *ch = calloc(1, sizeof *ch);
  socklen_t len = sizeof ch->addr;
  int rc;

  if (!ch)
    return -ENOMEM;
  ch->dev = dev;
  ch->flags = flags;
  ch->context = context;
  ch->addr.sin_family = AF_INET;
  ch->addr.sin_port = htons(port);
  rc = add_fd(ch, addr ? *addr : dev->addr, flags & (DBL_BIND_REUSEADDR | DBL_BIND_DUP_KERNEL));
  if (!rc && getsockname(ch->fd[0], (struct sockaddr *)&ch->addr, &len) < 0)
    rc = -errno;
  if (!rc && (flags & DBL_BIND_BROADCAST) && dev->bcast.s_addr)
    rc = add_fd(ch, dev->bcast, 1);
  if (rc) {
    while (ch->nfd)
      close(ch->fd[--ch->nfd]);
    free(ch);
    return rc;
  }
  ch->next = dev->chans;
  dev->chans = ch;
  *chan = ch;
  return 0;
}

int dbl_unbind(dbl_channel_t ch)
{
  struct dbl_channel **p = &ch->dev->chans;

  while (*p != ch)
    p = &(*p)->next;
  *p = ch->next;
  while (ch->nfd)
    close(ch->fd[--ch->nfd]);
  free(ch);
  return 0;
}

int dbl_getaddress(dbl_channel_t ch, struct sockaddr_in *sin)
{
  *sin = ch->addr;
  return 0;
}

int dbl_mcast_join(dbl_channel_t ch, const struct in_addr *group)
{
  struct ip_mreq mreq = { *group, ch->dev->addr };
  int rc = add_fd(ch, *group, 1);

  if (!rc && setsockopt(ch->fd[ch->nfd - 1], IPPROTO_IP, IP_ADD_MEMBERSHIP, &mreq, sizeof mreq) < 0) {
    rc = -errno;
    close(ch->fd[--ch->nfd]);
  }
  return rc;
}

int dbl_mcast_leave(dbl_channel_t ch, const struct in_addr *group)
{
  int i;

  for (i = 1; i < ch->nfd; i++) {
    if (ch->on[i].s_addr != group->s_addr)
      continue;
    close(ch->fd[i]);  /* closing the group's socket leaves the group */
    ch->nfd--;
    ch->fd[i] = ch->fd[ch->nfd];
    ch->on[i] = ch->on[ch->nfd];
    return 0;
  }
  return -EADDRNOTAVAIL;
}

int dbl_sendto(dbl_channel_t ch, const struct sockaddr_in *to, const void *buf, size_t len)
{
  ssize_t n = sendto(ch->fd[0], buf, len, 0, (const struct sockaddr *)to, sizeof *to);

  return n < 0 ? -errno : (int)n;
}

int dbl_send_connect(dbl_channel_t ch, const struct sockaddr_in *to, dbl_send_t *hsend)
{
  if (!(*hsend = malloc(sizeof **hsend)))
    return -ENOMEM;
  (*hsend)->chan = ch;
  (*hsend)->to = *to;
  return 0;
}

int dbl_send(dbl_send_t hsend, const void *buf, size_t len)
{
  return dbl_sendto(hsend->chan, &hsend->to, buf, len);
}

int dbl_send_disconnect(dbl_send_t hsend)
{
  free(hsend);
  return 0;
}

int dbl_recvfrom(dbl_device_t dev, int mode, void *buf, size_t len, struct dbl_recv_info *info)
{
  struct pollfd pfd[MAX_POLL];
  struct dbl_channel *who[MAX_POLL], *ch;
  socklen_t fromlen = sizeof info->from;
  ssize_t got;
  int n = 0, i, j;

  for (ch = dev->chans; ch; ch = ch->next)
    for (i = (ch->flags & DBL_BIND_NO_UNICAST) ? 1 : 0; i < ch->nfd && n < MAX_POLL; i++) {
      pfd[n].fd = ch->fd[i];
      pfd[n].events = POLLIN;
      who[n++] = ch;
    }
  if (poll(pfd, n, mode == DBL_RECV_NONBLOCK ? 0 : -1) < 0)
    return -errno;
  for (i = 0; i < n; i++) {
    j = (dev->next_fd + i) % n;
    if (!(pfd[j].revents & POLLIN))
      continue;
    got = recvfrom(pfd[j].fd, buf, len, MSG_DONTWAIT | (mode == DBL_RECV_PEEK ? MSG_PEEK : 0),
                   (struct sockaddr *)&info->from, &fromlen);
    if (got < 0)
      return -errno;
    if (mode != DBL_RECV_PEEK)
      dev->next_fd = j + 1;
    info->context = who[j]->context;
    info->to = who[j]->addr;
    info->len = got;
    return 0;
  }
  return -EAGAIN;
}
