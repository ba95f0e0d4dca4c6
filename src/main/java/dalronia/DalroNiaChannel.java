package dalronia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * A thin handle over one bound DBL channel, identified by the dcdi that dbl_bind returns.
 */
public class DalroNiaChannel {

  // This is the access to the native library
  static RawDBLJNI jni; 

  // Maintain a dynamic array of active DBL channels
  private static DalroNiaChannel[] chan_array = new DalroNiaChannel[100]; 

  // Handle for DBL channel
  private int dcdi; 

  // Attach user-context to a Channel
  public Object user_context;

  // Constructor
  public DalroNiaChannel( int handle, Object uctx ) {
    // Construct the object and save caller's object context
    if (this.jni == null) {
      // The JNI object is shared through a static field and set lazily by the first constructor
      // call.
      this.jni = new RawDBLJNI(); }
    this.dcdi = handle;
    this.user_context = uctx; 
  }

  // Get the user context passed in to this channel
  public Object context() { return this.user_context; }

  // Connect a Channel to a target
  public int send_connect( SocketAddress target_addr,
                           int custom_opt ) 
                           throws IOException { 
     InetSocketAddress inet_addr = (InetSocketAddress)target_addr;

     // Pull apart the address into ip address & port
     int port_num = inet_addr.getPort();
     // The address goes to native code as a dotted string, unlike sendto, which passes raw bytes.
     String iaddr = inet_addr.getAddress().getHostAddress();     

     // Make native call and check result 
     int result = this.jni.dbl_send_connect( dcdi, iaddr, port_num, custom_opt);
     // Negative results are negated errnos; other values are returned as the connection handle for
     // send and send_disconnect.
     if (result < 0) { 
       throw new SocketException("send_connect, C errno = " + (-result)); }

     return result; }

  // Connect a Channel to a target, but with default send/recv options
  public int send_connect( SocketAddress target_addr ) throws IOException { 
    // Option value 0 selects the default send and receive behavior.
    return this.send_connect( target_addr, 0); }

  // Close the connect associated with a socket and release resources
  // NO confirmation is returned
  public void send_disconnect( int handle ) {
    // The native return value is discarded, so a failure is not reported.
    this.jni.dbl_send_disconnect( handle ); }

  // Send data to another socket / channel - single buffer
  public int send( int handle,                    // Get handle for connected socket
                   ByteBuffer source ) {

    // Return value is number of bytes actually sent
    return this.jni.dbl_send( handle, 
                              source, source.position(), source.limit() ); }

  // Send data to another socket - single datagram
  public int sendto( SocketAddress target_addr,   // Dest address, e.g. port#@IP
                     ByteBuffer source ) {        // Data to send

     InetSocketAddress inet_addr = (InetSocketAddress)target_addr;

     // Return value is number of bytes actually sent
     return this.jni.dbl_sendto( this.dcdi, 
                                 inet_addr.getAddress().getAddress(),
                                 inet_addr.getPort(),
                                 source, source.position(), source.limit() ); }

    // Unbind family handle when done
    public void unbind()  throws IOException {
        // Any nonzero native result counts as failure.
        if (this.jni.dbl_unbind(dcdi) != 0)
        {
            throw new IOException("unbind failed");
        }
    }

    // Join a multicast group
    public void mcast_join(InetAddress host, Object context) throws IOException {
        // The context argument is ignored; this overload prints a notice and then joins.
        System.out.println("DalroNiaChannel.mcast_join() no longer takes context");
        this.mcast_join(host);
    }
    public void mcast_join(InetAddress host) throws IOException {
        String hostname = host.getHostAddress();
        if (this.jni.dbl_mcast_join(dcdi, hostname) != 0)
        {
            throw new IOException("bind failed");
        }
    }

    // Leave a multicast group
    public void mcast_leave(InetAddress host) throws IOException {
        String hostname = host.getHostAddress();
        if (this.jni.dbl_mcast_leave(dcdi, hostname) != 0)
        {
            throw new IOException("unbind failed");
        }
    }

}
