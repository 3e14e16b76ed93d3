package com.evtetec.bdlive.g2b;

import java.util.ArrayList;

import javax.tv.xlet.XletContext;

import net.rcdb.bdlive.BDLiveRelay;

import org.bluray.storage.DataAreaInfo;
import org.bluray.storage.StorageManager;

/**
 * A high-level interface to the BDLive Networking API. Using G2B it is
 * simple to check for available updates, download them and apply them.
 * <p>
 * Once the {@link #STATUS_UPDATE_COMPLETE} status has been reached, the
 * downloaded update can be applied using {@link #apply()}.
 * <p>
 * G2B class is a singleton and can be obtained using {@link #getInstance()}.
 */
public final class G2B {

	/**
	 * No update status.
	 * 
	 * @see G2BStatusEvent
	 * @see G2BStatusListener
	 * @see #isUpdateInactive()
	 */
	public static final int STATUS_UPDATE_INACTIVE = 100;

	/**
	 * No update available status.
	 * 
	 * @see G2BStatusEvent
	 * @see G2BStatusListener
	 */
	public static final int STATUS_UPDATE_NOUPDATE = 101;

	/**
	 * Determining whether update is present status.
	 * 
	 * @see G2BStatusEvent
	 * @see G2BStatusListener
	 * @see #isUpdateDetermining()
	 */
	public static final int STATUS_UPDATE_DETERMINING = 102;

	/**
	 * Downloading in progress status.
	 * 
	 * @see G2BStatusEvent
	 * @see G2BStatusListener
	 * @see #isUpdateDownloading()
	 */
	public static final int STATUS_UPDATE_DOWNLOADING = 103;

	/**
	 * Update download complete status.
	 * 
	 * @see G2BStatusEvent
	 * @see G2BStatusListener
	 * @see #isUpdateComplete()
	 */
	public static final int STATUS_UPDATE_COMPLETE = 104;

	/**
	 * Update download error status.
	 * 
	 * @see G2BStatusEvent
	 * @see G2BStatusListener
	 * @see #isUpdateError()
	 */
	public static final int STATUS_UPDATE_DOWNLOAD_ERROR = 105;

	/**
	 * Update applied status.
	 * 
	 * @see G2BStatusEvent
	 * @see G2BStatusListener
	 * @see #isUpdateApplied()
	 */
	public static final int STATUS_UPDATE_APPLIED = 106;

	/**
	 * Insufficient space on the storage medium.
	 */
	public static final int ERROR_STORAGE_TOOSMALL = 900;

	/**
	 * Storage medium full.
	 */
	public static final int ERROR_STORAGE_FULL = 901;

	/**
	 * Storage medium not present.
	 */
	public static final int ERROR_STORAGE_NOTINSERTED = 902;

	/**
	 * Network communication failure.
	 */
	public static final int ERROR_NETWORK_FAILURE = 903;

	/**
	 * Generic VFS/RCDb update failure.
	 */
	public static final int ERROR_VFS_FAILURE = 904;

	/**
	 * General failure.
	 */
	public static final int ERROR_GENERAL_FAILURE = 999;

	/**
	 * Update name passed to every relay update call.
	 */
	private static final String TAG = "G2B";
	private static final Log LOG = Log.getInstance();

	/** Object synchronization lock. */
	private Object lock = new Object();

	/** List of status listeners. */
	private ArrayList listeners = new ArrayList();

	/** Cached array of status listeners. */
	private G2BStatusListener[] listenerArray = null;

	/**
	 * Link to the RCDbNG SDK relay that contains update API.
	 * 
	 * @see BDLiveRelay
	 */
	private BDLiveRelay relay = null;

	/** Xlet context object to be used to initialize RCDbNG SDK relay. */
	private XletContext xletContext = null;

	/**
	 * Internal helper that takes care of I/O and delivering update status as
	 * well as updating G2B internal object state.
	 * 
	 * @see G2BHelper
	 */
	private G2BHelper helper = null;

	/**
	 * Current update status, one of the <code>STATUS_UPDATE_*</code> codes.
	 * 
	 * @see #isUpdateAvailable()
	 * @see #isUpdateInactive()
	 * @see #isUpdateDetermining()
	 * @see #isUpdateDownloading()
	 * @see #isUpdateComplete()
	 * @see #isUpdateApplied()
	 */
	private int updateStatus = STATUS_UPDATE_INACTIVE;

	/** Update error code. */
	private int errorCode = 0;

	/** Last reported state of the client. */
	private int clientState;

	/**
	 * Each state is a {name, Integer status} pair compared by reference. States with the same
	 * status reuse one Integer. A null status leaves updateStatus unchanged and posts no event.
	 */
	private static final Object[] STATE_CREATED = { "CREATED",
			new Integer(STATUS_UPDATE_INACTIVE) };

	private static final Object[] STATE_OPENED = { "OPENED", STATE_CREATED[1] };

	private static final Object[] STATE_CREATING_RELAY = { "CREATING RELAY",
			new Integer(STATUS_UPDATE_DETERMINING) };

	private static final Object[] STATE_DETERMINING = { "DETERMINING",
			STATE_CREATING_RELAY[1] };

	private static final Object[] STATE_GETTING_UPDATE = { "GETTING UPDATE",
			STATE_CREATING_RELAY[1] };

	private static final Object[] STATE_ERROR = { "ERROR",
			new Integer(STATUS_UPDATE_DOWNLOAD_ERROR) };

	private static final Object[] STATE_NO_UPDATE = { "NO UPDATE",
			new Integer(STATUS_UPDATE_NOUPDATE) };

	private static final Object[] STATE_DOWNLOADING = { "DOWNLOADING",
			new Integer(STATUS_UPDATE_DOWNLOADING) };

	private static final Object[] STATE_COMPLETE = { "COMPLETE",
			new Integer(STATUS_UPDATE_COMPLETE) };

	private static final Object[] STATE_APPLYING = { "APPLYING",
			STATE_COMPLETE[1] };

	private static final Object[] STATE_APPLIED = { "APPLIED",
			new Integer(STATUS_UPDATE_APPLIED) };

	/**
	 * Null status, so listeners see no change while a cancel is pending on the helper.
	 */
	private static final Object[] STATE_CANCELING = { "CANCELING", null };

	private static final Object[] STATE_CANCELED = { "CANCELED",
			STATE_CREATED[1] };

	/**
	 * Null status, so the previous status stays visible until CLOSED reports
	 * STATUS_UPDATE_INACTIVE.
	 */
	private static final Object[] STATE_CLOSING = { "CLOSING", null };

	private static final Object[] STATE_CLOSED = { "CLOSED", STATE_CREATED[1] };

	/**
	 * No transition leads back to CREATED, so once this singleton is closed, open always throws.
	 */
	private Object[] state = STATE_CREATED;

	/**
	 * Returns a shared instance of G2B object.
	 * 
	 * @return an instance of G2B
	 */
	public static G2B getInstance() {
		return INSTANCE;
	}

	/**
	 * This must stay below the STATE_* fields. Static fields initialize in text order, and
	 * constructing the instance reads STATE_CREATED.
	 */
	private static final G2B INSTANCE = new G2B();

	G2B() {
	}

	/**
	 * Adds update status listener.
	 * 
	 * @param listener
	 *            Listener to add
	 * @throws NullPointerException
	 *             If <code>listener</code> is <code>null</code>.
	 */
	public final void addStatusListener(G2BStatusListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		} else {
			synchronized (lock) {
				// Duplicates are kept, so a listener added twice is notified twice. Clearing the
				// cache makes the next delivery rebuild the array.
				listeners.add(listener);
				listenerArray = null;
			}
		}
	}

	/**
	 * Removes update status listener.
	 * 
	 * @param listener
	 *            Listener to remove
	 * @throws NullPointerException
	 *             If <code>listener</code> is <code>null</code>.
	 */
	public final void removeStatusListener(G2BStatusListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		} else {
			synchronized (lock) {
				for (int i = 0; i < listeners.size(); i++) {
					// This matches by reference and removes only the first occurrence.
					if (listeners.get(i) == listener) {
						listeners.remove(i);
						listenerArray = null;
						return;
					}
				}
			}
		}
	}

	/**
	 * Creates helper thread.
	 * 
	 * @param context
	 *            Pointer to the xlet context object to be used with RCDbNG
	 * @throws IllegalArgumentException
	 *             If <code>context</code> is <code>null</code>.
	 * @throws IllegalStateException
	 *             If other connection is already open.
	 */
	public final void open(XletContext context) throws IllegalArgumentException {
		Thread thread;
		synchronized (lock) {
			Log.print("G2B: OPEN");
			// Only legal from CREATED. The exception message is the current state name.
			if (this.state != STATE_CREATED) {
				throw new IllegalStateException((String) state[0]);
			} else {
				if (context == null) {
					throw new IllegalArgumentException();
				} else {
					xletContext = context;
				}
				helper = new G2BHelper(this);
				thread = new Thread(helper, "G2B helper");
				// Daemon, so the helper thread does not keep the VM alive.
				thread.setDaemon(true);
				thread.start();
				Object[] os = state;
				state = STATE_OPENED;
				// OPENED has the same status as CREATED, so no event is posted.
				setState(os, state);
			}
		}
	}

	/** Enqueues configure commands to create RCDb relay. */
	public final void connect() {
		synchronized (lock) {
			Log.print("G2B: CONNECT");
			if (state != STATE_OPENED) {
				throw new IllegalStateException((String) state[0]);
			} else {
				Object[] os = state;
				state = STATE_CREATING_RELAY;
				setState(os, state);
				// Relay creation runs on the helper thread, so connect returns at once.
				helper.enqueue(G2BHelper.CREATE_RELAY);
			}
		}
	}

	/** Creates RCDb client. */
	final void initRelay() {
		// Runs on the helper thread. The lock is released while the relay is created, so the state
		// is checked again afterwards. If cancel or close came in between, the listeners are
		// removed and the new relay is disposed.
		BDLiveRelay instance;
		synchronized (lock) {
			if (state != STATE_CREATING_RELAY) {
				return;
			}
		}
		BDLiveRelay.setXletContext(xletContext);
		instance = BDLiveRelay.getInstance();
		instance.addRCDbErrorListener(helper);
		instance.addClientStateChangeListener(helper);
		instance.addUpdateStateChangeListener(helper);
		instance.addUpdateStatusListener(helper);
		synchronized (lock) {
			if (state != STATE_CREATING_RELAY) {
				instance.removeClientStateChangeListener(helper);
				instance.removeRCDbErrorListener(helper);
				instance.removeUpdateStateChangeListener(helper);
				instance.removeUpdateStatusListener(helper);
				instance.dispose();
				return;
			}
			// -1 marks that no client state has been reported yet
			clientState = -1;
			relay = instance;
		}
		// Polls the relay in case it reached its state before sending any event. The result is
		// applied only if no event changed clientState from -1 meanwhile, so a newer event is
		// never overwritten by this older poll.
		int polledState = instance.getState();
		synchronized (lock) {
			if (clientState == -1) {
				onClientStateChanged(polledState);
			}
		}
	}

	/**
	 * Handler for a RCDb client state change event.
	 * 
	 * @param newState
	 *            New client state
	 */
	final void onClientStateChanged(int newState) {
		synchronized (lock) {
			Log.print("G2B: RCDB.CLIENTSTATE=" + newState);
			// Events that arrive before initRelay publishes the relay are dropped; the poll in
			// initRelay covers them.
			if (relay == null) {
				return;
			} else {
				clientState = newState;
				// Acts only during relay creation. Values other than 4 and 5 just record
				// clientState.
				if (state == STATE_CREATING_RELAY) {
					if (newState == 4) {
						Object[] os = state;
						state = STATE_DETERMINING;
						setState(os, state);
						helper.enqueue(G2BHelper.CHECK_UPDATE);
					} else if (newState == 5) {
						Object[] os = state;
						state = STATE_ERROR;
						errorCode = ERROR_NETWORK_FAILURE;
						setState(os, state);
					}
				}
				return;
			}
		}
	}

	/** Calls RCDbrelay to determine whether or not updates are available. */
	final void checkUpdate() {
		synchronized (lock) {
			if (state != STATE_DETERMINING) {
				return;
			}
		}
		// Called without the lock. On true, the outcome arrives later through
		// onUpdateStateChanged.
		if (relay.checkUpdate(TAG)) {
			return;
		} else {
			synchronized (lock) {
				// A state set during the call (an error, cancel or close) is kept; otherwise the
				// result is NO_UPDATE.
				if (state == STATE_DETERMINING) {
					Object[] os = state;
					state = STATE_NO_UPDATE;
					setState(os, state);
				}
				return;
			}
		}
	}

	/**
	 * Handler for a RCDb update state change event.
	 * 
	 * @param newState
	 *            New update state
	 */
	final void onUpdateStateChanged(int newState) {
		synchronized (lock) {
			Log.print("G2B: RCDB.UPDATESTATE=" + newState);
			// Values 1 and 2 never change state.
			if (newState == 2 || newState == 1) {
				return;
			}
			if (state == STATE_DETERMINING && newState == 4) {
				Object[] os = state;
				state = STATE_GETTING_UPDATE;
				setState(os, state);
				helper.enqueue(G2BHelper.GET_UPDATE_BY_NAME);
				return;
			}
			if (state == STATE_DOWNLOADING && newState == 4) {
				Object[] os = state;
				state = STATE_COMPLETE;
				setState(os, state);
				return;
			}
			if (state == STATE_APPLYING && newState == 4) {
				Object[] os = state;
				state = STATE_APPLIED;
				setState(os, state);
				return;
			}
			// While applying, any value other than 4 counts as a VFS failure.
			if (state == STATE_APPLYING) {
				errorCode = ERROR_VFS_FAILURE;
				Object[] os = state;
				state = STATE_ERROR;
				setState(os, state);
				return;
			}
			if (state == STATE_DOWNLOADING || state == STATE_DETERMINING
					|| state == STATE_GETTING_UPDATE) {
				// On the download path, the relay's last error code selects the detail. Unknown
				// codes give ERROR_GENERAL_FAILURE.
				switch (relay.getLastErrorCode()) {
				case 5:
					errorCode = ERROR_STORAGE_NOTINSERTED;
					break;
				case 6:
					errorCode = ERROR_STORAGE_FULL;
					try {
						// Example: update number 3 gives "rcdb.vfs.update.3.size". If total space
						// is below that size, the error becomes ERROR_STORAGE_TOOSMALL. A missing
						// or unparsable size keeps ERROR_STORAGE_FULL.
						String key = "rcdb.vfs.update." + relay.getUpdateByName(TAG) + ".size";
						int size = Integer.parseInt(relay.getProperty(key));
						DataAreaInfo dataArea = StorageManager.getInstance()
								.getBindingunitDataAreaInfo();
						if (dataArea.getTotalSpace() < size) {
							errorCode = ERROR_STORAGE_TOOSMALL;
						}
					} catch (Exception exception) {
					}
					break;
				default:
					errorCode = ERROR_GENERAL_FAILURE;
					break;
				}
				Object[] os = state;
				state = STATE_ERROR;
				setState(os, state);
				return;
			}
			return;
		}
	}

	/** Contacts RCDb for an update status. */
	final void checkUpdateStatus() {
		synchronized (lock) {
			if (state != STATE_GETTING_UPDATE) {
				return;
			}
		}
		// Relay calls run outside the lock, so the state is checked again before the result is
		// used.
		int number = relay.getUpdateByName(TAG);
		String status = relay.getProperty("rcdb.vfs.update." + number + ".status");
		synchronized (lock) {
			if (state != STATE_GETTING_UPDATE) {
				return;
			} else {
				// active maps to NO_UPDATE and pending to COMPLETE. incomplete, not_present and
				// present queue a transfer. Any other value leaves GETTING_UPDATE with nothing
				// queued.
				if ("active".equals(status)) {
					Object[] os = state;
					state = STATE_NO_UPDATE;
					setState(os, state);
				} else if ("pending".equals(status)) {
					Object[] os = state;
					state = STATE_COMPLETE;
					setState(os, state);
				} else if ("incomplete".equals(status)
						|| "not_present".equals(status)
						|| "present".equals(status)) {
					helper.enqueue(G2BHelper.TRANSFER_UPDATE);
				}
				return;
			}
		}
	}

	/** Transfers update using RCDb. */
	final void transferUpdate() {
		synchronized (lock) {
			if (state != STATE_GETTING_UPDATE) {
				return;
			}
			// DOWNLOADING is set before the blocking call so that update events fired during it
			// match the DOWNLOADING branches.
			Object[] os = state;
			state = STATE_DOWNLOADING;
			setState(os, state);
		}
		boolean accepted = relay.transferUpdate(TAG);
		synchronized (lock) {
			// Success is reported through onUpdateStateChanged. A false result counts as an error
			// only if cancel or close has not already moved the state.
			if (!accepted) {
				if (state != STATE_DOWNLOADING) {
					return;
				} else {
					Object[] os = state;
					state = STATE_ERROR;
					errorCode = ERROR_GENERAL_FAILURE;
					setState(os, state);
				}
			}
			return;
		}
	}

	/**
	 * Starts an update, if available.
	 * 
	 * @throws IllegalStateException
	 *             If current state not {@link #STATE_COMPLETE}
	 */
	public final void apply() {
		synchronized (lock) {
			if (state != STATE_COMPLETE) {
				throw new IllegalStateException((String) state[0]);
			} else {
				Object[] os = state;
				// APPLYING has the same status as COMPLETE, so listeners get no event until
				// APPLIED or an error.
				state = STATE_APPLYING;
				setState(os, state);
				helper.enqueue(G2BHelper.PERFORM_UPDATE);
				return;
			}
		}
	}

	/** Applies the downloaded update using RCDb. */
	final void performUpdate() {
		synchronized (lock) {
			if (state != STATE_APPLYING) {
				return;
			}
		}
		// Completion is reported through onUpdateStateChanged; only a false return is handled
		// here.
		boolean accepted = relay.performUpdate(TAG, false);
		synchronized (lock) {
			if (!accepted) {
				if (state != STATE_APPLYING) {
					return;
				} else {
					Object[] os = state;
					state = STATE_ERROR;
					errorCode = ERROR_VFS_FAILURE;
					setState(os, state);
				}
			}
			return;
		}
	}

	/**
	 * @return <code>true</code> is there is an update available,
	 *         <code>false</code> otherwise
	 */
	public final boolean isUpdateAvailable() {
		synchronized (lock) {
			// Also true while applying, because APPLYING reports STATUS_UPDATE_COMPLETE.
			return updateStatus == STATUS_UPDATE_DOWNLOADING
					|| updateStatus == STATUS_UPDATE_COMPLETE;
		}
	}

	/**
	 * @return <code>true</code> is there is no update in progress,
	 *         <code>false</code> otherwise
	 */
	public final boolean isUpdateInactive() {
		synchronized (lock) {
			return updateStatus == STATUS_UPDATE_INACTIVE;
		}
	}

	/**
	 * @return <code>true</code> if an update is being downloaded,
	 *         <code>false</code> otherwise
	 */
	public final boolean isUpdateDownloading() {
		synchronized (lock) {
			return updateStatus == STATUS_UPDATE_DOWNLOADING;
		}
	}

	/**
	 * @return <code>true</code> if G2B is still determining if an update is
	 *         available, <code>false</code> otherwise
	 */
	public final boolean isUpdateDetermining() {
		synchronized (lock) {
			return updateStatus == STATUS_UPDATE_DETERMINING;
		}
	}

	/**
	 * @return <code>true</code> if an update has been downloaded,
	 *         <code>false</code> otherwise
	 */
	public final boolean isUpdateComplete() {
		synchronized (lock) {
			return updateStatus == STATUS_UPDATE_COMPLETE;
		}
	}

	/**
	 * @return <code>true</code> if an update has been applied, <code>false
	 *         </code>
	 *         otherwise
	 */
	public final boolean isUpdateApplied() {
		synchronized (lock) {
			return updateStatus == STATUS_UPDATE_APPLIED;
		}
	}

	/**
	 * @return <code>true</code> if an update has failed, <code>false</code>
	 *         otherwise
	 */
	public final boolean isUpdateError() {
		synchronized (lock) {
			return updateStatus == STATUS_UPDATE_DOWNLOAD_ERROR;
		}
	}

	/**
	 * @return detailed error code describing update failure
	 */
	public final int getUpdateErrorCode() {
		synchronized (lock) {
			// Kept after cancel; it is reset to 0 only when the helper releases the relay on
			// close.
			return errorCode;
		}
	}

	/**
	 * Cancels the current update process.
	 * 
	 * @throws IllegalStateException
	 *             If current state has already been canceled, closed, was never
	 *             connected.
	 */
	public final void cancel() {
		synchronized (lock) {
			Log.print("G2B: CANCEL");
			if (state == STATE_CREATED || state == STATE_OPENED
					|| state == STATE_CANCELING || state == STATE_CANCELED
					|| state == STATE_CLOSING || state == STATE_CLOSED) {
				throw new IllegalStateException((String) state[0]);
			} else {
				// These states go straight to CANCELED. A pending relay creation sees the change
				// and disposes of its relay.
				if (state == STATE_CREATING_RELAY || state == STATE_NO_UPDATE
						|| state == STATE_ERROR) {
					Object[] os = state;
					state = STATE_CANCELED;
					setState(os, state);
					return;
				} else {
					Object[] os = state;
					state = STATE_CANCELING;
					setState(os, state);
					helper.enqueue(G2BHelper.CANCEL_UPDATE);
				}
				return;
			}
		}
	}

	/** Cancels the current update. */
	final void cancelUpdate() {
		BDLiveRelay current;
		synchronized (lock) {
			current = relay;
		}
		if (current != null) {
			current.cancelUpdate();
		}
		synchronized (lock) {
			// Completes the cancel only if close has not taken over first.
			if (state == STATE_CANCELING) {
				Object[] os = state;
				state = STATE_CANCELED;
				setState(os, state);
			}
			return;
		}
	}

	/**
	 * Closes the current connection.
	 * <p>
	 * The call returns immediately (the associated state is set to
	 * {@link #STATE_CLOSING}). If a helper thread already exists, the effect
	 * of this call is postponed until helper queue is processed. If the helper
	 * thread does not exist, the effect of this call is immediate.
	 */
	public final void close() {
		synchronized (lock) {
			Log.print("G2B: CLOSE");
			if (state == STATE_CLOSING || state == STATE_CLOSED) {
				return;
			} else if (state == STATE_CREATED) {
				Object[] os = state;
				state = STATE_CLOSED;
				setState(os, state);
			} else {
				Object[] os = state;
				state = STATE_CLOSING;
				setState(os, state);
				// Queued behind any pending commands, so they run before the relay is released.
				helper.enqueue(G2BHelper.CLOSE);
			}
			return;
		}
	}

	/** Disposes of RCDbNG relay and remove RCDb-specific listeners. */
	final void releaseRelay() {
		BDLiveRelay current;
		synchronized (lock) {
			// Cleared first, so onClientStateChanged ignores late relay events.
			current = relay;
			relay = null;
		}
		if (current != null) {
			current.removeClientStateChangeListener(helper);
			current.removeRCDbErrorListener(helper);
			current.removeUpdateStateChangeListener(helper);
			current.removeUpdateStatusListener(helper);
			current.dispose();
		}
		synchronized (lock) {
			errorCode = 0;
			xletContext = null;
			Object[] os = state;
			// setState still uses helper, so it and DESTROY come before helper is cleared.
			// DESTROY, queued after the CLOSED event, ends the helper thread.
			state = STATE_CLOSED;
			setState(os, state);
			helper.enqueue(G2BHelper.DESTROY);
			helper = null;
		}
	}

	/** @return a cached array of update status listeners */
	final G2BStatusListener[] getListeners() {
		synchronized (lock) {
			// Rebuilt only after add or remove, which replace the array rather than edit it, so
			// callers may iterate it without the lock.
			if (listenerArray == null) {
				listenerArray = new G2BStatusListener[listeners.size()];
				listeners.toArray(listenerArray);
			}
			return listenerArray;
		}
	}

	/**
	 * Updates an internal state of the G2B client, updates current update
	 * status, and publishes a {@link G2BStatusEvent}.
	 * 
	 * @param previous
	 *            Pair representing previous state (e.g., a string and a status
	 *            code)
	 * @param next
	 *            Pair representing the next state
	 */
	private void setState(Object[] previous, Object[] next) {
		// Callers hold the lock. Events go through the helper queue, so listeners run later on the
		// helper thread.
		Log.print("G2B: STATE " + previous[0] + "->" + next[0]);
		int previousStatus = updateStatus;
		if (next[1] == null) {
			return;
		} else {
			updateStatus = ((Integer) next[1]).intValue();
			// A transition between states with equal status posts no event.
			if (updateStatus == previousStatus) {
				return;
			} else {
				G2BStatusEvent event = new G2BStatusEvent(this, updateStatus);
				helper.postStatusEvent(event);
				return;
			}
		}
	}
}
