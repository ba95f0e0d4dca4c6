/*
 * Selection key handed out by DBLSelectorImpl.register for each channel it accepts. It stores the
 * interest set given by the caller and the ready set that the selector writes after each select
 * through the package-level readyOps setter. For wrapper channels it also forwards interest
 * changes to the inner channel's key on the selector's default selector.
 */
package talrolia;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectionKey;

public class DBLSelectionKeyImpl extends AbstractSelectionKey {
	private SelectableChannel channel;
	private Selector selector;
	/**
	 * Volatile, so an interest set written by one thread is seen by a thread running select.
	 */
	private volatile int interestOps;
	/**
	 * Written only by DBLSelectorImpl during select: OP_READ for DBL channels, or the inner key's
	 * ready set for wrapped ones.
	 */
	private int readyOps;
	
	DBLSelectionKeyImpl(SelectableChannel channel, Selector selector)
	{
		this.selector = selector;
		this.channel = channel;
	}
	
	/**
	 * Reading or changing ops on a cancelled key throws CancelledKeyException, as SelectionKey
	 * requires.
	 */
	private void ensureValid()
	{
		if (!isValid())
			throw new CancelledKeyException();
	}

	public int readyOps()
	{
		ensureValid();
		return readyOps;
	}

	public int interestOps()
	{
		ensureValid();
		return interestOps;
	}

	public SelectionKey interestOps(int ops)
	{
		ensureValid();
		interestOps = ops;
		// A wrapped channel is selected through its inner key, which takes the same ops
		if (channel instanceof DBLDatagramChannelImpl)
			((DBLDatagramChannelImpl) channel).real_chan().keyFor(((DBLSelectorImpl) selector).dflt_sel).interestOps(ops);
		else if (channel instanceof DBLSocketChannelImpl)
			((DBLSocketChannelImpl) channel).real_chan().keyFor(((DBLSelectorImpl) selector).dflt_sel).interestOps(ops);
		return this;
	}

	/**
	 * Called by DBLSelectorImpl; it skips the validity check, so the selector can set it without
	 * an exception.
	 */
	protected void readyOps(int readyOps)
	{
		this.readyOps = readyOps;
	}

	public Selector selector() {
		return selector;
	}

	public SelectableChannel channel() {
		return channel;
	}
}
