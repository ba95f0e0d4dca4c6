/*
 * Presents a DBL socket as a java.nio DatagramChannel, so DBL traffic can be written, received and
 * selected through the standard channel API. Each constructor opens or reuses a shared DBLDevice
 * for the given address or interface name, then opens a DBLSocket on it, and closing the channel
 * releases the socket and then the device. Connecting only stores a target address in this object;
 * write sends each buffer to that target through send, and read counts what receive copied in. The
 * blocking mode is not passed down to the socket.
 */
package talrolia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

public class DBLChannel extends DatagramChannel
{
	/**
	 * Static, so it is shared by every channel: each constructor overwrites it, and the static
	 * open methods pass on the provider of the most recently constructed channel.
	 */
	private static SelectorProvider myprovider;
	private DBLSocket dblsock;
	private boolean isconnected;
	/**
	 * Destination for write; it is kept after disconnect, but getRemoteAddress hides it while
	 * isconnected is false.
	 */
	private SocketAddress connect_target;
	/**
	 * Shared with other channels on the same address through DBLDevice's reference count.
	 */
	private DBLDevice device;
	
	public DBLChannel(SelectorProvider sp, InetAddress addr)
	throws SocketException
	{
		super(sp);
		myprovider = sp;
		// The device is opened first because the socket is opened on it; passing this channel lets
		// DBLSelectorImpl reach the channel again from a ready socket via getChannel.
		device = DBLDevice.open(addr);
		dblsock = DBLSocket.do_open(this.device, this, 0);
	}
	
	public DBLChannel(SelectorProvider sp, String iface)
	throws SocketException
	{
		super(sp);
		myprovider = sp;
		// DBLDevice resolves the interface name to its IPv4 address, so this channel shares a
		// device with one opened by that same address.
		device = DBLDevice.open(iface);
		dblsock = DBLSocket.do_open(this.device, this, 0);
	}
	
	public static DBLChannel open(InetAddress addr)
	throws IOException
	{
		return new DBLChannel(DBLChannel.myprovider, addr);
	}
	
	public static DBLChannel open(String iface)
	throws IOException
	{
		return new DBLChannel(DBLChannel.myprovider, iface);
	}

	public void implCloseSelectableChannel()
	throws IOException
	{
		// The socket is closed before the device it was opened on; device.close drops only one
		// reference, so other channels on the same address keep the native device open.
		dblsock.close();
		device.close();
	}
	
	/**
	 * Gathering write: each buffer in srcs[offset .. offset+length-1] goes out as its own datagram
	 * to the connected target, and the result is the sum of the per-buffer counts. For offset 1
	 * and length 2 on a three-buffer array, srcs[1] and srcs[2] are sent. A negative count from
	 * any send stops the loop with an IOException, and buffers sent before it stay sent.
	 */
	public long write(ByteBuffer[] srcs, int offset, int length)
	throws IndexOutOfBoundsException, IOException
	{
		if ((offset + length) > srcs.length) {
			throw new IndexOutOfBoundsException();
		}
		if (this.isconnected == false) {
			throw new IOException("Channel not connected");
		}
		int i = offset;
		int len = 0;
		int rc = 0;
		while (i < (offset + length)) {
			rc = send(srcs[i++], this.connect_target);
			if (rc < 0) {
				throw new IOException("error sending data");
			}
			len += rc;
		}
		return len;
	}
	
	/**
	 * Single-buffer form of write; it needs a prior connect, because the target comes only from
	 * connect_target.
	 */
	public int write(ByteBuffer src)
	throws IOException
	{
		int rc;
		if (this.isconnected == true) {
			rc = send(src, this.connect_target);
		}
		else {
			throw new IOException("Channel not connected");
		}
		return rc;
	}
	
	public long read(ByteBuffer[] dsts, int offset, int length)
	throws IOException
	{
		throw new IOException("DBLChannel.read(buf, int, int) not implemented");
	}
	
	/**
	 * Returns the byte count as the advance of buf's position across receive, so a position of 10
	 * that ends at 74 gives 64. When receive returns no sender address, the result is 0.
	 */
	public int read(ByteBuffer buf)
	throws IOException
	{
		int pos = buf.position();
		if (receive(buf) == null) {
			return 0;
		}
		return buf.position() - pos;
	}
	
	/**
	 * Turns the socket's SocketException into an IOException that carries only its text, as the
	 * DatagramChannel signature requires; receive does the same.
	 */
	public int send(ByteBuffer src, SocketAddress target)
	throws IOException
	{
		try {
		return dblsock.send(src, target);
		}
		catch (SocketException ex) {
			throw new IOException(ex.toString());
		}
	}

	public SocketAddress receive(ByteBuffer dst)
	throws IOException
	{
		try {
			return dblsock.receive(dst);
		}
		catch (SocketException ex) {
			throw new IOException(ex.toString());
		}
	}
	
	public DBLChannel disconnect()
	{
		// Only the flag changes and no native call is made; write then fails until connect is
		// called again.
		isconnected = false;
		return this;
	}
	
	public DBLChannel connect(SocketAddress addr)
	{
		// The target is recorded in this object only; no native connect is made and the address is
		// not checked, so no error appears until send itself fails.
		isconnected = true;
		this.connect_target = addr;
		return this;
	}
	
	public boolean isConnected()
	{
		return isconnected;
	}
	
	public DBLChannel bind(SocketAddress local)
	throws IOException
	{
		dblsock.bind(local);
		return this;
	}
	
	public SocketAddress getLocalAddress()
	{
		return dblsock.getLocalSocketAddress();
	}
	
	public SocketAddress getRemoteAddress()
	{
		return isconnected ? connect_target : null;
	}
	
	/**
	 * DBL offers no socket options or MembershipKey here; its multicast join is DBLSocket.mcast_join.
	 */
	public <T> DBLChannel setOption(SocketOption<T> name, T value)
	{
		throw new UnsupportedOperationException("DBLChannel.setOption not implemented");
	}
	
	public <T> T getOption(SocketOption<T> name)
	{
		throw new UnsupportedOperationException("DBLChannel.getOption not implemented");
	}
	
	public Set<SocketOption<?>> supportedOptions()
	{
		throw new UnsupportedOperationException("DBLChannel.supportedOptions not implemented");
	}
	
	public MembershipKey join(InetAddress group, NetworkInterface interf)
	{
		throw new UnsupportedOperationException("DBLChannel.join not implemented");
	}
	
	public MembershipKey join(InetAddress group, NetworkInterface interf, InetAddress source)
	{
		throw new UnsupportedOperationException("DBLChannel.join not implemented");
	}
	
	public DBLSocket socket() {
		return dblsock;
	}
	
	/**
	 * Empty: the superclass records the blocking mode, but the mode is not passed to the socket.
	 */
	public void implConfigureBlocking(boolean block)
	{
	}
	
	/**
	 * Native socket handle, which DBLSelectorImpl registers with its native selector and gets back
	 * when this channel is ready.
	 */
	public int get_handle() {
		return dblsock.get_handle();
	}
	
	public String toString() {
		return "DBLChannel[dev=" + ((device == null) ? "null" : device.get_handle())
		+ ", sock=" + ((dblsock == null) ? "null" : dblsock.get_handle()) + "]";
	}
}
