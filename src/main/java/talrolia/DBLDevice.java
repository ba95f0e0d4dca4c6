/*
 * Keeps one native DBL device handle per IPv4 address string and shares it among callers through a
 * reference count. Both open methods end in common_open, which reuses a listed device with an
 * equal address string or opens a new one through DBLJNI, and each open must be matched by one
 * close. Opening, listing and closing all hold the lock on the DBLDevice class, so counts and the
 * list change together.
 */
package talrolia;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;

public class DBLDevice
{
	/**
	 * Every device with a positive count, searched linearly by address string.
	 */
	private static LinkedList<DBLDevice> devices;
	/**
	 * Created lazily on first open; creating it loads the native library.
	 */
	private static DBLJNI jni;
	private static boolean init_done = false;
	private String ipaddr_str;
	private int dhdi;
	/**
	 * Number of opens not yet closed; when it reaches zero the device leaves the list and its
	 * handle is closed.
	 */
	private int refcount;
	
	static {
		devices = new LinkedList<DBLDevice>();
	}
	
	private DBLDevice(String ipstr)
	throws SocketException
	{
		dhdi = jni.dbl_open(ipstr);
		// A negative handle is an error code; the exception keeps the device out of the list, so a
		// failed open leaves no entry.
		if (dhdi < 0) {
			throw new SocketException("dbl_open failed on " + ipstr + ", error=" + dhdi);
		}
		ipaddr_str = ipstr;
		refcount = 1;
	}
	
	private static synchronized DBLDevice common_open(String ipstr)
	throws SocketException
	{
		Iterator<DBLDevice> li;
		DBLDevice dev;
		
		if (jni == null) {
			jni = new DBLJNI();
		}
		
		li = devices.listIterator();
		while(li.hasNext()) {
			dev = li.next();
			// Matching is by exact string, so a device found by interface name and one found by
			// InetAddress are shared only when both give identical dotted text.
			if (dev.ipaddr_str.equals(ipstr)) {
				dev.refcount++;
				return dev;
			}
		}
		dev = new DBLDevice(ipstr);
		devices.add(dev);
		return dev;
	}
	
	public static synchronized DBLDevice open(InetAddress addr)
	throws SocketException
	{
		return common_open(addr.getHostAddress());
	}
	
	public static synchronized DBLDevice open(String iface)
	throws SocketException
	{
		int rc;
		String hostname;
		byte[] ipv4 = new byte[4];
		ipv4[0] = ipv4[1] = ipv4[2] = ipv4[3] = 0;
		
		if (jni == null) {
			jni = new DBLJNI();
		}
		
		rc = jni.dbl_iface_to_ipaddr(iface, ipv4);
		if (rc != 0)
			throw new SocketException("Cannot find interface " +
						iface + ", error=" + rc);
		// Formats the four bytes as dotted decimal; masking with 0xff turns Java's signed bytes
		// into 0–255, so a byte of -64 prints as 192.
		hostname = "" + (ipv4[0] & 0xff) + "." +
			(ipv4[1] & 0xff) + "." +
			(ipv4[2] & 0xff) + "." +
			(ipv4[3] & 0xff);
		/* note: this does a dbl_open but not a dbl_bind */
		return common_open(hostname);
	}
	
	protected int get_handle()
	{
		return dhdi;
	}
	
	public void close()
	{
		// Only the last close removes the device from the list and closes the native handle. It
		// holds the same lock as open.
		synchronized (DBLDevice.class) {
			refcount--;
			if (refcount <= 0) {
				devices.remove(this);
				jni.dbl_close(dhdi);
			}
		}
	}
	
	/**
	 * Uses the native handle; equals is not overridden, so the list removal in close matches by
	 * identity.
	 */
	public int hashCode()
	{
		return dhdi;
	}
	
	public String toString()
	{
		return "DBLDevice on " + ipaddr_str;
	}
}
