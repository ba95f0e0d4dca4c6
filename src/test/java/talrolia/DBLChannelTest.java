/*
 * Tests DBLChannel and its DBLSocket on loopback. Channels on the same address share one
 * DBLDevice: they show the same dev= number in toString, and DBLDevice.open returns the same
 * object. The device's native handle closes only when its last user closes. The helper bound()
 * gives a channel already bound to a free port, with an optional receive queue size. The remaining
 * tests cover unconnected send/receive, connected gather writes and reads, drops when the receive
 * queue is full, and multicast.
 */
package talrolia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;

// DBLChannel and DBLSocket on lo, over libDBLJNI and the stand-in DBL library
class DBLChannelTest {

	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	/**
	 * An rxqueue of 0 or less keeps the default size; any other value is set before the bind. Port
	 * 0 asks for any free port.
	 */
	static DBLChannel bound(int rxqueue) throws IOException
	{
		DBLChannel ch = new DBLChannel(SelectorProvider.provider(), LOCAL);
		if (rxqueue > 0)
			ch.socket().setReceiveBufferSize(rxqueue);
		ch.socket().bind(new InetSocketAddress(0));
		return ch;
	}

	static ByteBuffer text(String s)
	{
		return ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII));
	}

	static String payload(ByteBuffer buf)
	{
		return new String(buf.array(), 0, buf.position(), StandardCharsets.US_ASCII);
	}

	/**
	 * Keeps only the digits after "dev=" in toString(); for "...dev=3,..." the regex leaves "3".
	 * If there is no dev= in the string, nothing is replaced and parseInt throws
	 * NumberFormatException.
	 */
	static int device_of(DBLChannel ch)
	{
		return Integer.parseInt(ch.toString().replaceAll(".*dev=(\\d+).*", "$1"));
	}

	@Test
	void channels_share_a_device_and_the_socket_binds() throws IOException
	{
		DBLChannel a = new DBLChannel(SelectorProvider.provider(), LOCAL);
		DBLChannel b = DBLChannel.open("lo");
		int dev = device_of(a);
		assertEquals(dev, device_of(b));
		DBLSocket sock = a.socket();
		sock.setReuseAddress(true);
		sock.setSocketShare(true);
		sock.setReceiveBufferSize(4096);
		sock.bind(new InetSocketAddress(0));
		assertTrue(sock.getLocalPort() > 0);
		assertEquals(LOCAL, sock.getLocalAddress());
		// Once the socket is bound, changing reuse-address is refused.
		assertThrows(SocketException.class, () -> sock.setReuseAddress(false));
		a.close();
		// the device stays open for b, and its last close closes it
		b.socket().bind(new InetSocketAddress(0));
		b.close();
		// After the last channel has closed, closing the handle directly returns a negative code,
		// which shows the handle was already closed.
		assertTrue(new DBLJNI().dbl_close(dev) < 0);
		assertThrows(SocketException.class, () -> DBLChannel.open("no-such-if"));
		// a socket made by a constructor is never bound
		DBLSocket plain = new DBLSocket();
		// A socket made with the constructor reports local port 0.
		assertEquals(0, plain.getLocalPort());
		plain.close();
	}

	@Test
	void a_device_opened_and_closed_from_many_threads_keeps_its_count() throws Exception
	{
		// Four threads each run 200000 open/close pairs while held keeps one reference. If the
		// shared count lost an update, the later open would return a different object, or the
		// final close would leave the handle open.
		DBLDevice held = DBLDevice.open(LOCAL);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Callable<Object>> jobs = Collections.nCopies(4, () -> {
			for (int i = 0; i < 200000; i++)
				DBLDevice.open(LOCAL).close();
			return null;
		});
		for (Future<Object> f : pool.invokeAll(jobs))
			f.get();
		pool.shutdown();
		DBLDevice again = DBLDevice.open(LOCAL);
		assertSame(held, again);
		again.close();
		held.close();
		assertTrue(new DBLJNI().dbl_close(held.get_handle()) < 0);
	}

	@Test
	void send_receive_and_connected_write_read() throws IOException
	{
		DBLChannel a = bound(0);
		DBLChannel b = bound(0);
		ByteBuffer in = ByteBuffer.allocate(100);
		// Before anything is sent, receive returns null without a datagram.
		assertNull(b.receive(in));
		a.send(text("hello"), b.getLocalAddress());
		assertEquals(a.getLocalAddress(), b.receive(in));
		assertEquals("hello", payload(in));
		// only up to the buffer's limit is filled
		a.send(text("hello"), b.getLocalAddress());
		// Limit 2 on a capacity of 10: only two bytes are copied, and byte 2 stays 0, which shows
		// nothing was written past the limit.
		ByteBuffer small = ByteBuffer.allocate(10).limit(2);
		b.receive(small);
		assertEquals(2, small.position());
		assertEquals(0, small.array()[2]);

		// write works only on a connected channel, so an unconnected write throws IOException.
		assertThrows(IOException.class, () -> a.write(text("x")));
		assertSame(a, a.connect(b.getLocalAddress()));
		assertEquals(b.getLocalAddress(), a.getRemoteAddress());
		a.write(text("one"));
		// Offset 1 with length 2 skips "x" and writes "two" and "three", 3 + 5 = 8 bytes. Each
		// buffer arrives as its own datagram, so b then reads 3 ("one"), 3 ("two"), 5 ("three")
		// and then 0.
		assertEquals(8, a.write(new ByteBuffer[] { text("x"), text("two"), text("three") }, 1, 2));
		in.clear();
		assertEquals(3, b.read(in));
		in.clear();
		assertEquals(3, b.read(in));
		assertEquals("two", payload(in));
		in.clear();
		assertEquals(5, b.read(in));
		assertEquals(0, b.read(in));
		a.disconnect();
		assertThrows(IOException.class, () -> a.write(text("x")));
		a.close();
		b.close();
	}

	@Test
	void receive_queue_holds_no_more_than_its_size() throws IOException
	{
		DBLChannel a = bound(0);
		// With a 100-byte queue, the first 60-byte datagram fits but the next two would go past
		// 100 and are dropped. One read therefore gets 60 and the next gets 0.
		DBLChannel b = bound(100);
		for (int i = 0; i < 3; i++)
			a.send(ByteBuffer.allocate(60), b.getLocalAddress());
		ByteBuffer in = ByteBuffer.allocate(100);
		assertEquals(60, b.read(in));
		in.clear();
		assertEquals(0, b.read(in));
		a.close();
		b.close();
	}

	@Test
	void mcast_join_receives_the_group() throws IOException
	{
		DBLChannel a = bound(0);
		DBLChannel b = bound(0);
		InetAddress group = InetAddress.getByName("239.1.2.4");
		// b joins the group, and a sends to the group address at b's port. The receive still
		// reports a's unicast address as the sender.
		b.socket().mcast_join(group);
		a.send(text("group"), new InetSocketAddress(group, b.socket().getLocalPort()));
		ByteBuffer in = ByteBuffer.allocate(100);
		assertEquals(a.getLocalAddress(), b.receive(in));
		assertEquals("group", payload(in));
		a.close();
		b.close();
	}
}
