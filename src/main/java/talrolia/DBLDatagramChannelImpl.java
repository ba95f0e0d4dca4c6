/*
 * Wraps a DatagramChannel from the platform's default provider and forwards each DatagramChannel
 * operation to it, while presenting itself as a channel of DBLSelectorProviderImpl.
 * DBLSelectorImpl registers the inner channel on its own default selector, with this wrapper as
 * the attachment, and maps ready inner keys back to the wrapper's key. Methods that return a
 * channel return this wrapper rather than the inner channel, so callers keep working with the
 * wrapper.
 */
package talrolia;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketOption;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

/* this class is used by DBLSelectorProviderImpl in any case where real NIO is
	requested instead of DBL */

public class DBLDatagramChannelImpl extends DatagramChannel
{
	/**
	 * Opened by the default provider; it owns the socket and all channel state, and this wrapper
	 * keeps nothing beyond references.
	 */
	private DatagramChannel real_dgram;
	private DBLSelectorProviderImpl myprovider;
	private SelectorProvider dflt_sp;
	
	/**
	 * The provider must be a DBLSelectorProviderImpl, since the cast fails otherwise; its def_sp
	 * supplies the default provider that creates the inner channel.
	 */
	protected DBLDatagramChannelImpl(SelectorProvider sp)
	throws IOException
	{
		super(sp);
		myprovider = (DBLSelectorProviderImpl) sp;
		dflt_sp = myprovider.def_sp();
		real_dgram = dflt_sp.openDatagramChannel();
	}
	
	public long write(ByteBuffer[] srcs, int offset, int length)
	throws IOException
	{
		return real_dgram.write(srcs, offset, length);
	}
	
	public int write(ByteBuffer src)
	throws IOException
	{
		return real_dgram.write(src);
	}
	
	public long read(ByteBuffer[] dsts, int offset, int length)
	throws IOException
	{
		return real_dgram.read(dsts, offset, length);
	}
	
	public int read(ByteBuffer buf)
	throws IOException
	{
		return real_dgram.read(buf);
	}
	
	public int send(ByteBuffer src, SocketAddress target)
	throws IOException
	{
		return real_dgram.send(src, target);
	}

	public SocketAddress receive(ByteBuffer dst)
	throws IOException
	{
		return real_dgram.receive(dst);
	}
	
	public DatagramChannel disconnect()
	throws IOException
	{
		real_dgram.disconnect();
		return this;
	}
	
	public DatagramChannel connect(SocketAddress addr)
	throws IOException
	{
		real_dgram.connect(addr);
		return this;
	}
	
	public boolean isConnected()
	{
		return real_dgram.isConnected();
	}
	
	public DatagramSocket socket() {
		return real_dgram.socket();
	}
	
	/**
	 * Called by the superclass's configureBlocking; forwarding keeps the inner channel, which is
	 * the one registered with a selector, in the same mode.
	 */
	public void implConfigureBlocking(boolean block)
	throws IOException
	{
		real_dgram.configureBlocking(block);
	}
	
	public void implCloseSelectableChannel()
	throws IOException
	{
		// Closing the inner channel also cancels its registration on the selector's default
		// selector, as NIO does for any closed channel.
		real_dgram.close();
	}
	
	public DatagramChannel bind(SocketAddress local)
	throws IOException
	{
		real_dgram.bind(local);
		return this;
	}
	
	public SocketAddress getLocalAddress()
	throws IOException
	{
		return real_dgram.getLocalAddress();
	}
	
	public SocketAddress getRemoteAddress()
	throws IOException
	{
		return real_dgram.getRemoteAddress();
	}
	
	public <T> DatagramChannel setOption(SocketOption<T> name, T value)
	throws IOException
	{
		real_dgram.setOption(name, value);
		return this;
	}
	
	public <T> T getOption(SocketOption<T> name)
	throws IOException
	{
		return real_dgram.getOption(name);
	}
	
	public Set<SocketOption<?>> supportedOptions()
	{
		return real_dgram.supportedOptions();
	}
	
	public MembershipKey join(InetAddress group, NetworkInterface interf)
	throws IOException
	{
		return real_dgram.join(group, interf);
	}
	
	public MembershipKey join(InetAddress group, NetworkInterface interf, InetAddress source)
	throws IOException
	{
		return real_dgram.join(group, interf, source);
	}
	
	/**
	 * Used by DBLSelectorImpl.register and DBLSelectionKeyImpl.interestOps to reach the channel
	 * that is actually registered on the default selector.
	 */
	protected DatagramChannel real_chan()
	{
		return real_dgram;
	}
}
