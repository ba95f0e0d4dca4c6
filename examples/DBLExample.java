// Both APIs in their plainest use, on the interface named by the one argument (e.g. lo).
// Run it as the README says, with talrolia.DBLSelectorProviderImpl as the JVM's SelectorProvider.

import dalronia.DalroNiaChannel;
import dalronia.DalroNiaDevice;
import dalronia.DalroNiaRecvReturn;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import talrolia.DBLChannel;

public class DBLExample
{
	public static void main(String[] args) throws Exception
	{
		// The interface name is required; with no argument this throws before anything opens.
		String iface = args[0];

		// talrolia: two DBLChannels on the interface, selected through the JVM's provider
		Selector selector = Selector.open();
		DBLChannel a = DBLChannel.open(iface);
		DBLChannel b = DBLChannel.open(iface);
		for (DBLChannel ch : new DBLChannel[] { a, b }) {
			// Port 0 lets each channel take a free port, so b has a real address for a to send to.
			ch.bind(new InetSocketAddress(0));
			// Registering with a Selector requires non-blocking mode.
			ch.configureBlocking(false);
		}
		a.register(selector, SelectionKey.OP_READ, "channel a");
		b.register(selector, SelectionKey.OP_READ, "channel b");
		a.send(ByteBuffer.wrap("hello through talrolia".getBytes()), b.getLocalAddress());
		// Blocks until at least one key is ready; only b has anything queued.
		selector.select();
		for (SelectionKey key : selector.selectedKeys()) {
			ByteBuffer buf = ByteBuffer.allocate(1500);
			Object from = ((DBLChannel) key.channel()).receive(buf);
			System.out.println("talrolia: " + key.attachment() + " selected, received \""
				+ new String(buf.array(), 0, buf.position()) + "\" from " + from);
		}
		// Read while b is still bound; the dalronia part sends to this address.
		InetAddress addr = b.socket().getLocalAddress();
		a.close();
		b.close();

		// dalronia: a device on the same interface, a channel with a context, sendto and recvfrom
		DalroNiaDevice dev = new DalroNiaDevice();
		dev.open(iface);
		int port = 24680;
		// The first argument is 0, so no DBL_BIND_* flags; the device sends to its own port and
		// receives the datagram back.
		DalroNiaChannel chan = dev.bind(0, port, "my context");
		chan.sendto(new InetSocketAddress(addr, port), ByteBuffer.wrap("hello through dalronia".getBytes()));
		ByteBuffer buf = ByteBuffer.allocate(1500);
		DalroNiaRecvReturn r = dev.recvfrom(buf);
		System.out.println("dalronia: received \"" + new String(buf.array(), 0, buf.position())
			+ "\" from " + r.address + " on the channel with context \"" + r.channel.context() + "\"");
		chan.unbind();
		dev.close();
	}
}
