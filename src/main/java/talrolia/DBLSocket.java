package talrolia;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * A DatagramSocket whose operations go to the native DBL library, keyed by the integer handle dcdi
 * that dbl_bind returns.
 */
public class DBLSocket extends DatagramSocket {

    /**
     * Shared by every DBLSocket and created lazily by do_open, so close, bind and the other calls
     * assume do_open has run at least once.
     */
    private static DBLJNI jni = null;

    // Maintain a dynamic array of active DBLSockets
    private static int num_sockets = 0;
    /**
     * Indexed by dcdi so get_socket can map a native handle back to its socket; num_sockets is the
     * array length, not the count of live sockets.
     */
    private static DBLSocket[] socket_array = null;

    // Grow the socket array by a fixed amount
    private void more_sockets()
    {
        // Grows by a fixed 100 slots, so a dcdi more than 100 past the current length would still
        // be out of range after one call.
        int extra = 100;
        // For example, growing from 100 slots gives 200; the slots already held are copied and the
        // new ones start null.
        int new_total = num_sockets + extra;
        DBLSocket[] updated_array = new DBLSocket[new_total];
        for (int i=0; i < num_sockets; i++)
        {
            updated_array[i] = socket_array[i];
        }
        socket_array = updated_array;
        num_sockets = new_total;
    }

    // Enforce use of do_open to create a socket
    public static DBLSocket do_open( DBLDevice dbl,
                                   DBLChannel channel, int old_port )
                                   throws SocketException {

        // Create the JNI object if it doesn't exist
        if (jni == null)
        {
            jni = new DBLJNI();
        }

        // Check for non-null DBLDevice
        if (dbl == null)
        { throw new SocketException("Cannot open socket without device"); }

        // The zero-arg constructor leaves init_done false; only the fields set here make the
        // socket usable by bind.
        DBLSocket dblsocket = new DBLSocket(); 
        dblsocket.device    = dbl;  // Assign DBL device
        dblsocket.channel   = channel; // Associate socket with channel
        // -1 marks the socket as unbound; close, getLocal* and the setters that must precede bind
        // all test for it.
        dblsocket.dcdi      = -1;  // Not bound yet
        dblsocket.init_done = true;  // Not created in normal manner
        dblsocket.reuseaddr = false;
        dblsocket.dup_kernel = false;
        // Default to DBL standard recv queue
        dblsocket.max_rx_queued = DBLJNI.DBL_DFLT_MAX_RXQUEUE;

        // The result is not yet in socket_array; it is registered only when bind obtains a dcdi.
        return dblsocket;
    }

    // Override the DatagramSocket constructors
    // These functions don't need to do anything

    public DBLSocket(DBLDevice dbl, DBLChannel channel, int old_port) throws SocketException {
        // The constructors never set init_done, so bind on a socket made this way returns without
        // doing anything.
        super(); }

    public DBLSocket(DBLDevice dbl, DBLChannel channel) throws SocketException {
        super(); }

    public DBLSocket(DBLDevice dbl) throws SocketException {
        super(); }

    public DBLSocket(int port) throws SocketException {
        super(); }

    public DBLSocket() throws SocketException {
        super(); }

    @Override  // Close the socket - free the DBL resources
    public void close() {
        // A socket that is not bound is skipped, so calling close twice unbinds only once.
        if (this.dcdi != -1)
        {
            jni.dbl_unbind(this.dcdi);
            // Clears the slot so that get_socket returns null for this handle after close.
            DBLSocket.socket_array[this.dcdi] = null;
            this.dcdi = -1;
        }
        // Releases the kernel socket that the DatagramSocket constructor opened
        super.close();
    }

    @Override // Bind a socket to a socket address
    public void bind(SocketAddress socket_address) throws SocketException
    {
        // Filled by dbl_getaddress as four address bytes followed by a two-byte big-endian port.
        byte[] retbytes = { 0,0, 0,0,0,0 };

        // DBLSockets created using zero-arg constructor are effectively dead
        // They must be created using DBLSocket::do_open or DBLChannel::<open call>
        // Trying to change modes once created won't work
        if (!init_done) { return; }

        // Any SocketAddress other than InetSocketAddress throws ClassCastException here.
        InetSocketAddress bindaddr = (InetSocketAddress)socket_address;

        // If already bound, unbind first
        if (this.dcdi != -1) {
            jni.dbl_unbind( this.dcdi );
            // Guards the array write below in case the old handle lies beyond the current array
            // length.
            if (this.dcdi >= num_sockets) { more_sockets(); }
            socket_array[this.dcdi] = null;
            this.dcdi = -1;
        }


        // Bind: Get handle to DBL device family
        // Set bind flags, based on previous calls to setReuseAddr or setSocketShare
        int bind_flags = DBLJNI.DBL_BIND_BROADCAST;
        if (this.reuseaddr) { bind_flags |= DBLJNI.DBL_BIND_REUSEADDR; }
        if (this.dup_kernel) { bind_flags |= DBLJNI.DBL_BIND_DUP_KERNEL; }  // share port with kernel
        int port_num = bindaddr.getPort();
        // A negative result is a negated errno; on that path the old binding is already released
        // and the socket is left unbound.
        int result = jni.dbl_bind(this.device.get_handle(), // DBL device family
                                  port_num, bind_flags);
        if (result < 0)
        {
            throw new SocketException("dbl_bind("+bindaddr + ") fails, errno=" + -result );
        }
        this.dcdi = result;

        // Set the bound address
        jni.dbl_getaddress(this.dcdi, retbytes);
        byte addrbytes[] = new byte[4];
        addrbytes[0] = retbytes[0]; addrbytes[1] = retbytes[1];
        addrbytes[2] = retbytes[2]; addrbytes[3] = retbytes[3];
        InetAddress inet_addr = null;
        try
        {
            inet_addr = InetAddress.getByAddress(addrbytes);
        }
        catch (UnknownHostException e) { throw new SocketException("Unknown host"); }

        // Even if the application has port 0, the OS will bind to some port number
        // This will return the assigned port, may differ from application port
        int assigned_port = (retbytes[4]&0xFF)*256 + (retbytes[5]&0xFF);
        // The port is rebuilt big-endian; for example bytes 0x1F and 0x90 give 31*256+144 = 8080.
        bind_address = new InetSocketAddress(inet_addr, assigned_port);

        // Expand the socket array if it's not big enough
        if (this.dcdi >= num_sockets)
        { more_sockets(); }
        // Associate the channel handle with this socket
        DBLSocket.socket_array[this.dcdi] = this;

        // Applies the queue limit set by do_open or setReceiveBufferSize; a failure here leaves
        // the socket bound and registered.
        int rc = DBLSocket.jni.dbl_set_max_rxqueue(dcdi, max_rx_queued);
        if (rc < 0) {
	    throw new SocketException("Error "+rc+" from dbl_set_max_rxqueue("
	        + max_rx_queued + ")"); }
    }



    // Send data to another socket
    public int send(ByteBuffer src, SocketAddress dest_socket_address) throws SocketException
    {
        // The raw four-byte address and the position-to-limit range of src go to native code; the
        // return value is passed back unchecked.
        InetSocketAddress dest_ip_and_port = (InetSocketAddress)dest_socket_address;
        // Pass target address in raw form
        return DBLSocket.jni.dbl_sendto( this.dcdi, 
                             dest_ip_and_port.getAddress().getAddress(),
                             dest_ip_and_port.getPort(),
                             src, src.position(), src.limit() );
    }



  // Return the owning channel
  @Override public DBLChannel getChannel() { return this.channel; }

  // Fetch Socket by channel handle
  public static DBLSocket get_socket(int dcdi) { return DBLSocket.socket_array[dcdi]; }

  // Get the channel handle of this Socket
  public int get_handle() { return this.dcdi; }

  // Bound address 
  private InetSocketAddress bind_address;

  // We implement the send/receive functions for emulated "datagram socket channel" 
  // using single buffer functions. The SocketAddress is always an InetSocketAddress.

  // Receive data from another socket. Returns the sender's socket address.
  public SocketAddress receive(ByteBuffer dest) throws SocketException
  {
      // Returns null when nothing is available, so a caller needs a null check before using the
      // sender address.
      InetAddress inet_addr;
      try {
            byte[] retbytes = { 0, 0, 0, 0, 0, 0 };
            int pos = dest.position();
            // Return value is number of bytes available
            // retbytes gets raw form of sender's (ip address/2-byte port)
            int rc = jni.dbl_receive( this.dcdi,      // Bound channel handle
                                      dest, pos,      // Dest address, start, limit
                                      dest.limit(),   // End of the space to fill
                                      retbytes );    // Receive sender address
            // A negative rc is an error; zero means no datagram and leaves the buffer untouched.
            if (rc < 0) { throw new SocketException("DBL recvfrom failed"); }
            if (rc == 0) { return null; }  // Nothing to receive

            // Extract to an InetSocketAddress
            byte addrbytes[] = new byte[4];
            addrbytes[0] = retbytes[0]; addrbytes[1] = retbytes[1];
            addrbytes[2] = retbytes[2]; addrbytes[3] = retbytes[3];
            inet_addr = InetAddress.getByAddress(addrbytes);
            int retport = (retbytes[4]&0xFF)*256 + (retbytes[5]&0xFF);
            InetSocketAddress sockaddr = new InetSocketAddress( inet_addr, retport );

            // Advance position past the received data
            dest.position(pos+rc);
            return sockaddr;

          }  catch (UnknownHostException e) { throw new SocketException("Unknown host"); }

  }



   // Set user-level receive buffer size.
   private int max_rx_queued;
   /**
    * The size is checked and applied natively before it is stored, so on error the previous value
    * remains in place.
    */
   @Override 
   public void setReceiveBufferSize(int size) throws SocketException, IllegalArgumentException {
  
      if (size <= 0) { throw new IllegalArgumentException("Bad size: " + size); }

      // This uses the current dcdi, which is -1 before bind; the stored value is applied again
      // when bind runs.
      int rc = jni.dbl_set_max_rxqueue(dcdi, size);
      if (rc < 0) {
	  throw new SocketException("Error "+rc+" from dbl_set_max_rxqueue("
	      + size + ")"); }
      max_rx_queued = size;
   }

   // Get user-level receive buffer size
   @Override public int getReceiveBufferSize() { return max_rx_queued; }

    // Multicast join
    public void mcast_join(InetAddress host) throws IOException {
        String hostname = host.getHostAddress();
        // Any nonzero native result is reported as an IOException.
        if (jni.dbl_mcast_join(dcdi, hostname) != 0)
        {
            throw new IOException("bind failed");
        }
    }

    // Handle to device
    private DBLDevice device;

    // Handle to channel
    private DBLChannel channel;

    // Bound channel offset, -1 when not bound
    private int dcdi = -1;

    // True if this object was created by some means other than zero-arg constructor
    private boolean init_done;

    // REUSEADDR is set by application with setReuseAddr(), to do dbl_bind()
    private boolean reuseaddr;

    // Share the port with the kernel
    private boolean dup_kernel;

    @Override public String toString() {
        return "DBLSocket[dcdi=" + this.dcdi + "]"; }

    // We implement bind() only, so these just set something
    // As long as they are called before bind(SocketAddr), we'll use the value when binding
    @Override public void setReuseAddress(boolean on) throws SocketException {
        // The flag is read only inside bind, so it must be set while the socket is still unbound.
        if (this.dcdi != -1) { throw new SocketException("setReuseAddr must precede bind"); }
        this.reuseaddr = on;
    }
    @Override public boolean getReuseAddress() { return this.reuseaddr; }

    // Custom DataGram call
    // Call BEFORE dbl_bind to specify NON-exclusive port access
    public void setSocketShare(boolean on) throws SocketException  {
        if (this.dcdi != -1) { throw new SocketException("setSocketShare must precede bind"); }
        this.dup_kernel = on; }

   // Local address values are only known after bind
   @Override public int getLocalPort() { 
       // bind_address is set only after a successful dbl_bind, so it is read only while dcdi is
       // valid.
       if (this.dcdi != -1) { return this.bind_address.getPort(); }
       return 0; 
   }
   @Override public InetAddress getLocalAddress() { 
       if (this.dcdi != -1) { return this.bind_address.getAddress(); }
       return null;
       }
   @Override public SocketAddress getLocalSocketAddress() { 
       if (this.dcdi != -1) { return this.bind_address; }
       return null; }

   /**
    * Every bind includes the broadcast flag, so this always reports true.
    */
   @Override public boolean getBroadcast() { return true; }

}
