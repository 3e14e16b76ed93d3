/*
 * Replacement for the RCDb SDK's event of the same name, sent by the BDLiveRelay replacement.
 */
package net.rcdb;

import java.util.EventObject;

public class RCDbErrorEvent extends EventObject {

	public RCDbErrorEvent(Object source) {
		super(source);
	}
}
