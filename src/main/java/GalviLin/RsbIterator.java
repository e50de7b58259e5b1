package GalviLin;

import java.util.Hashtable;
import java.util.LinkedList;

/*
RsbIterator:
 *   - Runs an operation call on a background thread
 *   - Buffers the produced rows in a queue for the reader
 *   - Handles timeout, overflow policy and abort
 */
public class RsbIterator implements RowSink
{
	// Constants and flags
	///////////////////////////////////////////////////////////////////////////////////////////
	private final static int DEFAULT_QUEUE_SIZE = 5000;
	private final static int DEFAULT_TIMEOUT_MS = 120000;

	private final static int ABORT_WAIT_MS = 2000;

	// Overflow policy.
	public final static int POLICY_DROP	= 0;
	public final static int POLICY_BLOCK = 1;

	// Status values.
	public final static int STATE_IDLE = 0;
	public final static int STATE_RUNNING = 1;
	public final static int STATE_ABORTED = 2;
	public final static int STATE_FINISHED = 3;

	// Kinds of operation call.
	private final static int TYPE_STRING = 0;
	private final static int TYPE_OPERATION = 1;
	private final static int TYPE_SCRIPT = 2;

	// Wait until an item arrives or the call finishes.
	public final static int WAIT_FOREVER = -1;
	// No actual waiting.
	public final static int NO_WAIT = 0;

	private LinkedList queue = new LinkedList();
	private Thread worker = null;
	private final Object lock = new Object();

	private int state = STATE_IDLE;
	private OperationException pendingError = null; // Pending abort error.

	private long lastReadTime = 0;
	private RenderContext context = null;
	private String operationName = null;
	private Operation operationCall = null;
	private ScriptOperation scriptCall = null;
	private ResultPage params = null;
	private int callType = TYPE_STRING;
	private int queueSize = DEFAULT_QUEUE_SIZE;
	private int overflowPolicy = POLICY_BLOCK;
	private int timeoutMs = DEFAULT_TIMEOUT_MS;
	private RowSink callback = null;
	// Notified on every state change.
	private StatusListener statusListener = null;

	private RsbIterator(ServerRequest request, String name, ResultPage param)
		throws OperationException
	{
		this.context = copyContext(request.getRenderContext(), this);
		this.callType = TYPE_STRING;
		this.operationName = name;
		this.params = param;
	}

	private RsbIterator(ServerRequest request, Operation op, ResultPage param)
		throws OperationException
	{
		this.context = copyContext(request.getRenderContext(), this);
		this.callType = TYPE_OPERATION;
		this.operationCall = op;
		this.params = param;
	}

	private RsbIterator(ServerRequest request, ScriptOperation sop, ResultPage param)
		throws OperationException
	{
		this.context = copyContext(request.getRenderContext(), this);
		this.callType = TYPE_SCRIPT;
		this.scriptCall = sop;
		this.params = param;
	}

	private void applyParams(Hashtable v) throws OperationException {
		if (v != null) {
			ConnectorRuntime.bindParameters(context, v);
		}
	}

	private void setCallback(RowSink sink) {
		this.callback = sink;
	}

	public int getQueueSize() {
		synchronized (lock) {
			return this.queueSize;
		}
	}

	// Could be set during running, especially increase the size to avoid blocks.
	public void setQueueSize(int size) throws OperationException {
		if (size <= 0) {
			throw new OperationException("rsb:iterator", "Invalid queue size.");
		}
		if (this.queueSize != size) {
			synchronized (lock) {
				this.queueSize = size;
				// Wakes waiters so they recheck the queue against the new size.
				CoreUtils.notifyAllOn(lock);
			}
		}
	}

	public int getOverflowPolicy() {
		synchronized (lock) {
			return this.overflowPolicy;
		}
	}

	public void setOverflowPolicy(int policy) throws OperationException {
		if (policy != POLICY_DROP && policy != POLICY_BLOCK ) {
			throw new OperationException("rsb:iterator", "Unknown overflow policy.");
		}
		if (this.overflowPolicy != policy) {
			synchronized (lock) {
				this.overflowPolicy = policy;
				// Wakes waiters so they recheck under the new policy.
				CoreUtils.notifyAllOn(lock);
			}
		}
	}

	public int getTimeout() {
		synchronized (lock) {
			// Returns seconds, e.g. the default 120000 ms gives 120.
			return this.timeoutMs / 1000;
		}
	}

	// Could be set during running, especially disabled to read results later.
	public void setTimeout(int timeout) {
		if (this.timeoutMs != timeout) {
			synchronized (lock) {
				// The timeout is given in seconds and stored in milliseconds; 0 or less turns the
				// timeout checks off.
				this.timeoutMs = timeout * 1000;
			}
		}
	}

	public boolean isFinished() {
		// Finished only when the queue is also empty, so queued rows and a queued error can still
		// be read.
		return this.state == STATE_FINISHED && this.queue.size() <= 0;
	}

	public void setStatusListener(StatusListener l) {
		this.statusListener = l;
	}

	public ResultPage getStatus() throws OperationException {
		DataSet d = new DataSet();
		d.setValue("state", "" + this.state);
		d.setValue("isrunning", (this.state == STATE_RUNNING) ? "True" : "False");
		d.setValue("isfinished", isFinished() ? "True" : "False");
		d.setValue("timeout", "" + this.timeoutMs);
		d.setValue("overflowpolicy", "" + this.overflowPolicy);
		d.setValue("sizeofqueue", "" + this.queueSize);
		d.setValue("lastreadtime", "" + this.lastReadTime);
		d.setValue("countofqueue", "" + this.queue.size());
		if (this.callType == TYPE_STRING) {
			d.setValue("operation", this.operationName);
		} else if (this.callType == TYPE_OPERATION) {
			d.setValue("operation", this.operationCall.toString());
		} else if (this.callType == TYPE_SCRIPT) {
			d.setValue("operation", "RSBFileExec");
		} else {
			d.setValue("operation", "Unknown type: " + this.callType );
		}
		return new DataWrapper(d);
	}

	// Periodical call by user to prepare data for fetching.
	public boolean hasNext(int wait) throws OperationException {
		checkTimeout();

		// Make sure the iterator is running and there are items to be fetched.
		this.startAndWait(wait);
		// With NO_WAIT this returns at once, so false can mean the rows have not yet arrived.
		return this.queue.size() > 0;
	}

	// Read only one item from the queue, and wait for it if necessary.
	public ResultPage fetchOne() throws OperationException {
		DataSet[] ds = new DataSet[1];
		this.drainRows(ds, 0, 1);
		return new DataWrapper(ds[0], true);
	}

	// Read an item from the queue without removing it.
	public ResultPage peek() throws OperationException {
		return new DataWrapper(this.peekItem(), true);
	}

	// Move one item from the queue to the given request's context.
	public void transfer(Request req) throws OperationException {
		this.transferRows(req, 1);
	}

	// Move the given number of items from the queue to the request's context.
	// rows == 0: no action, do nothing.
	// rows < 0 : transfer all queued items.
	// rows > 0 : transfer up to the specified number of items.
	public int transferRows(Request req, int rows)
		throws OperationException
	{
		if (rows == 0) { return 0; }

		if (req == null) {
			throw new OperationException("rsb:iterator", "The rsbContext must be set.");
		}

		// Start the iterator if necessary.
		this.startAndWait(WAIT_FOREVER);
		RenderContext rc = ((ServerRequest)req).getRenderContext();

		int r = (rows < 0) ? this.queue.size() : rows;
		// The buffer holds at least one slot even when the queue size read here is 0.
		DataSet[] ds = new DataSet[(r > 0) ? r : 1];
		int ret = this.drainRows(ds, 0, ds.length);
		if (FeatureFlags.isEnabled(41)) {
			// Reuse one record of the context for every row.
			DataNode dr = new DataNode();
			for (int i = 0; i < ret; i++) {
				dr.clear();
				dr.copyFrom(ds[i], false);
				rc.pushItem(dr);
			}
		} else {
			for (int i = 0; i < ret; i++) {
				rc.pushItem((DataNode) ds[i]);
			}
		}
		return ret;
	}

	public int readRows(DataSet[] v, int offset, int length)
		throws OperationException
	{
		return this.drainRows(v, offset, length);
	}

	// Abort a running iterator and wait briefly for the worker to finish.
	public void abort(OperationException oe) {
		// Does nothing unless running, so repeated aborts or an abort after finishing are ignored.
		if (this.state != STATE_RUNNING) { return; }
		this.setError(oe);
		this.setState(STATE_ABORTED);
		// The worker aborting itself (a timeout while queueing) stops at the row it is adding; it
		// cannot wait for its own finish.
		if (Thread.currentThread() == this.worker) { return; }

		// Wait for at most 2000ms.
		synchronized (this.lock) {
			long start = System.currentTimeMillis();
			// Polls every 20 ms; after ABORT_WAIT_MS (2000 ms) the worker is interrupted and the
			// state is forced to finished.
			while (this.state != STATE_FINISHED) {
				CoreUtils.waitOn(this.lock, 20);
				// If the worker thread is still blocking, we assume
				// it has been dead.
				if (System.currentTimeMillis() - start > ABORT_WAIT_MS) {
					//Interrupt the thread (for example the thread is stuck in
					//an I/O);
					this.worker.interrupt();
					this.worker = null;
					this.setState(STATE_FINISHED);
					break;
				}
			}
		}
	}

	// Receives each row produced by the operation call.
	@Override
	public void addItem(RenderContext context, DataNode ds) throws OperationException {
		// Forward the row to the user callback first.
		if (this.callback != null) {
			// The callback sees every row before it is queued, including rows later dropped.
			this.callback.addItem(context, ds);
		}

		// Take a copy of the row for the queue.
		DataSet nds = null;
		// With passThrough the queued row is either ds itself or, under flag 40, a shallow copy
		// with ds cleared; otherwise a copy is queued.
		if (context.options != null && context.options.passThrough) {
			if (FeatureFlags.isEnabled(40)) {
				nds = DataNode.copy(ds, false);
				ds.remove("*");
			} else {
				nds = ds;
			}
		} else {
			nds = DataNode.copy(ds, false);
		}

		// Put the new dataset into queue. It may be blocked.
		enqueue(nds);

		// Stop the running call by throwing once the iterator is aborted.
		if (this.state == STATE_ABORTED) {
			if (this.pendingError == null) {
				this.pendingError = new BreakSignal(null);
			}
			throw this.pendingError;
		}
	}


	///////////////////////////////////////////////////////////////////////////////
	//         Internal methods.
	///////////////////////////////////////////////////////////////////////////////

	// Record the access timestamp.
	private void updateLastReadTime() {
		synchronized (this.lock) {
			// A zero read time means no timeout applies, which checkTimeout relies on.
			this.lastReadTime = (this.timeoutMs > 0) ? System.currentTimeMillis() : 0;
		}
	}

	// Throws when the reader has been idle longer than the timeout.
	private void checkTimeout() throws OperationException {
		if (this.lastReadTime > 0 && this.timeoutMs > 0) {
			// E.g. with 120000 ms and a last read at T, a read at T+120001 throws.
			if (System.currentTimeMillis() - this.lastReadTime > this.timeoutMs) {
				throw new OperationException("rsb:iterator", "Timeout.");
			}
		}
	}

	// Read given number of items from queue to client buffer.
	// A queued exception is thrown once the rows before it are read.
	private int drainRows(DataSet[] ds, int offset, int rows)
		throws OperationException
	{
		if (ds == null || ds.length <= 0 || rows <= 0) { return 0; }
		// Clamps to the buffer, e.g. length 10, offset 8, rows 5 reads at most 2.
		if (offset + rows > ds.length) {
			rows = ds.length - offset;
		}
		// offset is at or past the end of the buffer
		if (rows <= 0) { return 0; }

		this.checkTimeout();

		// Start the iterator if necessary.
		this.startAndWait(WAIT_FOREVER);

		int n = 0;
		OperationException ute = null;
		synchronized (this.lock) {
			// No available data.
			if (this.queue.size() <= 0) {
				// Also thrown after the call has finished with nothing left to read.
				throw new OperationException("rsb:iterator", "No available item.");
			}
			Object item = null;
			while ((this.queue.size() > 0) && rows > n && ute == null) {
				item = this.queue.peek();
				// An exception is taken only as the first item of a read; after rows have been
				// read it is left in the queue, so the caller gets those rows now and the error on
				// the next read.
				if (item instanceof DataSet || n == 0) {
					if (item instanceof DataSet) {
						ds[offset + n++] = (DataSet) item;
					} else if (item instanceof OperationException) {
						ute = (OperationException) item;
					} else {
						ute = new OperationException("rsb:iterator", "Unknown object.  Should not happen. " + item);
					}
				} else {
					// Leave a non-row item for the next read.
					break;
				}
				this.queue.poll();
			}
			this.updateLastReadTime();
			// Wakes a producer blocked on a full queue.
			CoreUtils.notifyAllOn(this.lock);
		}

		if (ute != null) { throw ute; }
		return n;
	}

	// Read an item from the queue and wait for it if necessary.
	private DataSet peekItem() throws OperationException {
		this.checkTimeout();

		// Start the iterator if necessary.
		this.startAndWait(WAIT_FOREVER);

		Object item = null;
		synchronized (this.lock) {
			// No available data.
			if (this.queue.size() <= 0) {
				throw new OperationException("rsb:iterator", "No available item.");
			}
			item = this.queue.peek();
			this.updateLastReadTime();
			CoreUtils.notifyAllOn(this.lock);
		}
		if (item == null) {
			throw new OperationException("rsb:iterator", "Null item.  Should not happen.");
		}
		if (item instanceof OperationException) {
			throw ((OperationException) item);
		}
		return (DataSet) item;
	}

	// Put a new item into the queue depending on the overflow policy.
	private void enqueue(Object item) {
		try {
			this.checkTimeout();

			synchronized (this.lock) {
				// Exceptions skip the capacity check, so an error is queued even when the queue is
				// full.
				if (this.queue.size() >= this.queueSize && !(item instanceof OperationException)) {
					switch (this.overflowPolicy) {
						case POLICY_DROP:
							// Discard rows. Nothing more to be done.
							break;
						case POLICY_BLOCK:
							// Wait for the queue to have empty room
							// or the querying is being stopped.
							while ((this.queue.size()>=this.queueSize) && this.state!=STATE_ABORTED) {
								CoreUtils.waitOn(this.lock, 20);
								// Intentional timeout is also considered.
								this.checkTimeout();
							}
							// Still put the element in.
							this.queue.add(item);
							CoreUtils.notifyAllOn(this.lock);
							break;
						default:
							throw new OperationException("rsb:iterator", "Unknown overflow policy.");
					}
				} else {
					this.queue.add(item);
					CoreUtils.notifyAllOn(this.lock);
				}
			}
		} catch (OperationException oe) {
			// A timeout while queueing becomes an abort; writeRecord then throws the stored error
			// to stop the call.
			this.abort(oe);
		}
	}

	// The method could be called multiple times.
	// wait: ms.
	private void startAndWait(int wait) throws OperationException {
		// Unlocked fast path: if rows are already queued, neither start nor wait.
		if (this.queue.size() > 0) { return; }

		synchronized (this.lock){
			// The worker is created once, while idle; later calls only wait, also after an abort has
			// let the worker go. It is a daemon thread so it does not keep the JVM alive.
			if (this.worker == null && this.state == STATE_IDLE) {
				this.worker = new CallerThread();
				this.worker.setDaemon(true);
				// State and read time are set before the thread starts, so the worker's abort
				// check sees RUNNING and the timeout counts from the start.
				this.setState(STATE_RUNNING);
				this.updateLastReadTime();
				this.worker.start();
			}

			// No blocking request.
			if (wait == NO_WAIT) { return; }

			long absWait = 0;
			// A positive wait becomes an absolute deadline, e.g. wait 500 at time 1000 gives 1500;
			// WAIT_FOREVER and other negatives leave 0, meaning no deadline.
			if (wait > 0) {
				absWait = wait + System.currentTimeMillis();
			}

			// Block until there is at least one element in the queue,
			// or the state is changed to finished, or the waiting time
			// is used up.
			while (this.queue.size()<=0 && this.state != STATE_FINISHED &&
					(absWait == 0 || absWait > System.currentTimeMillis())) {
				// Intentional timeout is also checked.
				this.checkTimeout();
				// Waiting in 20 ms slices re-checks the timeout and deadline even when no notify
				// comes.
				CoreUtils.waitOn(this.lock, 20);
			}
		}
	}

	// Store the abort error.
	private void setError(OperationException oe) {
		synchronized (this.lock) {
			this.pendingError = oe;
		}
	}

	private void setState(int state) {
		synchronized (this.lock) {
			this.state = state;
			CoreUtils.notifyAllOn(this.lock);
			if (this.statusListener != null) {
				this.statusListener.stateChanged(this.state);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	//         Static factory & methods.
	///////////////////////////////////////////////////////////////////////////////

	// Return a copy of the context that writes its rows to the given sink.
	private static RenderContext copyContext(RenderContext source, RowSink sink)
		throws OperationException
	{
		if (source == null) { return null; }

		DataSet d = null;
		// Variables are carried over only when flag 8 is not set on the source.
		if (!source.hasFlag(8)) {
			d = source.getRequestData();
		}
		RenderContext rc = source.derive(sink, source.environment, source.attributes, d);
		rc.options = ExecutionOptions.copy(source.options);
		rc.resultHolder = source.resultHolder;
		// Carry over the shared objects listed in the options.
		for (int i = 0; i < rc.options.sharedNames.size(); i++) {
			String s = (String) source.options.sharedNames.get(i);
			if (source.sharedObjects.get(s) != null) {
				rc.sharedObjects.put(s, source.sharedObjects.get(s));
			}
		}
		return rc;
	}

	public static RsbIterator create(
		ServerRequest context, Object name, ResultPage param,
		Hashtable v, RowSink callback, boolean start) throws OperationException
	{
		if (context == null) {
			throw new OperationException("rsb:iterator", "The context must be set.  Shouldn't happen!");
		}

		RsbIterator iterator = null;
		// A null name is treated as a named call.
		if (name == null || name instanceof String) {
			iterator = new RsbIterator(context, (String) name, param);
		} else if (name instanceof Operation) {
			iterator = new RsbIterator(context, (Operation) name, param);
		} else if (name instanceof ScriptOperation) {
			iterator = new RsbIterator(context, (ScriptOperation) name, param);
		} else {
			throw new OperationException("rsb:iterator", "Unknown call type.  Shouldn't happen!");
		}

		if (v != null) {
			iterator.applyParams(v);
		}
		if (callback != null) {
			iterator.setCallback(callback);
		}

		if (start) {
			iterator.startAndWait(NO_WAIT);
		}
		return iterator;
	}

	// Background thread that runs the operation call while the client reads the queue.
	class CallerThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.currentThread().setName("RSSBus op iterator caller");
				// The iterator may have been aborted before the worker started.
				if (RsbIterator.this.state == STATE_ABORTED) { return; }

				DataSet ds = null;
				if (RsbIterator.this.params != null) {
					ds = ((DataWrapper)RsbIterator.this.params).getDataSet();
				}

				// Abort is checked again after reading the parameters, just before the call
				// starts.
				if (RsbIterator.this.state == STATE_ABORTED) { return; }
				if (RsbIterator.this.callType == TYPE_STRING) {
					RsbIterator.this.context.executeByName(
						RsbIterator.this.operationName, ds);
				} else if (RsbIterator.this.callType == TYPE_OPERATION) {
					RsbIterator.this.context.execute(
						RsbIterator.this.operationCall, ds);
				} else if (RsbIterator.this.callType == TYPE_SCRIPT) {
					// pushInput and popInput stay paired even when the script throws.
					try {
						if (ds != null) {
							RsbIterator.this.context.pushInput(DataNode.copy(ds, false));
						}
						RsbIterator.this.scriptCall.run(RsbIterator.this.context);
					} finally {
						if (ds != null) {
							RsbIterator.this.context.popInput();
						}
					}
				} else {
					throw new OperationException("rsb:iterator", "Unknown call type: " + RsbIterator.this.callType + ".");
				}
			} catch (OperationException oe) {
				// The error is not caused by ourselves.
				if (!oe.equals(RsbIterator.this.pendingError)) {
					RsbIterator.this.enqueue(oe);
				}
				return;
			} finally {
				// Always marks the call finished, which ends the waits in startAndWait and abort.
				setState(STATE_FINISHED);
			}
		}
	}
}
