/*
 * Tracks the playback lifecycle as an integer state plus error flags, and announces transitions by
 * broadcasting Intents on the given context. The states are 0 not initialized, 1 preparing, 2
 * prepared and 3 playing, plus 4 stopped and 5 stalled from starvation; 6 marks pause in the
 * starvation check. A starvation report becomes a stop when a network error, end of stream or
 * broken session was recorded, and a stall otherwise. onPrepareStarted and onPlayerDestroyed reset
 * the flags, and a null context suppresses all broadcasts.
 */
package renlario.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class PlayerStateMachine {
	/**
	 * Atomic so other threads read the current state; the boolean flags are plain fields.
	 */
	private AtomicInteger playerState = new AtomicInteger(0);	
	private boolean networkError;
	private boolean endOfStream;
	public boolean sessionActive;
	private boolean brokenSession;
	private boolean dataTimedOut;
	private Context context;
	
	public PlayerStateMachine(Context context) {
		this.context = context;
	}
	
	public void onPrepareStarted() {
		Log.v("MFAPlayerStateMachine", "onPrepareStarted");	
		endOfStream = false;
		brokenSession = false;
		networkError = false;
		playerState.set(1);
	}
	
	public void onPlayerPrepared() {
		Log.v("MFAPlayerStateMachine", "onPlayerPrepared");
		playerState.set(2);
		if(context != null) {
			context.sendBroadcast(new Intent("INCOMING_CLIP_INFO_VIDEO_PREPARED"));
		}
	}
	
	public void onPlayerPlaying() {
		Log.v("MFAPlayerStateMachine", "onPlayerPlaying");
		if(context != null) {
			context.sendBroadcast(new Intent("FLIX_INCOMING_VIDEO_PLAYING"));
		}
		
		playerState.set(3);
	}
	
	public void onPlayerStarvation() {
		Log.v("MFAPlayerStateMachine", "onPlayerStarvation");	
		
		// Starvation before initialization or while paused is only logged.
		if (playerState.get() == 0) {
			Log.v("MFAPlayerStateMachine", "onPlayerStarvation() - while not initialized...");
		}
		else if (playerState.get() == 6) {
			Log.v("MFAPlayerStateMachine", "onPlayerStarvation() - during Pause ...");
		}
		else {
			// Don't raise a stall if playing has ended or network problems occurred.
			if ( (networkError || endOfStream || brokenSession) && playerState.get() != 4 ) {
				Log.v("MFAPlayerStateMachine", "PLAYER_STATE_STOPPED");
				// The stop broadcast is sent once; further starvation while already stopped falls
				// to the stall branch below.
				playerState.set(4);
				Log.v("MFAPlayerStateMachine", "mPlayerState = MFAPlayer.PLAYER_STATE_STOPPED");				
				
				if(context != null) {
					context.sendBroadcast(new Intent("FLIX_INCOMING_VIDEO_STOPPED"));
				}
			}
			else {
				// Only the first starvation in a row broadcasts a stall; repeats while already
				// stalled are silent.
				if (playerState.get() != 5) {
					Log.v("MFAPlayerStateMachine", "PLAYER_STATE_STALLED");
					playerState.set(5);
					Log.v("MFAPlayerStateMachine", "mPlayerState = MFAPlayer.PLAYER_STATE_STALLED");
					
					if(context != null) {
						context.sendBroadcast(new Intent("FLIX_INCOMING_VIDEO_STALLED"));
					}
				}
			}
		}

	}
	
	public void onBrokenSession() {
		Log.v("MFAPlayerStateMachine", "gotBrokenSession");
		brokenSession = true;
		
		if(context != null) {
			context.sendBroadcast(new Intent("FLIX_INCOMING_VIDEO_BROKEN_SESSION"));
		}
	}
	
	public void onNetworkError() {
		// While sessionActive is true, network errors are neither recorded nor broadcast.
		if (!sessionActive) {
			Log.v("MFAPlayerStateMachine", "gotNetworkError()");
			networkError = true;
			if(context != null) {
				context.sendBroadcast(new Intent("FLIX_INCOMING_VIDEO_NETWORK_ERROR"));
			}			
		}
	}
	
	public void onEndOfStream() {
		Log.v("MFAPlayerStateMachine", "gotEndOfStream()");
		endOfStream = true;
		
		if(context != null) {
			context.sendBroadcast(new Intent("FLIX_DISCONNECT_CC"));
		}
	}
	
	public void onDataTimeout() {
		// Like onNetworkError, ignored while sessionActive is true.
		if (!sessionActive) {
			Log.v("MFAPlayerStateMachine", "GotAvDataTimeOut()");
			dataTimedOut = true;
			if(context != null) {
				context.sendBroadcast(new Intent("FLIX_INCOMING_VIDEO_DATA_TIMEOUT"));
			}			
		}
	}
	
	public int getPlayerState() {
		return playerState.get();
	}
	
	public void onPlayerDestroyed() {
		Log.v("MFAPlayerStateMachine", "onPlayerDestroyed()");
				
		playerState.set(0);
		
		endOfStream = false;
		brokenSession = false;
		networkError = false;
		dataTimedOut = false;
	}
	
	/**
	 * False before preparation begins, after a stop, or once any of the network, end-of-stream or
	 * broken-session flags is set.
	 */
	public boolean isPlayable(){
		return (!networkError && !endOfStream && !brokenSession &&
				playerState.get() != 4 &&
				playerState.get() != 0);
	}
	
}
