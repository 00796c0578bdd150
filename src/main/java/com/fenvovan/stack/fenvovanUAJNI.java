/*
 * Declares the native methods behind fenvovanUA and StackAppCallback, and the static SwigDirector_
 * methods that native code calls to deliver events into Java. Calls go down through the native
 * declarations. Events come up through the SwigDirector_ methods, which invoke the Java object's
 * own methods so subclass overrides run. Loading the class runs swig_module_init once, before any
 * of these methods are used.
 */
package com.fenvovan.stack;

public class fenvovanUAJNI {
   public final static native void mute(boolean jarg1);
   public final static native int makeCall(String jarg1, String jarg2, String jarg3);
   public final static native int hangupCall();
   public final static native int is_active_call();
   public final static native int sendDTMFDigits(String jarg1);
   public final static native int fetchOpcode(String jarg1, String jarg2);
   public final static native int unRegisterAccount();
   public final static native int registerAccount(String jarg1, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, int jarg7);
   public final static native int stackRestart(String jarg1, int jarg2, int jarg3, int jarg4);
   public final static native int stackStart(String jarg1, int jarg2, int jarg3, int jarg4);
   public final static native void stackDestroy();
   /**
    * Takes the callback's native address together with the Java wrapper that holds it.
    */
   public final static native void setCallbackObject(long jarg1, StackAppCallback jarg1_);
   public final static native void StackAppCallback_stackLogging(long jarg1, StackAppCallback jarg1_, int jarg2, String jarg3);
   /**
    * Each SwigExplicit variant runs the native base implementation directly. StackAppCallback uses
    * it when the Java object is a subclass, so a call to super does not dispatch back into Java.
    */
   public final static native void StackAppCallback_stackLoggingSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, int jarg2, String jarg3);
   public final static native void StackAppCallback_onCallCallback(long jarg1, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
   public final static native void StackAppCallback_onCallCallbackSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
   public final static native void StackAppCallback_onStarted(long jarg1, StackAppCallback jarg1_, String jarg2);
   public final static native void StackAppCallback_onStartedSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, String jarg2);
   public final static native void StackAppCallback_onStopped(long jarg1, StackAppCallback jarg1_, int jarg2);
   public final static native void StackAppCallback_onStoppedSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, int jarg2);
   public final static native void StackAppCallback_onRegCallback(long jarg1, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
   public final static native void StackAppCallback_onRegCallbackSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
   public final static native void StackAppCallback_onFetchCallback(long jarg1, StackAppCallback jarg1_, int jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, String jarg8, String jarg9);
   public final static native void StackAppCallback_onFetchCallbackSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, int jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, String jarg8, String jarg9);
   /**
    * Returns the address of a fresh native callback object, which the StackAppCallback constructor
    * stores as owned.
    */
   public final static native long new_StackAppCallback();
   public final static native void delete_StackAppCallback(long jarg1);
   /**
    * Called from the StackAppCallback constructor to attach obj to the native object at cptr,
    * passing the ownership flag the wrapper currently holds.
    */
   public final static native void StackAppCallback_director_connect(StackAppCallback obj, long cptr, boolean mem_own, boolean weak_global);
   /**
    * Tells the native side whether Java now takes (true) or releases (false) the native object;
    * called from swigTakeOwnership and swigReleaseOwnership.
    */
   public final static native void StackAppCallback_change_ownership(StackAppCallback obj, long cptr, boolean take_or_release);

   static {
      // Runs when the class is first initialized, so the module is set up before any other native
      // method here is called.
      swig_module_init();
   }

    /**
     * Called from native code; the virtual call means a subclass override of stackLogging receives
     * the event.
     */
    public static void SwigDirector_StackAppCallback_stackLogging(StackAppCallback self, int level, String data) {
        self.stackLogging(level, data);
    }

    public static void SwigDirector_StackAppCallback_onCallCallback(StackAppCallback self, int callStatus, int statusCode, String statusText) {
        self.onCallCallback(callStatus, statusCode, statusText);
    }

    public static void SwigDirector_StackAppCallback_onStarted(StackAppCallback self, String userAgent) {
        self.onStarted(userAgent);
    }

    public static void SwigDirector_StackAppCallback_onStopped(StackAppCallback self, int status) {
        self.onStopped(status);
    }

    public static void SwigDirector_StackAppCallback_onRegCallback(StackAppCallback self, int statusCode, int regStatus, String statusText) {
        self.onRegCallback(statusCode, regStatus, statusText);
    }

    public static void SwigDirector_StackAppCallback_onFetchCallback(StackAppCallback self, int status, String outBound, String sip, String balance, String header, String footer, String dp, String ptime) {
        self.onFetchCallback(status, outBound, sip, balance, header, footer, dp, ptime);
    }

   private final static native void swig_module_init();
}
