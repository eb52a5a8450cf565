/*
 * An Android service that keeps a request thread and an address thread running in the background.
 * onCreate loads the app settings and starts the address thread. Each start intent with a nonzero
 * request type byte replaces the request thread and records the current clip's session id, which
 * syncSession later uses to cancel that clip. Starting a request thread first stops and joins any
 * earlier one. Bound clients reach the service through ServiceBinder, and onDestroy stops both
 * threads.
 */
package renlario.client.protocol;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import renlario.client.MainApp;
import renlario.client.application.AppSettings;
import renlario.client.application.MediaClipManager;

public class SocketManagerService extends Service {

	boolean connected = false;
	private RequestThread requestThread = null;
	
	private byte requestType = 0;
	String lastResponse = "";
	private String sessionId = "";
	private AddressThread addressThread = null;
	
	// Binder given to clients
    private final IBinder binder = new ServiceBinder(this);
	
	@Override
	public void onCreate() {
		requestType = 0;
		AppSettings.getInstance();
		startAddressThread();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			byte requestType = 0;

			// A missing extra reads as 0, so no request thread is started.
			requestType = intent.getByteExtra("Request type", (byte)0);

			if(requestType != 0)
			{
				 startRequestThread(requestType);
				 if (MediaClipManager.getInstance().currentClip != null){
					 sessionId = MediaClipManager.getInstance().currentClip.sessionId; 
				 }
			}
		}

		// START_STICKY lets the system recreate the service after it is killed; the restart can
		// bring a null intent, which the check above skips.
		return START_STICKY;
	}
	
	public void restartWithType(byte requestTypeUpdate) {
		this.stopRequestThreadAndWait();
		this.startRequestThread(requestTypeUpdate);
		if (MediaClipManager.getInstance().currentClip != null){
			 sessionId = MediaClipManager.getInstance().currentClip.sessionId; 
		 }
	}
	
		
	/**
	 * Signals a stop without joining, so the old thread may still be running when this returns;
	 * the reference is dropped either way.
	 */
	public void stopRequestThread() {
		if (requestThread != null) {
			if (requestThread.isActive()) {
				requestThread.requestStop();
			}
			requestThread = null;
		}
	}
	
	private void startRequestThread(byte currentRequestType) {
		stopRequestThreadAndWait();
		requestType = currentRequestType;
		requestThread = new RequestThread(this, requestType);
		requestThread.start();
	}
	
	@Override
	public void onDestroy() {
	
		if (requestThread != null) {
			 stopRequestThreadAndWait();
		}
		
		stopAddressThread();
				
		super.onDestroy();
	}
	

	// Tells whether application context is ready  --  it's OK to run Request thread
	final boolean isAppReady() {
		return ((MainApp)getApplication()).isConnected();			
	}
	
	
	// Binding
	@Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


	/**
	 * Blocks the caller until the thread exits; if interrupted, it only prints the trace and still
	 * clears the reference.
	 */
	public void stopRequestThreadAndWait() {
		if (requestThread != null) {
			if (requestThread.isActive()) {
				requestThread.requestStop();
				try {
					requestThread.join();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			requestThread = null;
		}
	}

	final void syncSession() {
		// Uses the session id recorded when a request thread was last started with a current clip.
		MediaClipManager.getInstance().cancelCurrentClip(sessionId);		
	}
	
	
	private void startAddressThread() {
        
        stopAddressThread();
        
        addressThread = new AddressThread(this);
        addressThread.start();
    }
	
	private void stopAddressThread() {
        
        if (addressThread != null) {
            if (addressThread.isRunning()) {
            	addressThread.stopRunning();
                try {
                	// Only wait for the thread to finish when not called from the main thread
                	if ( addressThread.isAlive() && (Looper.myLooper() == null || !Looper.myLooper().equals(Looper.getMainLooper())))
                	{
                		addressThread.join();
                	}
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            addressThread = null;
        }
    }

}
