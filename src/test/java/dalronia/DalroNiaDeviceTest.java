/*
 * Tests the raw device API on the loopback interface. Each test opens a new device in open() and
 * closes it in close(). Channels are bound on fixed ports, and datagrams go between them through
 * sendto or a connected send. They are read back through the device-wide recvfrom, not through a
 * channel, so the returned channel (compared by identity) and its context show which binding got
 * each datagram. Every test unbinds its own channels, and the tests use separate ports from 23451
 * to 23458.
 */
package dalronia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The raw API on lo, over libDBLJNI and the stand-in DBL library
class DalroNiaDeviceTest {

  /**
   * A new device is opened before each test and closed after it, so no test sees another test's
   * device.
   */
  private DalroNiaDevice dev;

  @BeforeEach
  void open() throws Exception {
    dev = new DalroNiaDevice();
    dev.open("lo");
  }

  @AfterEach
  void close() {
    dev.close();
  }

  private static InetSocketAddress local(int port) {
    return new InetSocketAddress("127.0.0.1", port);
  }

  /**
   * Copies the ASCII bytes in and flips, leaving position 0 and limit equal to the length. For
   * example, "hello" gives 5 remaining bytes, which matches the 5 that sendto reports.
   */
  private static ByteBuffer text(String s, boolean direct) {
    byte[] b = s.getBytes(StandardCharsets.US_ASCII);
    ByteBuffer buf = direct ? ByteBuffer.allocateDirect(b.length) : ByteBuffer.allocate(b.length);
    buf.put(b).flip();
    return buf;
  }

  /**
   * Reads the backing array from offset 0 up to position. It only works on a heap buffer that a
   * receive filled from position 0, so callers clear the buffer before receiving.
   */
  private static String payload(ByteBuffer buf) {
    return new String(buf.array(), 0, buf.position(), StandardCharsets.US_ASCII);
  }

  @Test
  void opens_by_address_and_refuses_unknown_interface_or_address() throws Exception {
    DalroNiaDevice byaddr = new DalroNiaDevice();
    byaddr.open(local(0));
    // A handle of zero or more is the sign of a successful open.
    assertTrue(byaddr.gethandle() >= 0);
    byaddr.close();
    // The SocketException message begins with the name of the interface that could not be found.
    SocketException e = assertThrows(SocketException.class, () -> new DalroNiaDevice().open("no-such-if"));
    assertTrue(e.getMessage().startsWith("Cannot find interface no-such-if"));
    // no interface holds 127.0.0.2
    assertThrows(SocketException.class, () -> new DalroNiaDevice().open(new InetSocketAddress("127.0.0.2", 0)));
  }

  @Test
  void bind_gives_context_refuses_held_port_and_unbind_frees_it() throws Exception {
    // With flags 0 and port 23451, the third argument becomes the channel's context, which
    // context() returns.
    DalroNiaChannel ch = dev.bind(0, 23451, "ctx");
    assertEquals("ctx", ch.context());
    // While the first channel holds the port, a second plain bind of it fails.
    assertThrows(SocketException.class, () -> dev.bind(0, 23451, null));
    ch.unbind();
    // After unbind the same port binds again, and a null context is accepted.
    dev.bind(0, 23451, null).unbind();
    // REUSEADDR lets a second channel bind the same port
    DalroNiaChannel a = dev.bind_addr(local(0), RawDBLJNI.DBL_BIND_REUSEADDR, 23452, "a");
    DalroNiaChannel b = dev.bind_addr(local(0), RawDBLJNI.DBL_BIND_REUSEADDR, 23452, "b");
    assertEquals("b", b.context());
    a.unbind();
    b.unbind();
  }

  @Test
  void sendto_and_connected_send_reach_the_other_channel() throws Exception {
    DalroNiaChannel a = dev.bind(0, 23453, "a");
    DalroNiaChannel b = dev.bind(0, 23454, "b");
    ByteBuffer in = ByteBuffer.allocate(100);
    // sendto returns the payload size, which is 5 for "hello".
    assertEquals(5, a.sendto(local(23454), text("hello", false)));
    // The device-wide receive reports the sender (a on 23453), the destination address, and the
    // exact DalroNiaChannel object bound there.
    DalroNiaRecvReturn r = dev.recvfrom(in);
    assertEquals(local(23453), r.address);
    assertEquals(local(23454), r.dest_address);
    assertSame(b, r.channel);
    assertEquals("hello", payload(in));
    // only up to the buffer's limit is filled
    a.sendto(local(23454), text("hello", false));
    // The buffer still has position 5 from the last receive. Clearing it and setting limit 2
    // leaves room for only 2 bytes of the 5-byte datagram, so position ends at 2.
    dev.recvfrom(in.clear().limit(2));
    assertEquals(2, in.position());

    // send_connect returns a handle for a fixed destination. send uses it, here with a direct
    // buffer, and send_disconnect releases it.
    int h = a.send_connect(local(23454));
    assertEquals(5, a.send(h, text("world", true)));
    a.send_disconnect(h);
    in.clear();
    assertEquals("b", dev.recvfrom(in).channel.context());
    assertEquals("world", payload(in));
    a.unbind();
    b.unbind();
  }

  @Test
  void recvfrom_reports_each_channel_peeks_and_returns_nothing_when_empty() throws Exception {
    DalroNiaChannel a = dev.bind(0, 23455, "a");
    DalroNiaChannel b = dev.bind(0, 23456, "b");
    // This buffer is direct and has no accessible array, so payload() cannot read it; the bytes
    // are read back with flip and get.
    ByteBuffer in = ByteBuffer.allocateDirect(100);
    a.sendto(local(23456), text("to b", false));
    b.sendto(local(23455), text("to a", false));
    Set<String> got = new HashSet<>();
    // Two datagrams are pending and their order is not assumed, so the loop collects
    // "context:payload" strings in a set and compares the set at the end.
    for (int i = 0; i < 2; i++) {
      in.clear();
      // a peek leaves the datagram for the next receive
      DalroNiaChannel peeked = dev.recvfrom(in, RawDBLJNI.DBL_RECV_PEEK).channel;
      in.clear();
      // The normal receive after the peek gets the same datagram, which the matching channel
      // confirms.
      DalroNiaRecvReturn r = dev.recvfrom(in);
      assertSame(peeked, r.channel);
      byte[] b4 = new byte[4];
      in.flip().get(b4);
      got.add(r.channel.context() + ":" + new String(b4, StandardCharsets.US_ASCII));
    }
    assertEquals(Set.of("a:to a", "b:to b"), got);
    // Both datagrams have been taken, so a non-blocking receive returns null instead of waiting.
    assertNull(dev.recvfrom(in, RawDBLJNI.DBL_RECV_NONBLOCK));

    // One holder is reused. recvfrom_static fills its fields in place and returns the byte count,
    // which is 0 when a non-blocking call finds nothing queued.
    DalroNiaStaticRecvReturn ret = new DalroNiaStaticRecvReturn();
    in.clear();
    assertEquals(0, dev.recvfrom_static(in, RawDBLJNI.DBL_RECV_NONBLOCK, ret));
    a.sendto(local(23456), text("static", false));
    in.clear();
    assertEquals(6, dev.recvfrom_static(in, 0, ret));
    // Addresses come back as raw 4-byte IPv4 arrays and ports come back as ints.
    assertArrayEquals(new byte[] {127, 0, 0, 1}, ret.src_ip);
    assertEquals(23455, ret.src_port);
    assertArrayEquals(new byte[] {127, 0, 0, 1}, ret.dest_ip);
    assertEquals(23456, ret.dest_port);
    assertSame(b, ret.channel);
    a.unbind();
    b.unbind();
  }

  @Test
  void multicast_arrives_after_join_and_not_after_leave() throws Exception {
    InetAddress group = InetAddress.getByName("239.1.2.3");
    InetSocketAddress target = new InetSocketAddress(group, 23457);
    DalroNiaChannel sender = dev.bind(0, 23458, "s");
    // Because of DBL_BIND_NO_UNICAST, the member receives only through group membership, so it
    // must join before the group datagram is sent.
    DalroNiaChannel member = dev.bind(RawDBLJNI.DBL_BIND_NO_UNICAST, 23457, "m");
    member.mcast_join(group);
    sender.sendto(target, text("group", false));
    ByteBuffer in = ByteBuffer.allocate(100);
    DalroNiaRecvReturn r = dev.recvfrom(in);
    assertSame(member, r.channel);
    assertEquals("group", payload(in));
    // NO_UNICAST: a datagram to its own address does not arrive
    sender.sendto(local(23457), text("unicast", false));
    // After leaving, neither the unicast datagram above nor the group datagram below arrives, so
    // the final non-blocking receive finds nothing.
    member.mcast_leave(group);
    sender.sendto(target, text("gone", false));
    assertNull(dev.recvfrom(in, RawDBLJNI.DBL_RECV_NONBLOCK));
    sender.unbind();
    member.unbind();
  }
}
