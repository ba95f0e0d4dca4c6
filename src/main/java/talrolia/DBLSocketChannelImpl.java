package talrolia;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

/**
 * A SocketChannel that carries the DBL provider but hands every operation to a channel from the
 * default provider.
 */
public class DBLSocketChannelImpl extends SocketChannel {

  // The real SocketChannel 
  private SocketChannel real_sock;

  // Hold handle to parent provider  
  private DBLSelectorProviderImpl myprovider;
  // Get handle to base SelectorProvider
  private SelectorProvider dflt_sp;

  protected DBLSocketChannelImpl(SelectorProvider sp) 
                     throws IOException {

     super(sp);                    // Construct with parent selector provider

     // The cast fails unless the provider is a DBLSelectorProviderImpl.
     this.myprovider = (DBLSelectorProviderImpl)sp; // This provider
     this.dflt_sp = this.myprovider.def_sp();  // Get default provider
     // Open the default (!) SocketChannel
     this.real_sock = this.dflt_sp.openSocketChannel();

  }

  /**
   * Wraps a channel that already exists, such as one accepted elsewhere, instead of opening a new
   * one.
   */
  protected DBLSocketChannelImpl(SelectorProvider sp, SocketChannel slave) 
                     throws IOException {

     super(sp);                    // Construct with parent selector provider

     this.myprovider = (DBLSelectorProviderImpl)sp; // This provider
     this.dflt_sp = this.myprovider.def_sp();  // Get default provider
     // Wrap the given SocketChannel
     this.real_sock = slave;

  }


  // The method implementations relay to the corresponding function in the "real" SocketChannel

     // Connect the real channel
     public boolean connect(SocketAddress sarg) throws IOException {
       return this.real_sock.connect(sarg); }

     // Finish connection
     public boolean finishConnect() throws IOException {
       return this.real_sock.finishConnect(); }

     // Check if connected
     public boolean isConnected() {
       return this.real_sock.isConnected(); }

     // Check if connection is pending 
     public boolean isConnectionPending() {
       return this.real_sock.isConnectionPending(); }

    // Read a single buffer
    public int read(ByteBuffer dst) throws IOException {
         return this.real_sock.read(dst);
     }

    // Read a sequence of ByteBuffers returns total length
    public long read( ByteBuffer[] dsts, int offset, int length ) throws IOException {
         return this.real_sock.read(dsts,offset,length);
     }

    // Return the encapsulated real Socket 
     public Socket socket() { 
        // Returns the wrapped channel's Socket, whose getChannel gives the real channel and not
        // this wrapper.
        return this.real_sock.socket(); }

    // Write a single buffer
    public int write(ByteBuffer src) throws IOException {
          return this.real_sock.write(src);
      }

    // Write sequence of ByteBuffers
    public long write( ByteBuffer[] srcs, int offset, int length ) throws IOException {
          return this.real_sock.write(srcs,offset,length);
      }

     // Relay blocking mode to the real channel
     public void implConfigureBlocking(boolean block) throws IOException {
          // Called by the AbstractSelectableChannel machinery when the mode changes; only the real
          // channel's mode changes here.
          this.real_sock.configureBlocking(block);
     }

     // Close the real channel
     public void implCloseSelectableChannel() throws IOException { 
          // Closing this wrapper also closes the real channel.
          this.real_sock.close();
     }

     // Remaining SocketChannel methods relay to the real channel
     public SocketChannel bind(SocketAddress local) throws IOException {
          this.real_sock.bind(local);
          // Returns this wrapper rather than the real channel so that calls can be chained on the
          // wrapper.
          return this;
     }

     public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
          this.real_sock.setOption(name, value);
          return this;
     }

     public <T> T getOption(SocketOption<T> name) throws IOException {
          return this.real_sock.getOption(name);
     }

     public Set<SocketOption<?>> supportedOptions() {
          return this.real_sock.supportedOptions();
     }

     public SocketChannel shutdownInput() throws IOException {
          this.real_sock.shutdownInput();
          return this;
     }

     public SocketChannel shutdownOutput() throws IOException {
          this.real_sock.shutdownOutput();
          return this;
     }

     public SocketAddress getRemoteAddress() throws IOException {
          return this.real_sock.getRemoteAddress();
     }

     public SocketAddress getLocalAddress() throws IOException {
          return this.real_sock.getLocalAddress();
     }

     // Return the real SocketChannel
     protected  SocketChannel real_chan() {
        // Gives the provider access to the wrapped channel, for example for selector registration.
        return this.real_sock; }

  }
