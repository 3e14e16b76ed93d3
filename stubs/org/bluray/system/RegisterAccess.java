/*
 * Stand-in for the player's BD-J register access: general purpose register n holds the system
 * property bluray.gpr.<n> (decimal or 0x hex), 0 when unset.
 */
package org.bluray.system;

public class RegisterAccess {

	private static final RegisterAccess INSTANCE = new RegisterAccess();

	public static RegisterAccess getInstance() {
		return INSTANCE;
	}

	public int getGPR(int n) {
		return Integer.getInteger("bluray.gpr." + n, 0).intValue();
	}
}
