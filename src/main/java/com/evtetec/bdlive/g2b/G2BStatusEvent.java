/*
 * Event carrying one update status code to status listeners; toString puts the code before the
 * EventObject text.
 */
package com.evtetec.bdlive.g2b;

import java.util.EventObject;

public class G2BStatusEvent extends EventObject {
	private static final long serialVersionUID = 7590869539159594460L;

	public final int code;

	public G2BStatusEvent(Object o, int code) {
		super(o);
		this.code = code;
	}

	public String toString() {
		return "[code = " + code + "] :" + super.toString();
	}
}
