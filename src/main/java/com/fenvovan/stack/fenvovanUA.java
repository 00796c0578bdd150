package com.fenvovan.stack;

/**
 * Static facade that passes each call unchanged to fenvovanUAJNI. Result codes come straight from
 * native code.
 */
public class fenvovanUA {
	public static void mute(boolean mute) {
		fenvovanUAJNI.mute(mute);
	}

	public static int makeCall(String accountName, String targetDomain, String targetName) {
		return fenvovanUAJNI.makeCall(accountName, targetDomain, targetName);
	}

	public static int hangupCall() {
		return fenvovanUAJNI.hangupCall();
	}

	public static int is_active_call() {
		return fenvovanUAJNI.is_active_call();
	}

	public static int sendDTMFDigits(String digits) {
		return fenvovanUAJNI.sendDTMFDigits(digits);
	}

	public static int fetchOpcode(String accountName, String domain) {
		return fenvovanUAJNI.fetchOpcode(accountName, domain);
	}

	public static int unRegisterAccount() {
		return fenvovanUAJNI.unRegisterAccount();
	}

	public static int registerAccount(String registarServer, String accountName, String password, String localIp, String contactIp, String arbURI, int exp) {
		return fenvovanUAJNI.registerAccount(registarServer, accountName, password, localIp, contactIp, arbURI, exp);
	}

	public static int stackRestart(String user_agent, int id1, int id2, int id3){
		return fenvovanUAJNI.stackRestart(user_agent, id1, id2, id3);
	}

	public static int stackStart(String user_agent, int id1, int id2, int id3) {
		return fenvovanUAJNI.stackStart(user_agent, id1, id2, id3);
	}

	public static void stackDestroy() {
		fenvovanUAJNI.stackDestroy();
	}

	/**
	 * Sends both the native pointer and the Java object. A null callback sends pointer 0.
	 */
	public static void setCallbackObject(StackAppCallback appCallback) {
		fenvovanUAJNI.setCallbackObject(StackAppCallback.getCPtr(appCallback), appCallback);
	}
}
