/*
 * Replacement for the RCDb SDK's listener of the same name.
 */
package net.rcdb;

public interface UpdateStatusListener {

	void updateStatusChanged(UpdateStatusEvent event);
}
