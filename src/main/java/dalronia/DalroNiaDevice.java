package dalronia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Opens a DBL device family and keeps static handle-indexed tables of devices and channels for the
 * receive path.
 */
public class DalroNiaDevice {

  /**
   * Created by the constructor, or by open(String) if it is still missing.
   */
  private static RawDBLJNI jni; 

  // Maintain a dynamic array of active DBL devices
  private static int num_devices = 0;
  private static DalroNiaDevice[] device_array = null;

  private void more_devices()
  {
      int i;
      int extra = 100;
      // Grows by a fixed 100 slots, so a handle more than 100 past the length would still
      // overflow.
      int new_total = num_devices + extra;
      DalroNiaDevice[] updated_array = new DalroNiaDevice[new_total];
      for (i=0; i < num_devices; i++)
      {
          updated_array[i] = device_array[i];
      }
      device_array = updated_array;
      num_devices = new_total;
  }

  // Maintain a dynamic array of active DBL channels
  private static int num_channels = 0;
  private static DalroNiaChannel[] channel_array = null;

  private void more_channels()
  {
      int i;
      int extra = 100;
      int new_total = num_channels + extra;
      DalroNiaChannel[] updated_array = new DalroNiaChannel[new_total];
      for (i=0; i < num_channels; i++)
      {
          updated_array[i] = channel_array[i];
      }
      channel_array = updated_array;
      num_channels = new_total;
  }

  /**
   * Not used by the methods here.
   */
  private SocketAddress connect_target;

  // Family handle to this DBL device
  private int dhdi;

  // Connection and open state
  private boolean isconnected;
  private boolean isopen;

  /**
   * The JNI object is shared, so only the first instance creates it.
   */
  public DalroNiaDevice() {
    // Create the JNI object if needed
    if (this.jni == null) {
      this.jni = new RawDBLJNI();
    }
  }

  public void open( SocketAddress target_addr ) throws IOException {
    // Pull apart the address into ip address & port
    InetSocketAddress inet_addr = (InetSocketAddress)target_addr;
    String iaddr = inet_addr.getAddress().getHostAddress();     

    // Make native call, store the handle and check result 
    int result = this.jni.dbl_open( iaddr );
    // The handle is stored before the check, so on failure dhdi keeps the negative code.
    this.dhdi = result;
    if (result < 0) { 
      throw new SocketException("Cannot open DBL, C errno = " + (-result)); }

    // Expand the device array if it's not big enough
    if (this.dhdi >= num_devices) { this.more_devices(); }

    // Associate DBL handle with array offset of this DBL Device
    device_array[this.dhdi] = this;

    this.isopen = true; 
  }

  // Open a device by specifying DBL-capable interface
  // The interface is converted to its ip address through JNI
  public void open( String iface ) throws IOException {

     // Look up the interface's ip address
     byte addrbytes[] = new byte[4];
     // Needed because open(String) calls jni directly before dbl_open.
     if (this.jni == null) {
       this.jni = new RawDBLJNI();
     }
     int rc = jni.dbl_iface_to_ipaddr(iface, addrbytes );
     if (rc != 0)
     {
       throw new SocketException("Cannot find interface "+iface+", error="+rc);
     }

     // Assemble the DBL "family" address argument from the interface ip address
     String iaddr = (addrbytes[0]&0xFF) + "." + (addrbytes[1]&0xFF) + 
                    "." + (addrbytes[2]&0xFF) + "." + (addrbytes[3]&0xFF);
     // Make native call, store the handle and check result 
     int result = this.jni.dbl_open( iaddr );
     this.dhdi = result;
     if (result < 0) { 
         throw new SocketException("Cannot open DBL, C errno = " + (-result)); }

     // Expand the device array if it's not big enough
     if (this.dhdi >= num_devices) { this.more_devices(); }

     // Associate DBL handle with array offset of this DBLDevice
     device_array[this.dhdi] = this;

     this.isopen = true; 
  }

  // Bind() requires us to specify 
  // - the bind flags (e.g., unicast, multicast or both)
  // - the port number
  // - a user-specified context to be stored here
  // Returns a channel
  public DalroNiaChannel bind( int flags, int port, Object context ) 
                                throws IOException {
      // Pass family handle to C call
      int result = this.jni.dbl_bind( this.dhdi, null, flags, port );
      if (result < 0) { 
        throw new SocketException("Cannot bind DBL, C errno = " + (-result)); }

      // Make sure array is big enough
      if (result >= this.num_channels) { more_channels(); }
       
      // Bind successful, create a channel to encapsulate this effort
      channel_array[result] = new DalroNiaChannel( result, context );
      return channel_array[result]; 
  }

  // bind_addr() requires us to specify 
  // - the address object
  // - the bind flags (e.g., unicast, multicast or both)
  // - the port number
  // - a user-specified context to be stored here
  // Returns a channel
  public DalroNiaChannel bind_addr( SocketAddress address, int flags, int port, Object context ) 
                                throws IOException {

      // Extract address from SocketAddress
      InetSocketAddress inet_addr = (InetSocketAddress)address;
      String iaddr = inet_addr.getAddress().getHostAddress();     

      // Pass family handle to C call
      int result = this.jni.dbl_bind( this.dhdi, iaddr, flags, port );
      if (result < 0) { 
        throw new SocketException("Cannot bind DBL, C errno = " + (-result)); }

      // Make sure array is big enough
      if (result >= this.num_channels) { more_channels(); }
       
      // Bind successful, create a channel to encapsulate this effort
      channel_array[result] = new DalroNiaChannel( result, context );
      return channel_array[result]; 
  }

  // Standard C-compatible recvfrom
  public DalroNiaRecvReturn recvfrom(ByteBuffer dest) throws IOException {
      return this.recvfrom(dest, RawDBLJNI.DBL_RECV_DEFAULT);
  }
  public DalroNiaRecvReturn recvfrom(ByteBuffer dest, int flags) throws IOException {

      try {
        // Retbytes receives the datagram's source address+port AND 
        //   the dest address+port for the channel for the dgram AND
        //   the byte count
        byte[] retbytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // Return value is the receiving channel's handle, 0 if nothing received
        int rc = this.jni.dbl_recvfrom( this.dhdi, flags,     // Device Family Handle, recv flags, 
                                        dest, dest.position(), //   Dest address, start, 
                                        dest.limit(), // End of the space to fill
                                        retbytes );    // Receive sender, plus 
         // Only -1 is treated as an error; other negative values would index channel_array below.
         if (rc == -1) { 
            throw new IOException("DBL recvfrom failed"); }
         if (rc == 0) {
            return null; }

         // Extract to an InetSocketAddress
         byte srcbytes[] = new byte[4];
         srcbytes[0] = retbytes[0]; srcbytes[1] = retbytes[1];
         srcbytes[2] = retbytes[2]; srcbytes[3] = retbytes[3];
         InetAddress srcaddr = InetAddress.getByAddress(srcbytes);
         // Ports and the byte count are big-endian; for example 0x05 and 0xDC give 1500.
         int retport = (retbytes[4]&0xFF)*256 + (retbytes[5]&0xFF);
         InetSocketAddress src_sockaddr = new InetSocketAddress( srcaddr, retport );

         // Pull out the IP address of this channel at the time of recv
         byte destbytes[] = new byte[4];
         destbytes[0] = retbytes[6]; destbytes[1] = retbytes[7];
         destbytes[2] = retbytes[8]; destbytes[3] = retbytes[9];
         InetAddress destaddr = InetAddress.getByAddress(destbytes);
         int retdestport = (retbytes[10]&0xFF)*256 + (retbytes[11]&0xFF);
         InetSocketAddress dest_sockaddr = new InetSocketAddress( destaddr, retdestport );

        // Number of bytes read
        int num_bytes = (retbytes[12]&0xFF)*256 + (retbytes[13]&0xFF);
        // Position is advanced past the received bytes
        dest.position( dest.position() + num_bytes );

        // Return the socket address of the sender AND the channel object of the 
        // recving socket (assuming we have multiple sockets in our multicast family)
        return new DalroNiaRecvReturn(src_sockaddr, dest_sockaddr, channel_array[rc]);
      }
      catch (UnknownHostException e) { throw new SocketException("Unknown host"); }
  }

  // Standard C-compatible recvfrom
  // Allow wrapper to pass in this memory to save time
  public int recvfrom_static( ByteBuffer dest, int flags, DalroNiaStaticRecvReturn retval) throws IOException {

      try {
        // retval.retdata receives the datagram's source address+port AND 
        //   the dest address+port for the channel for the dgram AND
        //   the byte count

        // Return value is the receiving channel's handle, 0 if nothing received
        int rc = this.jni.dbl_recvfrom( this.dhdi, flags,     // Device Family Handle, recv flags, 
                                        dest, dest.position(), //   Dest address, start, 
                                        dest.limit(), // End of the space to fill
                                        retval.retdata );    // Receive sender, plus 
         if (rc == -1) { 
            throw new IOException("DBL recvfrom failed"); }
         if (rc == 0) {
            return 0; }

         // No InetSocketAddress objects are built here, to save time.
         // The raw addresses are copied out of retval.retdata[].

         retval.src_ip[0] = retval.retdata[0];
	 retval.src_ip[1] = retval.retdata[1];
	 retval.src_ip[2] = retval.retdata[2];
	 retval.src_ip[3] = retval.retdata[3];
         retval.src_port = (retval.retdata[4]&0xFF)*256 + (retval.retdata[5]&0xFF);

	 retval.dest_ip[0] = retval.retdata[6];
	 retval.dest_ip[1] = retval.retdata[7];
	 retval.dest_ip[2] = retval.retdata[8];
	 retval.dest_ip[3] = retval.retdata[9];
         retval.dest_port = (retval.retdata[10]&0xFF)*256 + (retval.retdata[11]&0xFF);

        // Number of bytes read
        int num_bytes = (retval.retdata[12]&0xFF)*256 + (retval.retdata[13]&0xFF);
        // Position is advanced past the received bytes
        dest.position( dest.position() + num_bytes );

        // Return the channel object of the recving socket (assuming we have 
	// multiple sockets in our multicast family)
        retval.channel = channel_array[rc]; 

	// Returns the byte count, unlike recvfrom, which returns the channel; 0 still means nothing
	// was received.
	return num_bytes;
      }
      catch (UnknownHostException e) { throw new SocketException("Unknown host"); }
  }

  // Close DBL family
  public void close() {
     // The native result is ignored, and the device stays in device_array.
     this.jni.dbl_close( this.dhdi );
  }

  // Get the handle for this DBL family
  public int gethandle() { return this.dhdi; }

}
