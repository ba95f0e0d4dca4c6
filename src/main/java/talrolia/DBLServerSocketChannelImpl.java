package talrolia;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

public class DBLServerSocketChannelImpl extends ServerSocketChannel
{
	private ServerSocketChannel real_serv;
	private DBLSelectorProviderImpl myprovider;
	private SelectorProvider dflt_sp;
	
	protected DBLServerSocketChannelImpl(SelectorProvider sp)
	throws IOException
	{
		super(sp);
		myprovider = (DBLSelectorProviderImpl) sp;
		dflt_sp = myprovider.def_sp();
		real_serv = dflt_sp.openServerSocketChannel();
	}
	
	/**
	 * The accepted channel is wrapped so that a selector from this provider recognises it.
	 */
	public SocketChannel accept()
	throws IOException
	{
		SocketChannel sc = real_serv.accept();
		SocketChannel ds =
			new DBLSocketChannelImpl(myprovider, sc);
		return ds;
	}
	
	public ServerSocket socket()
	{
		return real_serv.socket();
	}
	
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
	 * Gives access to the inner channel. DBLSelectorImpl.register accepts only datagram and socket
	 * wrappers.
	 */
	protected ServerSocketChannel real_chan()
	{
		return real_serv;
	}
}
