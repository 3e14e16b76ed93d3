/*
 * Replacement for the RCDb SDK's event of the same name, sent by the BDLiveRelay replacement.
 */
package net.rcdb;

import java.util.EventObject;

public class UpdateStateChangeEvent extends EventObject {

	private final int newState;

	public UpdateStateChangeEvent(Object source, int newState) {
		super(source);
		this.newState = newState;
	}

	public int getNewState() {
		return newState;
	}
}
