package dalronia;

import java.nio.ByteBuffer;

// JNI declaration for DBL-UDP from Java

public class RawDBLJNI {

    /**
     * The usual Ethernet payload size.
     */
    public static final int DBL_MTU = 1500;

    // Default maximum receive queue length
    public static final int DBL_DFLT_MAX_RXQUEUE = 262144;

    ///////////////////////////////////////////////////////////////////////////
    // Bind flags
    ///////////////////////////////////////////////////////////////////////////

    // REUSEADDR semantics
    public static final int DBL_BIND_REUSEADDR = 0x02;

    // Duplicate kernel port
    public static final int DBL_BIND_DUP_KERNEL = 0x04;

    // Don't allow unicast (if you only want to receive multicast data)
    public static final int DBL_BIND_NO_UNICAST = 0x08;

    // Receive broadcast packets
    public static final int DBL_BIND_BROADCAST = 0x010;

    ///////////////////////////////////////////////////////////////////////////
    // UDP recv flags
    ///////////////////////////////////////////////////////////////////////////

    public static final int DBL_RECV_DEFAULT = 0;
    /**
     * These are distinct values, not bit flags, so only one of them applies to each receive call.
     */
    public static final int DBL_RECV_NONBLOCK = 1;
    public static final int DBL_RECV_BLOCK = 2;
    public static final int DBL_RECV_PEEK = 3;

    static {

        // Runs when the class loads; a missing native library throws UnsatisfiedLinkError from the
        // first use.
        System.loadLibrary("DBLJNI");

    }

    // Open a dalronia device on the given ip address.
    // Returns the device handle, or a negative error code.
    public synchronized native int dbl_open(java.lang.String address);

    // Look up the ip address of an interface
    public synchronized native int dbl_iface_to_ipaddr(java.lang.String iface, byte[] bytes);

    // Close down this instance of dalronia
    public native int dbl_close(int dhdi);

    // Bind a port on the device; returns the channel handle or a negative error code
    public native int dbl_bind( int dhdi, String address, int flags, int port_num );
    /**
     * Convenience overload that passes a null address, as DalroNiaDevice.bind does.
     */
    public int dbl_bind( int dhdi, int flags, int port_num )
    {
        return this.dbl_bind(dhdi, null, flags, port_num);
    }

    // Let go all bindings 
    public native int dbl_unbind( int dcdi );

    // Join a multicast group on this channel
    public native int dbl_mcast_join( int dcdi, String address );

    // Leave a multicast group on this channel
    public native int dbl_mcast_leave( int dcdi, String address );

    /**
     * retbytes must hold at least 14 bytes; the return value is the channel handle, 0 when nothing
     * arrived, or -1 on error.
     */
    public native int dbl_recvfrom( int dhdi, int flags, ByteBuffer buf, 
                                    int pos, int limit, byte[] retbytes );

    public native int dbl_send_connect( int dcdi, String dest_ip, int dest_port, int flags);

    public native int dbl_send_disconnect( int confd);

    public native int dbl_send( int confd, ByteBuffer buf, 
                                    int pos, int limit );

    public native int dbl_sendto( int dcdi, byte[] dstIP, int port, 
                                    ByteBuffer buf, int pos, int limit );

    public native int dbl_selector_create();

    public native int dbl_select( int selectfd, int mode );

    public native int dbl_register( int selectfd, int confd );

    /**
     * src_address receives four address bytes and a two-byte port; the return value is the byte
     * count, 0 when empty, or negative on error.
     */
    public native int dbl_receive( int confd,
                                   ByteBuffer buf, int pos, int limit,
                                   byte[] src_address );

    // Get the bound address of the given DCDI
    public native int dbl_getaddress( int dcdi, byte[] ipaddr );

    // Get max user receive queue length
    public native int dbl_get_max_rxqueue( int dcdi );
    // Set max user rx queue length
    public native int dbl_set_max_rxqueue( int dcdi, int max_queued );

}
