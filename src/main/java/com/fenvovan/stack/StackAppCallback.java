/*
 * Wraps a native callback object so Java code can receive its events. The constructor creates the
 * native object and connects it back to this instance. Native code then calls the on* and
 * stackLogging methods through the SwigDirector_ methods in fenvovanUAJNI, and each method
 * forwards to a native implementation unless a subclass overrides it. Every method shares the
 * native address and ownership flag, and delete resets the address to zero, so no later call can
 * reach the native object.
 */
package com.fenvovan.stack;

/**
 * Java peer of a native callback object. Subclass it and override the on* methods. Native code
 * then reaches those overrides through the SwigDirector_ methods in fenvovanUAJNI.
 */
public class StackAppCallback {
   /**
    * Address of the native object; zero means none is attached or it has already been released.
    */
   private transient long swigCPtr;
   /**
    * True while this Java object is responsible for freeing the native object in delete.
    */
   protected transient boolean swigCMemOwn;

   protected StackAppCallback(long cPtr, boolean cMemoryOwn) {
      this.swigCMemOwn = cMemoryOwn;
      this.swigCPtr = cPtr;
   }

   protected static long getCPtr(StackAppCallback obj) {
      // A null wrapper maps to address zero, which is what setCallbackObject sends when no
      // callback is given.
      return obj == null ? 0L : obj.swigCPtr;
   }

   protected void finalize() {
      this.delete();
   }

   public synchronized void delete() {
      if(this.swigCPtr != 0L) {
         if(this.swigCMemOwn) {
            // The flag is cleared before the native delete, so a repeated or concurrent call
            // cannot free the same object twice.
            this.swigCMemOwn = false;
            fenvovanUAJNI.delete_StackAppCallback(this.swigCPtr);
         }

         this.swigCPtr = 0L;
      }

   }

   public void onCallCallback(int callStatus, int statusCode, String statusText) {
      // An exact StackAppCallback calls the normal native method. A subclass that reaches here
      // through super uses the explicit variant, which runs the native base implementation without
      // dispatching back into Java.
      if(this.getClass() == StackAppCallback.class) {
         fenvovanUAJNI.StackAppCallback_onCallCallback(this.swigCPtr, this, callStatus, statusCode, statusText);
      } else {
         fenvovanUAJNI.StackAppCallback_onCallCallbackSwigExplicitStackAppCallback(this.swigCPtr, this, callStatus, statusCode, statusText);
      }

   }

   public void onFetchCallback(int status, String outBound, String sip, String balance, String header, String footer, String dp, String ptime) {
      if(this.getClass() == StackAppCallback.class) {
         fenvovanUAJNI.StackAppCallback_onFetchCallback(this.swigCPtr, this, status, outBound, sip, balance, header, footer, dp, ptime);
      } else {
         fenvovanUAJNI.StackAppCallback_onFetchCallbackSwigExplicitStackAppCallback(this.swigCPtr, this, status, outBound, sip, balance, header, footer, dp, ptime);
      }

   }

   public void onRegCallback(int statusCode, int regStatus, String statusText) {
      if(this.getClass() == StackAppCallback.class) {
         fenvovanUAJNI.StackAppCallback_onRegCallback(this.swigCPtr, this, statusCode, regStatus, statusText);
      } else {
         fenvovanUAJNI.StackAppCallback_onRegCallbackSwigExplicitStackAppCallback(this.swigCPtr, this, statusCode, regStatus, statusText);
      }

   }

   public void onStarted(String userAgent) {
      if(this.getClass() == StackAppCallback.class) {
         fenvovanUAJNI.StackAppCallback_onStarted(this.swigCPtr, this, userAgent);
      } else {
         fenvovanUAJNI.StackAppCallback_onStartedSwigExplicitStackAppCallback(this.swigCPtr, this, userAgent);
      }

   }

   public void onStopped(int status) {
      if(this.getClass() == StackAppCallback.class) {
         fenvovanUAJNI.StackAppCallback_onStopped(this.swigCPtr, this, status);
      } else {
         fenvovanUAJNI.StackAppCallback_onStoppedSwigExplicitStackAppCallback(this.swigCPtr, this, status);
      }

   }

   public void stackLogging(int level, String data) {
      if(this.getClass() == StackAppCallback.class) {
         fenvovanUAJNI.StackAppCallback_stackLogging(this.swigCPtr, this, level, data);
      } else {
         fenvovanUAJNI.StackAppCallback_stackLoggingSwigExplicitStackAppCallback(this.swigCPtr, this, level, data);
      }

   }

   public StackAppCallback() {
      this(fenvovanUAJNI.new_StackAppCallback(), true);
      // Links the new native object to this instance so native events reach its overrides; the
      // last argument requests a weak global reference.
      fenvovanUAJNI.StackAppCallback_director_connect(this, this.swigCPtr, this.swigCMemOwn, true);
   }

   public void swigReleaseOwnership() {
      this.swigCMemOwn = false;
      fenvovanUAJNI.StackAppCallback_change_ownership(this, this.swigCPtr, false);
   }

   public void swigTakeOwnership() {
      this.swigCMemOwn = true;
      fenvovanUAJNI.StackAppCallback_change_ownership(this, this.swigCPtr, true);
   }

   protected void swigDirectorDisconnect() {
      // Ownership is dropped first, so delete only zeroes the address and does not free the native
      // object.
      this.swigCMemOwn = false;
      this.delete();
   }
}
