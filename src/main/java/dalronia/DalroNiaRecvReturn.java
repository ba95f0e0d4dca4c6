/*
 * Bundles one DalroNiaDevice.recvfrom result: the sender's address, the local address it arrived
 * on, and the receiving channel found by handle.
 */
package dalronia;

import java.net.InetSocketAddress;

public class DalroNiaRecvReturn {

  // Public data
  public InetSocketAddress address;
  /**
   * Address and port of the receiving channel at the time of receive, unlike address, which is the
   * sender's.
   */
  public InetSocketAddress dest_address;
  public DalroNiaChannel  channel;

  // Constructor
  public DalroNiaRecvReturn( InetSocketAddress address, InetSocketAddress dest_address, DalroNiaChannel channel ) {
     this.address = address;
     this.dest_address = dest_address;
     this.channel = channel; }

}
