/*
 * Wraps a ServerSocketChannel from the default provider and forwards each operation to it, while
 * presenting itself as a channel of DBLSelectorProviderImpl. Accepted connections come back
 * wrapped in DBLSocketChannelImpl with the same provider, so they can be handled like channels
 * opened through openSocketChannel and registered with DBLSelectorImpl.
 */
package talrolia;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

public class DBLServerSocketChannelImpl extends ServerSocketChannel
{
	private ServerSocketChannel real_serv;
	private DBLSelectorProviderImpl myprovider;
	private SelectorProvider dflt_sp;
	
	/**
	 * The provider must be a DBLSelectorProviderImpl, since the cast fails otherwise.
	 */
	protected DBLServerSocketChannelImpl(SelectorProvider sp)
	throws IOException
	{
		super(sp);
		myprovider = (DBLSelectorProviderImpl) sp;
		dflt_sp = myprovider.def_sp();
		real_serv = dflt_sp.openServerSocketChannel();
	}
	
	/**
	 * The accept itself runs on the inner channel, so whether it blocks follows the mode set
	 * through implConfigureBlocking.
	 */
	public SocketChannel accept()
	throws IOException
	{
		return new DBLSocketChannelImpl(myprovider, real_serv.accept());
	}
	
	public ServerSocket socket()
	{
		return real_serv.socket();
	}
	
	/**
	 * Called by the superclass's configureBlocking; forwarding keeps the inner channel, which does
	 * the accepting, in the same mode.
	 */
	public void implConfigureBlocking(boolean b)
	throws IOException
	{
		real_serv.configureBlocking(b);
	}
	
	public void implCloseSelectableChannel()
	throws IOException
	{
		real_serv.close();
	}
	
	/**
	 * The backlog is passed unchanged; a value below 1 asks for the platform default, as
	 * ServerSocketChannel defines.
	 */
	public ServerSocketChannel bind(SocketAddress local, int backlog)
	throws IOException
	{
		real_serv.bind(local, backlog);
		return this;
	}
	
	public SocketAddress getLocalAddress()
	throws IOException
	{
		return real_serv.getLocalAddress();
	}
	
	public <T> ServerSocketChannel setOption(SocketOption<T> name, T value)
	throws IOException
	{
		real_serv.setOption(name, value);
		return this;
	}
	
	public <T> T getOption(SocketOption<T> name)
	throws IOException
	{
		return real_serv.getOption(name);
	}
	
	public Set<SocketOption<?>> supportedOptions()
	{
		return real_serv.supportedOptions();
	}
	
	/**
	 * Gives access to the inner channel that owns the listening socket.
	 */
	protected ServerSocketChannel real_chan()
	{
		return real_serv;
	}
}
