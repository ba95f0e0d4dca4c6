/*
 * Selector that serves two kinds of channel at once: DBLChannel instances, registered by socket
 * handle with a native DBL selector, and the wrapper channels of DBLSelectorProviderImpl, whose
 * inner channels are registered on a selector from the default provider. register counts each
 * kind, and select or selectNow use those counts to poll the native side, the default side, or
 * both in turn. Ready channels from either side are reported through the DBLSelectionKeyImpl made
 * at registration; its ready set is filled in and the key is added to the selected set, which
 * callers must empty themselves.
 */
package talrolia;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DBLSelectorImpl extends AbstractSelector 
{
	/**
	 * Shared by all selectors and created by the first one.
	 */
	private static DBLJNI jni;
	private Selector dflt_selector;
	/**
	 * Native selector handle; a value of zero or less from dbl_selector_create is treated as
	 * failure.
	 */
	private int dsi;
	/**
	 * Per-side channel counts; the shown code only increments them, and they decide which select
	 * path runs.
	 */
	private int num_dbl_chan;
	private int num_dflt_chan;
	private DBLSelectorProviderImpl myprovider;
	private SelectorProvider dflt_sp;
	/**
	 * Package-visible so DBLSelectionKeyImpl can find a wrapped channel's inner key on it.
	 */
	Selector dflt_sel;
	private Set<SelectionKey> publicKeys;
	private Set<SelectionKey> readykeys;
	private Set<SelectionKey> cancelledkeys;
	private Set<SelectionKey> publicSelectedKeys;
	private boolean isopen = true;

	public DBLSelectorImpl(DBLSelectorProviderImpl sp) throws IOException {
		super(sp);
		myprovider = sp;
		if (jni == null)
			jni = new DBLJNI();
		dsi = jni.dbl_selector_create();
		if (dsi <= 0)
			throw new IOException("dbl_selector_create failed, rc=" + dsi);
		dflt_sp = myprovider.def_sp();
		dflt_sel = dflt_sp.openSelector();
		publicSelectedKeys = new HashSet<SelectionKey>();
		publicKeys = new HashSet<SelectionKey>();
	}

	/**
	 * Returns null instead of throwing when native registration fails, the inner channel is
	 * closed, or the channel type is not handled. The inner channel is registered before the outer
	 * key is created, because interestOps on the new key looks up the inner key on dflt_sel. The
	 * wrapper is the inner key's attachment so that dflt_select can map back to it.
	 */
	public final SelectionKey register(AbstractSelectableChannel cin, int ops,
										Object att)
	{
		SelectionKey sk;
		DBLChannel dblc;
		DBLDatagramChannelImpl dcin;
		DBLSocketChannelImpl scin;
		DatagramChannel dgc;
		SocketChannel scc;
		int rc;

		if (cin instanceof DBLChannel) {
			dblc = (DBLChannel) cin;
			rc = jni.dbl_register(dsi, dblc.get_handle());
			if (rc != 0) {
				return null;
			}
			num_dbl_chan++;
		}
		else if (cin instanceof DBLDatagramChannelImpl) {
			dcin = (DBLDatagramChannelImpl) cin;
			try {
				dgc = dcin.real_chan();
				dgc.register(dflt_sel, ops, dcin);
			} catch (ClosedChannelException ex) {
				return null;
			}
			num_dflt_chan++;
		}
		else if (cin instanceof DBLSocketChannelImpl) {
			scin = (DBLSocketChannelImpl) cin;
			try {
				scc = scin.real_chan();
				scc.register(dflt_sel, ops, scin);
			} catch (ClosedChannelException ex) {
				return null;
			}
			num_dflt_chan++;
		}
		else {
			System.out.println("Unsupported channel: " + cin);
			return null;
		}
		sk = new DBLSelectionKeyImpl(cin, this);
		sk.interestOps(ops);
		// The caller's attachment goes on this outer key, while the inner key keeps the wrapper.
		sk.attach(att);
		publicKeys.add(sk);
		return sk;
	}

	public void implCloseSelector()
	throws IOException
	{
		throw new IOException("unimplemented");
	}

	/**
	 * With a timeout of 0 it loops on a blocking native select until one channel is ready. Any
	 * other timeout polls without blocking until something is ready or the deadline passes: 5 ms
	 * gives a deadline 5,000,000 ns ahead, while -1 puts the deadline 1,000,000 ns in the past, so
	 * the do-while makes exactly one poll.
	 */
	private int dbl_select(long timeout)
	throws IOException
	{
		int rc;
		
		if (timeout != 0) {
			long start_time = System.nanoTime();
			long end_time = start_time + (timeout * 1000000);
			do {
				rc = dbl_do_select(1);
			} while (rc == 0 && (System.nanoTime()) < end_time);
			return rc;
		}
		
		do {
			rc = dbl_do_select(0);
		} while (rc == 0);
		
		return rc;
	}
	
	/**
	 * Makes one non-blocking poll whatever mode is passed.
	 */
	private int dbl_selectnow(int mode)
	throws IOException
	{
		return dbl_do_select(1);
	}
	
	private int dbl_do_select(int mode)
	throws IOException
	{
		SelectionKey sk;
		DBLChannel dblc;
		int rc;
	
		/* select, use parm 1 for non-blocking, 0 for blocking */
		rc = jni.dbl_select(dsi, mode);
		if (rc > 0) {
			/* the return is the DSE handle cast into an int */
			dblc = DBLSocket.get_socket(rc).getChannel();
			// The key comes from the channel's own key list; each ready native socket is reported
			// with OP_READ only, and at most one channel per call.
			sk = dblc.keyFor(this);
			((DBLSelectionKeyImpl)sk).readyOps(SelectionKey.OP_READ);
			publicSelectedKeys.add(sk);
			return 1;
		}
		else if (rc < 0) {
			throw new IOException("dbl_select failed, rc=" + rc);
		}
		return rc;
	}
	
	private int dflt_select(long timeout)
	throws IOException
	{
		int rc;
		SelectionKey sk;
		DBLSelectionKeyImpl impl;
		
		// -1 calls the inner selector's selectNow; any other value goes to select(timeout), where
		// 0 blocks until a channel is ready, as Selector defines.
		if (timeout == -1) {
			rc = dflt_sel.selectNow();
		}
		else {
			rc = dflt_sel.select(timeout);
		}
		if (rc > 0) {
			Set<SelectionKey> keys;
			Iterator<SelectionKey> iterator;
			keys = dflt_sel.selectedKeys();
			iterator = keys.iterator();

			for (; iterator.hasNext();) 
			{
				sk = iterator.next();
				// Each inner key is removed from the inner selected set so that a later select
				// does not report it again.
				iterator.remove();

				// Only readable keys are forwarded; the others leave the inner set without
				// reaching the caller, although rc still counts them.
				if (sk.isValid() && sk.isReadable()) {
					// The attachment is the wrapper set in register, and its key for this selector
					// is the DBLSelectionKeyImpl that the caller holds.
					impl = (DBLSelectionKeyImpl)
						((SelectableChannel) sk.attachment()).keyFor(this);

					impl.readyOps(sk.readyOps());
					publicSelectedKeys.add(impl);
				}
			}
		}
		return rc;
	}
	
	private int both_selectnow(long timeout)
	throws IOException
	{
		int rc = dbl_select(0);
		rc += dflt_select(-1);
		return rc;
	}
	
	/**
	 * Alternates single non-blocking polls of both sides and adds up what each reports, until
	 * something is ready or the deadline passes. selectNow passes -1, whose deadline lies
	 * 1,000,000 ns in the past, so exactly one pass is made.
	 */
	private int both_select(long timeout)
	throws IOException
	{
		int rc = 0;
		long start_time = System.nanoTime();
		long end_time = start_time + (timeout * 1000000);
			
		do {
			rc += dbl_select(-1);
			rc += dflt_select(-1);
			/* a timeout of 0 waits until something is ready */
			if (timeout != 0 && (System.nanoTime()) >= end_time) {
				return rc;
			}
		} while (rc == 0);
		
		return rc;
	}
	
	@Override
	public int select() throws IOException {
		return select(0);
	}
	
	/**
	 * Chooses a path from the registration counts: both sides when each has a channel, native
	 * only, or else the default selector, which is also used when nothing is registered.
	 */
	@Override
	public int select(long timeout) throws IOException {
		if (this.isopen == false) {
			throw new IOException("Selector not open");
		}
		if (num_dbl_chan > 0 && num_dflt_chan > 0)
			return both_select(timeout);
		if (num_dbl_chan > 0)
			return dbl_select(timeout);
		/* only dflt */
		return dflt_select(timeout);
	}

	@Override
	public int selectNow() throws IOException {
		if (this.isopen == false) {
			throw new IOException("Selector not open");
		}
		if (num_dbl_chan > 0 && num_dflt_chan > 0)
			return both_select(-1);
		if (num_dbl_chan > 0)
			return dbl_select(-1);
		/* only dflt */
		return dflt_select(-1);
	}

	@Override
	public Selector wakeup() {
		System.out.println("wakeup not implemented");
		return null;
	}

	public Set<SelectionKey> keys() {
		if (isopen == false) {
			throw new ClosedSelectorException();
		}
		return publicKeys;
	}

	/**
	 * Returns the live set; select only adds to it, so callers remove the keys they have handled.
	 */
	public Set<SelectionKey> selectedKeys() {
		if (isopen == false) {
			throw new ClosedSelectorException();
		}
		return publicSelectedKeys;
	}
}
