/*
 * Plain holder of six public string fields, with no behaviour.
 */
package com.selsafen.ui2.model;

public final class SessionInfo {
	
	public String number;
	public String flag;
	public String lastCalledTime;
	public String callerName;
	public String timesCalled;
	public String spokeTime;
	
	
}
