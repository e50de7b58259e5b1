package GalviLin;

import java.util.Vector;

/**
 * A page buffer holding at most a number of rows: put waits while it is full, so a fetch does
 * not run ahead of the reader by more than that.
 */
public class BoundedPageBuffer implements PageBuffer {
	private int maxPages;
	private Vector<PageItem> items = new Vector<PageItem>();
	private boolean ended = false;
	private boolean closed = false;

	/**
	 * The settings are those of the connection; the bound alone decides, so they are not read.
	 */
	public BoundedPageBuffer(int maxPages, DataSettings settings) {
		this.maxPages = Math.max(1, maxPages);
	}

	/**
	 * Adds a row, waiting while the buffer is full; false when the buffer was closed.
	 */
	public synchronized boolean put(PageItem item) throws InterruptedException {
		while (items.size() >= maxPages && !closed) {
			wait();
		}
		if (!closed) {
			items.add(item);
			notifyAll();
		}
		return !closed;
	}

	/**
	 * Marks that no more rows come.
	 */
	public synchronized void end() {
		ended = true;
		notifyAll();
	}

	/**
	 * Whether no more rows come and none are left.
	 */
	public synchronized boolean isDrained() {
		return (ended || closed) && items.isEmpty();
	}

	public synchronized PageItem take(int timeoutMillis) throws InterruptedException {
		long until = System.currentTimeMillis() + timeoutMillis;
		while (items.isEmpty() && !ended && !closed && timeoutMillis != 0) {
			long left = until - System.currentTimeMillis();
			if (timeoutMillis > 0 && left <= 0) {
				break;
			}
			wait(timeoutMillis > 0 ? left : 0);
		}
		if (items.isEmpty()) {
			return null;
		}
		notifyAll();
		return items.remove(0);
	}

	public synchronized void close() {
		closed = true;
		items.clear();
		notifyAll();
	}
}
