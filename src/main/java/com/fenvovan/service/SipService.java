/*
 * Runs a native call stack inside an Android service and exposes it to clients through an AIDL
 * binder. Nearly every binder method wraps its work in a SipRunnable and queues it on
 * SipServiceExecutor. That executor's single shared HandlerThread runs tasks one at a time,
 * holding a SipWakeLock for each. The native library is loaded and handed a SipStackCallback from
 * onCreate, once per process. Stack events reach that callback and become broadcasts restricted to
 * this app's package, aimed at the main or in-call receiver actions. When its task is removed, the
 * service schedules its own restart.
 */
package com.fenvovan.service;

import sip.service.aidl.ISipService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;

import com.alvanex.LogFactory;
import com.alvanex.Logger;
import com.fenvovan.stack.StackAppCallback;
import com.fenvovan.stack.fenvovanUA;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.utils.SipWakeLock;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;


@SuppressWarnings("deprecation")
public class SipService extends Service {
	

	 static Logger log = LogFactory.forClass(SipService.class);

	
	 /**
	  * Used as the message code by both the executor and serviceHandler, but neither dispatches on
	  * it: the executor only checks that obj is a Runnable, and ServiceHandler ignores the message
	  * contents.
	  */
	 private static final int TOAST_MESSAGE = 0;
     private SipWakeLock sipWakeLock;
	 /**
	  * Static, so one worker thread serves every SipService instance in the process and outlives
	  * any single one of them.
	  */
	 private static HandlerThread executorThread;
	
	 /**
	  * Process-wide flag, set by the first onCreate once the library load is queued, so later
	  * instances skip the load.
	  */
	 static boolean isPJStarted=false;
	 
	 
	
	 /**
	  * Static, so the callback registered with fenvovanUA is built once and reused by later
	  * instances.
	  */
	 private static SipStackCallback callback;
	 static String userName, password, host; 
	 
	/**
	 * Calls arriving on binder threads are queued on the executor and return at once; activeCall
	 * is the exception and waits for its answer.
	 */
	private final ISipService.Stub mBinder = new ISipService.Stub()
	{
		// Result of the last active call query, written by the executor thread
		volatile int activeCall=-1;

		
		@Override
		public void answerCall(int callback) {
			
		}

		@Override
		public int activeCall() {
			
			// Reset to -1 before queuing so the wait loop can tell a fresh answer from the
			// previous one; for example, a stack reply of 3 is returned as 3, while a reply of -1
			// is stored as 0 and ends the wait.
			activeCall = -1;
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() {
					
					// a stack that fails or answers below zero counts as no active call
					try {
						activeCall= Math.max(fenvovanUA.is_active_call(), 0);
					} catch (Throwable e) {
						activeCall = 0;
					}
					
				}
			});
			// The binder thread blocks here, sleeping 100 ms before each check, until the executor
			// task stores this query's answer, zero or more. An interrupt is printed and the wait
			// continues.
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
			} while(activeCall<0);
			
			return activeCall;
		}

		

		@Override
		public void speakerPhone(final boolean speaker) {
			
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {

					// Runs on the executor thread like the stack calls, so the speaker change
					// takes effect only after every task queued before it.
					final AudioManager lAudioManager = (AudioManager) getApplicationContext()
							.getSystemService(Context.AUDIO_SERVICE);

					lAudioManager.setSpeakerphoneOn(speaker);

				}
			});
		}
		

			@Override
		public void hold() {
			
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {

					// No-op
				}
			});
			
		}

		@Override
		public void hangUp() {

		
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {
					

					fenvovanUA.hangupCall();
				}
				
			});
		}

		
			@Override
		public void register(final String displayName, final String user, final String password, 
				final String domain,final String proxy,final String opcode,final int mode) {
			System.gc();
			
			// Empty user or password drops the request without queuing anything; a null value
			// passes this check and goes on to the stack.
			if("".equals(user) || "".equals(password))
				return;
			
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {

					fenvovanUA.registerAccount(displayName,user,password,domain,proxy,opcode,mode);
					
					
				}
			});
			
		}

		@Override
		public void unRegister() {
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {

					fenvovanUA.unRegisterAccount();

				}
			});
			
			
		}

		

			@Override
		public void mute(final boolean mute) {
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {


					fenvovanUA.mute(mute);

				}
			});
			
		}

		@Override
		public void makeCall(final String uri, final String opcode,final String codecs) {
			
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {

					fenvovanUA.makeCall(uri, opcode, codecs);
			
				}
			});
			
		}

			@Override
		public void senddtmf( final String digit) {
			
			
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {

					fenvovanUA.sendDTMFDigits(digit);
				}
			});
			
		}

		@Override
		public void loadLib() {
			
			
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {

				// Running on the executor keeps the library load and the possible five-second
				// pause in init_lib off the binder caller's thread.
				init_lib();

				}
			});
			
		}

		@Override
		public void startSipUA(final String engineName,final int ptime,final int mode,final int echo) {
			
				getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {

					fenvovanUA.stackRestart(engineName,ptime,mode,echo);
				}
			});
			
		}

		
			@Override
		public void fetch(final String server, final String opcode) {
			
			System.gc();
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {

						fenvovanUA.fetchOpcode(server, opcode);
				}
			});
			
		}

		
		@Override
		public void shutdown() {
			
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {
					
					// Exceptions from stackDestroy are swallowed here; any other Throwable is
					// still caught by executeInternal.
					try
					{
					
						fenvovanUA.stackDestroy();
						
						
					}
					catch(Exception e)
					{
						
					}
					

					
				}
			});
			
		}

		
		
	};
	/**
	 * Built with Handler's no-argument constructor during field initialisation, so it is bound to
	 * the looper of the thread constructing the service, which is the main thread.
	 */
	private Handler serviceHandler=new ServiceHandler(this);
	/**
	 * Per-instance guard: init_lib loads the library and sets the callback only while this is
	 * false.
	 */
	Boolean libLoaded=false;


	private int init_lib()
	{
		if(!libLoaded)
		{
			
			try
			{
			System.loadLibrary(AppConfig.userAgentName);
			}
			catch(UnsatisfiedLinkError e)
			{
				
			
				// A failed load leaves libLoaded false, so a later loadLib retries.
				return -1;
				
			}
			// When the application info carries any flags, the executor thread pauses five seconds
			// before the callback is set; an interrupt only ends the pause early.
			if(getApplicationInfo().flags != 0)
			{
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				
					
				}
			}
			
			// A callback built by an earlier instance is reused, so every instance registers the
			// same object.
			if(callback == null){
				callback = new SipStackCallback(serviceHandler);				
			}
			
			fenvovanUA.setCallbackObject(callback);

			libLoaded=true;
		}
		
		
		// Returns 0 both after a fresh load and when the library was already loaded, and -1 only
		// on a link failure.
		return 0;
	}

	/**
	 * Any null argument throws NullPointerException from trim().
	 */
	private  void sendMessageToFetchReceiver(int status,final String outBound, String sip,String balance,String header,String footer,String dp,String ptime)
	{
		
		// The status goes out twice: once inside the JSON and once as the separate udpstatus
		// extra.
		JSONObject response = new JSONObject();
		try {
			
			response.put("status", status);
			response.put("sip", sip.trim());
			response.put("outBound", outBound.trim());
			response.put("balance", balance.trim());
			response.put("footer", footer.trim());
			response.put("header", header.trim());
			response.put("dp", dp.trim());
			response.put("ptime", ptime.trim());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent i = new Intent();
		
		i.setAction(AppConfig.mainCallReceiverAction);
		
		i.putExtra("udpstatus", status);
		i.putExtra("operation", "udpfetch");
		i.putExtra("udpresponse", response.toString());
		// setPackage limits delivery to receivers in this app.
		i.setPackage(getPackageName());
		
		sendBroadcast(i);
	}
	/**
	 * Carries only the action and no extras, so receivers get a bare notification.
	 */
	private void sendMessageToHome()
	{
		Intent i = new Intent();
		
		i.setAction(AppConfig.mainCallReceiverAction);
		i.setPackage(getPackageName());
		
		sendBroadcast(i);
		
	}
	
	
	private void sendMessageToIncall(int statusCode,int callStatus,String msg,String accountName)
	{
		Intent inCallIntent = new Intent(); 
		// udpstatus -1 and operation regcall let a shared receiver tell these events apart from
		// fetch results, which carry the real status and udpfetch.
		inCallIntent.putExtra("udpstatus",-1);
		inCallIntent.putExtra("operation","regcall");
		 
		inCallIntent.setAction(AppConfig.inCallReceiverAction); 
		inCallIntent.putExtra("callStatus",callStatus); 
		inCallIntent.putExtra("statusCode",statusCode); 
		inCallIntent.putExtra("data",msg);
		inCallIntent.putExtra("from", accountName);
		inCallIntent.setPackage(getPackageName());
		
		sendBroadcast(inCallIntent);
	}
	/**
	 * Same extras as sendMessageToIncall, but sent to the main receiver action, with regStatus
	 * carried in the callStatus extra.
	 */
	private void sendMessageToMain(int statusCode,int regStatus,String msg,String accountName)
	{
		Intent rgin = new Intent(); 
		rgin.putExtra("udpstatus",-1);
		rgin.putExtra("operation","regcall");
		rgin.setAction(AppConfig.mainCallReceiverAction); 
		rgin.putExtra("callStatus",regStatus); 
		rgin.putExtra("statusCode",statusCode); 
		rgin.putExtra("data",msg);
		rgin.putExtra("from",accountName);
		rgin.setPackage(getPackageName());
		
		sendBroadcast(rgin);
	
	}
	
	
	public abstract static class SipRunnable implements Runnable {
		@Override
		public void run() {
			try {
				// The SameThreadException is never thrown
				if (false) {
					throw (SameThreadException) null;
				}
				doRun();
			} catch (SameThreadException e) {
			}
		}
		/**
		 * The method to implement. Called by <code>run</code>.
		 */
		protected abstract void doRun() ;
	}

	
	/**
	 * Helper class to make sure we launch runnable with appropriate
	 * resources acquired.
	 */
	public static class SipServiceExecutor extends Handler {

		/**
		 * Weak, so a queued executor does not keep a destroyed service alive; once the service is
		 * gone, tasks still run but without the wake lock.
		 */
		WeakReference<SipService> handlerService;
		
		SipServiceExecutor(SipService service) {
			super(createLooper());
			handlerService = new WeakReference<SipService>(service);
		}

		public void execute(Runnable task) {
			SipService service = handlerService.get();
			
			if(service != null){
				// The lock is taken on the caller's thread before queuing, so it also covers the
				// time the task waits in the queue; the matching release is in executeInternal.
				service.sipWakeLock.acquire(task);
			}
			
			// Queued behind earlier tasks, so tasks run in submission order on the one executor
			// thread.
			Message.obtain(this, TOAST_MESSAGE, task).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Runnable) {
				executeInternal((Runnable) msg.obj);
			}

		}

		private void executeInternal(Runnable task) {
			try{
				task.run();
			} catch (Throwable e) {
				/*
				 * A failing task must not crash the service.
				 */
				return;
			} finally {
				// The finally block runs even after the early return, so the lock is released
				// whether or not the task threw.
				SipService service = handlerService.get();
				
				if(service != null){
					service.sipWakeLock.release(task);
				}
			}
		}
	}
	
	public class SameThreadException extends Exception {

		private static final long serialVersionUID = -905639124232613768L;
		
		public SameThreadException() {
			super("Should be launched from a single worker thread");
		}
	}
	
	/**
	 * Executor.
	 * 
	 * @return instance of SipServiceExecutor
	 */
	public SipServiceExecutor getExecutor() {
		// Created lazily, one per service instance, but every instance's executor shares the
		// thread from createLooper.
		if (mExecutor == null) {
			mExecutor = new SipServiceExecutor(this);
		}

		return mExecutor;
	}
	private SipServiceExecutor mExecutor;
	
	PowerManager pm ;
	
	private static Looper createLooper() {
		if (executorThread == null) {
			executorThread = new HandlerThread(
					"SipService.Executor");
			executorThread.start();
		}
		// getLooper waits until the started thread has prepared its looper.
		return executorThread.getLooper();
	}
	
	private class SipStackCallback extends StackAppCallback
	{
		
		
		private WeakReference<Handler> ui_handler;
		
		public void set_ui_handler(Handler handler){
			ui_handler = new WeakReference<Handler>(handler);
		}
		@Override
		public void stackLogging(int level,final String str) {
				
		}

		@Override
		public void onStopped(int statusCode) {
			
		}
		
		@Override
		public void onStarted(String msg) {
			// The text is attached to the message, but ServiceHandler ignores it and broadcasts a
			// bare intent to the main receiver.
			serviceHandler.sendMessage(serviceHandler.obtainMessage(TOAST_MESSAGE, msg));
			
			
		}
		
			
		/**
		 * The handler argument is ignored; the callback reaches the outer service's serviceHandler
		 * directly.
		 */
		public SipStackCallback(Handler handler){
			
		}
		@Override
		public void onCallCallback(int callStatus,int statusCode,String msg){
			
			super.onCallCallback(callStatus, statusCode, msg);
			
			// Broadcast after the base class has handled the event, with CALL as the from extra.
			sendMessageToIncall(statusCode,callStatus,msg,"CALL");
		 
		}
		@Override
		public void onRegCallback(int statusCode,int regStatus,String msg){
			
			// Here the broadcast goes out before the base handler runs.
			sendMessageToMain(statusCode, regStatus, msg, "REG");
			
			super.onRegCallback(statusCode, regStatus,msg);
	
		}
		@Override
		public void onFetchCallback(int status,final String outBound, String sip,String balance,String header,String footer,String dp,String ptime)
		{
			
			// A null field makes sendMessageToFetchReceiver throw, so the base handler below is
			// not reached.
			sendMessageToFetchReceiver(status, outBound, sip, balance, header, footer, dp, ptime);
			
			super.onFetchCallback(status, outBound, sip, balance, header, footer, dp, ptime);
		}
	}
	
	private static class ServiceHandler extends Handler
	{
		WeakReference<SipService> serviceRef;
		public ServiceHandler(SipService service)
		{
			serviceRef = new WeakReference<SipService>(service);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message reaching here triggers sendMessageToHome, as long as the service is
			// still alive.
			SipService service = serviceRef.get();
			if (service!=null)
				service.sendMessageToHome();
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		
		// Every bind returns the same stub instance.
		return mBinder;
	}

	
	@Override
	public void onCreate() {
		
		// The wake lock must exist before any task is queued, because execute acquires it, so it
		// is created before the library load below.
		sipWakeLock = new SipWakeLock((PowerManager) getSystemService(Context.POWER_SERVICE));
		
		pm=(PowerManager)getSystemService(POWER_SERVICE);
		

		super.onCreate();
		 
		if(!isPJStarted)
		{
			try {
				// A direct call on the local stub, not IPC: it queues init_lib and returns at
				// once, so isPJStarted is set before the load runs and stays set even if the load
				// fails.
				mBinder.loadLib();
				isPJStarted=true;
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		else
		{
			// On later creations the stack is only queried, and both its answer and any Exception
			// are discarded.
			getExecutor().execute(new SipRunnable() {

				@Override
				protected void doRun() {
					
					try
					{
						fenvovanUA.is_active_call();
					}
					catch(Exception e)
					{
						
					}
				}
			});
		}
		
	}
	

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	
	@Override
	public void onStart(Intent i,int startId) {
		
		Toast.makeText(this, "Service starting.....", Toast.LENGTH_LONG).show();
		
		super.onStart(i,startId);
		
	}
	
	
	@Override
	public int onStartCommand(Intent i,int flag,int startId) {
		
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
		
		
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
	    Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
	    restartServiceIntent.setPackage(getPackageName());

	    PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
	    AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    // Fires once, 100 ms after the task is removed; ELAPSED_REALTIME does not wake a sleeping
	    // device, so the restart may wait until it wakes.
	    alarmService.set(
	    AlarmManager.ELAPSED_REALTIME,
	    SystemClock.elapsedRealtime() + 100,
	    restartServicePendingIntent);
	}
	
	
	
	
	
}
