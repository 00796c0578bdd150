package com.selsafen.ui2.model;

/**
 * Plain holder for one call session; every field is a string.
 */
public final class SessionInfo {
	
	public String sessionId;
	public String startTime;
	public String endTime;
	public String callerName;
	public String callerNumber;
	public String callStatus;
	
	
}
