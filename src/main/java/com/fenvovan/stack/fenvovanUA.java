/*
 * Gives the app one static entry point per native stack operation. Each forwards its arguments to
 * the matching fenvovanUAJNI native method and returns its int result unchanged; mute and
 * stackDestroy return nothing.
 */
package com.fenvovan.stack;

/**
 * Static facade that passes each call unchanged to fenvovanUAJNI. Result codes come straight from
 * native code.
 */
public class fenvovanUA {
	public static void mute(boolean mute) {
		fenvovanUAJNI.mute(mute);
	}

	public static int makeCall(String uri, String opcode, String codecs) {
		return fenvovanUAJNI.makeCall(uri, opcode, codecs);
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

	public static int fetchOpcode(String server, String opcode) {
		return fenvovanUAJNI.fetchOpcode(server, opcode);
	}

	public static int unRegisterAccount() {
		return fenvovanUAJNI.unRegisterAccount();
	}

	public static int registerAccount(String displayName, String userName, String password, String registrar, String outbound, String opcode, int mode) {
		return fenvovanUAJNI.registerAccount(displayName, userName, password, registrar, outbound, opcode, mode);
	}

	/**
	 * stackRestart and stackStart take the same four arguments and differ only in which native
	 * entry point they reach.
	 */
	public static int stackRestart(String user_agent, int ptime, int rtpMode, int echo){
		return fenvovanUAJNI.stackRestart(user_agent, ptime, rtpMode, echo);
	}

	public static int stackStart(String user_agent, int ptime, int rtpMode, int echo) {
		return fenvovanUAJNI.stackStart(user_agent, ptime, rtpMode, echo);
	}

	public static void stackDestroy() {
		fenvovanUAJNI.stackDestroy();
	}

	public static void setCallbackObject(StackAppCallback appCallback) {
		// The native side receives both the address of the callback's native object, zero for
		// null, and the Java object itself.
		fenvovanUAJNI.setCallbackObject(StackAppCallback.getCPtr(appCallback), appCallback);
	}
}
