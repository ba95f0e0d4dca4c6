/*
 * With DBLSelectorProviderImpl installed, Selector.open and the standard factories for datagram,
 * server, socket and pipe channels return DBL types, as the instanceof checks assert. The tests
 * select DBL channels alone, wrapped platform channels alone, and both kinds in one selector. They
 * also check that the wrapped channels still carry UDP, TCP and pipe data.
 */
package talrolia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import org.junit.jupiter.api.Test;

// DBLSelectorImpl, and DBLSelectorProviderImpl as the JVM's provider (set by the build's argLine)
class DBLSelectorTest {

	/**
	 * Port 0 gives each bind a free port on 127.0.0.1.
	 */
	static final InetSocketAddress ANY_LOCAL = new InetSocketAddress("127.0.0.1", 0);

	static DatagramChannel udp() throws IOException
	{
		// The factory goes through the installed provider, and bind returns the channel itself, so
		// it can be returned directly.
		DatagramChannel ch = DatagramChannel.open();
		assertTrue(ch instanceof DBLDatagramChannelImpl);
		return ch.bind(ANY_LOCAL);
	}

	@Test
	void selects_the_readable_dbl_channel() throws IOException
	{
		Selector sel = Selector.open();
		assertTrue(sel instanceof DBLSelectorImpl);
		DBLChannel a = DBLChannelTest.bound(0);
		DBLChannel b = DBLChannelTest.bound(0);
		a.configureBlocking(false);
		b.configureBlocking(false);
		a.register(sel, SelectionKey.OP_READ, "a");
		SelectionKey kb = b.register(sel, SelectionKey.OP_READ, "b");
		// With nothing pending, selectNow returns 0 at once, while select(200) returns 0 only
		// after its timeout. The elapsed-time check allows 10 ms of slack.
		assertEquals(0, sel.selectNow());
		long start = System.nanoTime();
		assertEquals(0, sel.select(200));
		assertTrue(System.nanoTime() - start >= 190000000L);

		a.send(DBLChannelTest.text("x"), b.getLocalAddress());
		// The datagram is never read and the selected set is never cleared, yet each further
		// select call still returns 1 for b.
		assertEquals(1, sel.select());
		assertEquals(1, sel.select(1000));
		assertEquals(1, sel.selectNow());
		// Only b's key is selected; a has no datagram waiting.
		assertEquals(java.util.Set.of(kb), sel.selectedKeys());
		assertTrue(kb.isReadable());
		assertEquals("b", kb.attachment());
		a.close();
		b.close();
	}

	@Test
	void wrapped_platform_channels_carry_udp_tcp_and_pipe() throws IOException
	{
		DatagramChannel a = udp();
		DatagramChannel b = udp();
		a.send(DBLChannelTest.text("udp"), b.getLocalAddress());
		ByteBuffer in = ByteBuffer.allocate(100);
		assertEquals(a.getLocalAddress(), b.receive(in));
		assertEquals("udp", DBLChannelTest.payload(in));

		ServerSocketChannel server = ServerSocketChannel.open().bind(ANY_LOCAL);
		assertTrue(server instanceof DBLServerSocketChannelImpl);
		SocketChannel client = SocketChannel.open(server.getLocalAddress());
		assertTrue(client instanceof DBLSocketChannelImpl);
		// accept also returns the DBL socket channel type, not only open does.
		SocketChannel peer = server.accept();
		assertTrue(peer instanceof DBLSocketChannelImpl);
		client.write(DBLChannelTest.text("tcp"));
		in.clear();
		assertEquals(3, peer.read(in));
		assertEquals("tcp", DBLChannelTest.payload(in));

		Pipe pipe = Pipe.open();
		pipe.sink().write(DBLChannelTest.text("pipe"));
		in.clear();
		assertEquals(4, pipe.source().read(in));
		for (java.nio.channels.Channel ch : new java.nio.channels.Channel[] { a, b, server, client, peer, pipe.sink(), pipe.source() })
			ch.close();
	}

	@Test
	void selects_wrapped_channels_alone_and_with_dbl_channels() throws IOException
	{
		Selector sel = Selector.open();
		DatagramChannel a = udp();
		DatagramChannel b = udp();
		b.configureBlocking(false);
		SelectionKey kb = b.register(sel, SelectionKey.OP_READ, "udp");
		assertEquals(0, sel.selectNow());
		a.send(DBLChannelTest.text("x"), b.getLocalAddress());
		assertEquals(1, sel.select(1000));
		assertEquals(java.util.Set.of(kb), sel.selectedKeys());
		assertEquals("udp", kb.attachment());
		assertTrue(kb.isReadable());
		// Reading the datagram and clearing the selected set means the next select counts only new
		// readiness.
		b.receive(ByteBuffer.allocate(10));
		sel.selectedKeys().clear();

		DBLChannel d = DBLChannelTest.bound(0);
		d.configureBlocking(false);
		SelectionKey kd = d.register(sel, SelectionKey.OP_READ, "dbl");
		// d sends to itself while a sends to b again, so the mixed selector must report both kinds
		// of key in one select, giving 2.
		d.send(DBLChannelTest.text("y"), d.getLocalAddress());
		a.send(DBLChannelTest.text("z"), b.getLocalAddress());
		assertEquals(2, sel.select());
		assertEquals(java.util.Set.of(kb, kd), sel.selectedKeys());
		for (java.nio.channels.Channel ch : new java.nio.channels.Channel[] { a, b, d })
			ch.close();
	}
}
