/*
 * Selector provider that hands out DBLSelectorImpl selectors and wrapper channels whose real work
 * is done by channels from the platform's default provider; pipes come straight from that
 * provider. find_dfltsp finds the default provider lazily and caches it in a static field, and
 * def_sp gives it to the wrappers and the selector so they can open their inner channels and inner
 * selector.
 */
package talrolia;

import java.io.IOException;
import java.net.ProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;

import sun.nio.ch.DefaultSelectorProvider;

public class DBLSelectorProviderImpl extends SelectorProvider 
{
	static private SelectorProvider dfltsp;
	
	static void find_dfltsp()
	{
		if (dfltsp == null) {
			// Takes the provider straight from the JDK-internal
			// sun.nio.ch.DefaultSelectorProvider, so inner channels are platform channels even
			// when this class is the system-wide provider.
			dfltsp = DefaultSelectorProvider.get();
		}
	}
	
	public AbstractSelector openSelector()
	throws IOException
	{
		find_dfltsp();
		return new DBLSelectorImpl(this);
	}
	
	public DatagramChannel openDatagramChannel()
	throws IOException
	{
		find_dfltsp();
		return new DBLDatagramChannelImpl(this);
	}
	
	/**
	 * The protocol family is not passed on; the inner channel is opened with the default
	 * provider's own choice of family.
	 */
	public DatagramChannel openDatagramChannel(ProtocolFamily family)
	throws IOException
	{
		return openDatagramChannel();
	}
	
	/**
	 * Returned unwrapped; DBLSelectorImpl.register accepts only DBLChannel and the datagram and
	 * socket wrappers.
	 */
	public Pipe openPipe()
	throws IOException
	{
		find_dfltsp();
		return dfltsp.openPipe();
	}
	
	public ServerSocketChannel openServerSocketChannel()
	throws IOException
	{
		find_dfltsp();
		return new DBLServerSocketChannelImpl(this);
	}
	
	public SocketChannel openSocketChannel()
	throws IOException
	{
		find_dfltsp();
		return new DBLSocketChannelImpl(this);
	}
	
	public SelectorProvider def_sp()
	{
		find_dfltsp();
		return dfltsp;
	}
}
