package com.evtetec.bdlive.g2b;

/**
 * Called on the G2B helper thread, one event at a time, in order.
 */
public interface G2BStatusListener {

	/**
	 * All update status notifications are delivered via this unified callback.
	 * 
	 * @param event
	 *            An event client can use to retrieve current update status.
	 */
	public void statusChanged(G2BStatusEvent event);
}
