/*
 * Declares the Java entry points into the native DBL library and the flag values passed to them.
 * The library is loaded once, when the class is initialised, which happens on the first new
 * DBLJNI() in DBLDevice or DBLSelectorImpl. Methods return int status codes or handles, and the
 * callers shown here treat negative returns as errors.
 */
package talrolia;

import java.nio.ByteBuffer;

/**
 * Native bindings to the DBL library
 */
public class DBLJNI
{
	/* IO Flags */
	public final static int		DBL_MTU					= 1500;
	public final static int		DBL_DFLT_MAX_RXQUEUE	= 256*1024;
	/**
	 * The bind flags are separate bits (2, 4, 8, 0x10) and can be combined with OR; for example
	 * REUSEADDR|BROADCAST gives 0x12.
	 */
	public final static int		DBL_BIND_REUSEADDR		= 2;
	public final static int		DBL_BIND_DUP_KERNEL		= 4;
	public final static int		DBL_BIND_NO_UNICAST		= 8;
	public final static int		DBL_BIND_BROADCAST		= 0x10;
	/**
	 * Receive modes are plain values, not bits: NONBLOCK|BLOCK would equal PEEK (3), so exactly
	 * one is passed.
	 */
	public final static int		DBL_RECV_DEFAULT		= 0;
	public final static int		DBL_RECV_NONBLOCK		= 1;
	public final static int		DBL_RECV_BLOCK			= 2;
	public final static int		DBL_RECV_PEEK			= 3;

	
	static {
		// Throws UnsatisfiedLinkError during class initialisation if the DBLJNI library cannot be
		// found on java.library.path.
		System.loadLibrary("DBLJNI");
	}
	
	/**
	 * Only these two native calls are synchronized, on the DBLJNI instance; the others take no
	 * Java lock.
	 */
	public synchronized native int dbl_open(String ipaddr);
	public synchronized native int dbl_iface_to_ipaddr(String iface, byte[] ipaddr);
	public native int dbl_close(int dhdi);
	public native int dbl_bind(int dhdi, String ifaceaddr, int port, int flags);
	/**
	 * Convenience form that binds with a null interface address.
	 */
	public int dbl_bind(int dhdi, int port, int flags)
	{
		return dbl_bind(dhdi, null, port, flags);
	}
	public native int dbl_unbind(int hinfo);
	public native int dbl_mcast_join(int hinfo, String group);
	public native int dbl_mcast_leave(int hinfo, String group);
	public native int dbl_recvfrom(int dhdi, int limit, ByteBuffer data, int offset, int flags, byte[] rxaddr);
	public native int dbl_send_connect(int hinfo, String target_ipv4, int dport, int flags);
	public native int dbl_send_disconnect(int hinfo);
	public native int dbl_send(int hinfo, ByteBuffer data, int offset, int limit);
	public native int dbl_sendto(int hinfo, byte[] target_ipv4, int dport, ByteBuffer data, int offset, int limit);
	public native int dbl_selector_create();
	public native int dbl_select(int selector, int mode);
	public native int dbl_register(int selector, int hdi);
	public native int dbl_receive(int hinfo, ByteBuffer data, int offset, int limit, byte[] rxaddr);
	public native int dbl_getaddress(int hinfo, byte[] return_addr);
	public native int dbl_get_max_rxqueue(int hinfo);
	public native int dbl_set_max_rxqueue(int hinfo, int len);
}
