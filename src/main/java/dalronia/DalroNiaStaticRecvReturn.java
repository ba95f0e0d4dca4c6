package dalronia;

/**
 * Holds the raw sender, receiving address and channel from one recvfrom_static call; one object
 * can be reused for every receive.
 */
public class DalroNiaStaticRecvReturn {

  // Public data
  public byte[] retdata;
  public byte[] src_ip;
  public byte[] dest_ip;
  public int src_port;
  public int dest_port;
  public DalroNiaChannel  channel;

  // Constructor
  public DalroNiaStaticRecvReturn() {
     this.retdata = new byte[14];
     this.src_ip = new byte[4];
     this.dest_ip = new byte[4]; }

}
