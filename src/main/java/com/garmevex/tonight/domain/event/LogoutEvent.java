/*
 * Holds one flag, firstExit, which stays true unless a caller clears it.
 */
package com.garmevex.tonight.domain.event;

public class LogoutEvent {
	
	public boolean firstExit = true;

}
