package com.evtetec.bdlive.g2b;

import java.util.ArrayList;

import net.rcdb.ClientStateChangeEvent;
import net.rcdb.ClientStateChangeListener;
import net.rcdb.RCDbErrorEvent;
import net.rcdb.RCDbErrorListener;
import net.rcdb.UpdateStateChangeEvent;
import net.rcdb.UpdateStateChangeListener;
import net.rcdb.UpdateStatusEvent;
import net.rcdb.UpdateStatusListener;

/**
 * Runs G2B work on one thread. Commands and status events share a single FIFO queue, so listeners
 * see events in the order states changed, interleaved with commands.
 */
final class G2BHelper implements Runnable, ClientStateChangeListener,
		RCDbErrorListener, UpdateStateChangeListener, UpdateStatusListener {

	private static final Log LOG = Log.getInstance();

	private G2B owner;

	/**
	 * Shared by calling threads and the helper; guarded by its own monitor, not the G2B lock.
	 */
	private ArrayList queue = new ArrayList(10);

	private boolean running;

	/** Helper command to create relay. */
	static Object CREATE_RELAY = "create relay";

	/** Helper command to check whether an update is available. */
	static Object CHECK_UPDATE = "check update";

	/** Helper command to query for detailed update status. */
	static Object GET_UPDATE_BY_NAME = "get update by name";

	/** Helper command to transfer an update. */
	static Object TRANSFER_UPDATE = "transfer update";

	/** Helper command to perform update. */
	static Object PERFORM_UPDATE = "perform update";

	/** Helper command to cancel an update process. */
	static Object CANCEL_UPDATE = "cancel update";

	/** Helper command to close an update session. */
	static Object CLOSE = "close";

	/** Helper command to destroy helper. */
	static Object DESTROY = "destroy helper";

	G2BHelper(G2B owner) {
		this.owner = owner;
	}

	// ====================================================================
	// INTERFACE: ClientStateChangeListener
	// ====================================================================

	/** Handler for a RCDb client state change event. */
	public final void clientStateChanged(ClientStateChangeEvent event) {
		// RCDb callbacks forward directly to G2B, which takes its lock and checks the state.
		owner.onClientStateChanged(event.getNewState());
	}

	// ====================================================================
	// INTERFACE: RCDbErrorListener
	// ====================================================================

	/** Handler for RCDb client error events. */
	public final void rcdbError(RCDbErrorEvent event) {
	}

	// ====================================================================
	// INTERFACE: UpdateStateChangeListener
	// ====================================================================

	/** A handler for RCDb update state change events. */
	public final void updateStateChanged(UpdateStateChangeEvent event) {
		owner.onUpdateStateChanged(event.getNewState());
	}

	// ====================================================================
	// INTERFACE: UpdateStatusListener
	// ====================================================================

	/** A handler for RCDb update status events. */
	public final void updateStatusChanged(UpdateStatusEvent event) {
	}

	/** Queues a status event for delivery to registered listeners. */
	final void postStatusEvent(G2BStatusEvent event) {
		enqueue(event);
	}

	/** Enqueues a new command for a helper thread. */
	final void enqueue(Object o) {
		synchronized (queue) {
			queue.add(o);
			// Wakes run; enqueue may be called from any thread.
			queue.notifyAll();
		}
	}

	/** Helper thread event processing loop. */
	public final void run() {
		while (true) {
			Object item;
			synchronized (queue) {
				// Waits in a loop to survive spurious wakeups. An interrupt ends the thread
				// without draining the queue.
				while (queue.size() == 0) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				item = queue.get(0);
				queue.remove(0);
			}

			if (item instanceof G2BStatusEvent) {
				G2BStatusEvent event = (G2BStatusEvent) item;
				// No G2B lock is held here, so listeners may call G2B methods.
				G2BStatusListener[] listeners = owner.getListeners();

				for (int i = 0; i < listeners.length; ++i) {
					listeners[i].statusChanged(event);
				}
			} else if (item == CREATE_RELAY) {
				owner.initRelay();
			} else if (item == CHECK_UPDATE) {
				owner.checkUpdate();
			} else if (item == GET_UPDATE_BY_NAME) {
				owner.checkUpdateStatus();
			} else if (item == TRANSFER_UPDATE) {
				owner.transferUpdate();
			} else if (item == PERFORM_UPDATE) {
				owner.performUpdate();
			} else if (item == CANCEL_UPDATE) {
				owner.cancelUpdate();
			} else if (item == CLOSE) {
				owner.releaseRelay();
			} else if (item == DESTROY) {
				// DESTROY is the last item releaseRelay queues; anything queued after it is never
				// processed.
				break;
			}
		}
	}
}
