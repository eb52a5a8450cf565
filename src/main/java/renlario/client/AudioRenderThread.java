/*
 * Runs a loop that first lets the player process pending work on each pass and then acts on the
 * state machine's current state, but only while the player is active. In state 5 it decides
 * whether enough data is buffered to report playing again. In state 3 it reads one chunk from the
 * player's buffer and re-derives the playback clock from the track head. In state 6 it pauses the
 * track. Once requestStop() clears running, the loop ends and the player's resources are released
 * on this thread.
 */
package renlario.client;

import android.media.AudioTrack;
import android.util.Log;

/**
 * Writes decoded audio to the player's AudioTrack and keeps the audio
 * playback clock up to date.
 */
public class AudioRenderThread extends Thread {

  /**
   * Volatile because requestStop() is called from other threads; it becomes true only when run()
   * starts, so isRunning() is false before that.
   */
  private volatile boolean running    = false;
  private boolean          paused     = true;

  final AudioPlayer        player;

  public AudioRenderThread(AudioPlayer player) {
    this.player = player;
    setName("MFADecodeAndRenderAudioThread");   
  }

  public void requestStop() {
    running = false;
  }

  public boolean isRunning() {
    return running;
  }
  
  private void renderAudio() {
      int audioHead;
      try {
		audioHead = player.audioTrack.getPlaybackHeadPosition();
	} catch (Exception e) {
		e.printStackTrace();
		audioHead = 0;
	}
      
      // Converts frames played since startPosition into milliseconds, e.g. a head of 88200 with
      // startPosition 0 at 44100 Hz gives 2000 ms.
      long trackHead = (long)((((audioHead - player.startPosition) * (double)1000) / (double)player.audioTrack.getSampleRate()));
      
      long currentPos = (trackHead + player.firstSampleTime);
      // Time (ms) at which playback of the current audio position started
      player.startTime.set((System.nanoTime() / 1000000 - currentPos));

      int[] decodeCount = new int[1];
      decodeCount[0] = 0;

      if (player.active && player.buffer.available() > 0) {
        // audioLength is passed as an in/out value: it caps the read at chunkSize, and afterwards
        // it holds how much was read.
        player.audioLength[0] = player.chunkSize; 
        player.buffer.read(player.audioData, player.audioLength, decodeCount);
        
        if(player.audioLength[0] > 0) {
            try {
            	
              int length = player.audioLength[0];
              int offset = 0;
              
              // A write can accept less than was asked, so the rest is written again, waiting 11
              // ms between partial writes, until the chunk is done, a write fails or the thread is
              // asked to stop.
              while ( offset < length && running)  { 
            	int result =  player.audioTrack.write(player.audioData, offset, length - offset);

                try {
                	// Playback is started only after data has been queued, and started again
                	// whenever the track is found not playing.
                	if(player.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                		player.audioTrack.play();
                	}
                } catch ( Exception e)	{
                	Log.e("MFAAudioPlayer", "processIncomingData, Unable to initiate play() on currently created audiotrack");
                	e.printStackTrace();
                }
                    
                if (result < 0)  {
                    break;
                }

                offset += result;

                if (offset < length) {
                  try {
                	  sleep(11, 0);
                    }  
                  catch (InterruptedException ie) {
                    ;
                    }
              	}
              }
                
              // After a seek the head is read again once the new chunk is written, so the clock
              // follows the post-seek position; if that read fails, the head read at the start of
              // the call is used.
              if (player.seekPending) {
                player.seekPending = false;
                int pos = audioHead;
                try {
                	pos = player.audioTrack.getPlaybackHeadPosition();
				} catch (Exception e) {
					e.printStackTrace();
				}
                
                long playPos = (long)((((pos - player.startPosition) * (double)1000) / (double)player.audioTrack.getSampleRate()));
                
                currentPos = (playPos + player.firstSampleTime);
                  
                player.startTime.set((System.nanoTime() / 1000000 - currentPos));
                } 
                
              // The marker moves forward by offset*2/frameSize and is stored one lower; with
              // offset 4096 and frameSize 4 it ends 2047 past the old marker.
              int marker = player.audioTrack.getNotificationMarkerPosition() + (offset * 2 / player.frameSize);
              player.audioTrack.setNotificationMarkerPosition(marker - 1);
              player.audioPlaying = true;
              return;
            } catch ( Exception e) { e.printStackTrace(); }
           } else {
	          try {
	        	  sleep(10);
                } 
	          catch (Exception ex){ ; }
           }
      } else {
    	  if (player.active) {
    		  // An empty buffer while active raises starvation only when the state machine reports
    		  // it is no longer playable.
    		  if (!player.stateMachine.isPlayable()) {
    			  player.stateMachine.onPlayerStarvation();
    		  }
    	  }
    	  try {
    		  sleep(10);
    	  } catch(Exception ex) { ; }
      }
  }
  
  @Override
  public void run() {
	boolean stalled = false;
    running = true;

    while (running) {
    	player.processPending();
    	
      stalled = false;

      if (player.stateMachine.getPlayerState() == 5 && player.active) {
          // While stalled, incoming data continues in the background; check
          // whether buffering is still required or playback can resume.
          long position = player.getPlaybackPosition();
          
        	// With a threshold set and more than 1000 buffered, playback stays held while less
        	// than bufferThreshold remains ahead of the position; e.g. threshold 5000, size 20000
        	// and position 17000 leave 3000, so it keeps waiting.
        	if ( player.bufferThreshold > 0 && player.buffer.size() > 1000)
        	{
        		if ((player.bufferThreshold > (player.buffer.size() - position) )) {
        			if(player.stateMachine.isPlayable()) {
        				stalled = true;
        			}
        		}
        	}
        	
        	// Playing is reported once nothing holds it back and data is available, and also
        	// whenever the state machine is not playable.
        	if ((!stalled && player.buffer.available() > 0) || (!player.stateMachine.isPlayable())) {
        		player.stateMachine.onPlayerPlaying();
        	}
        	try {
        		sleep(10);
        	} catch (InterruptedException ie) {}
      }
      
      if (player.stateMachine.getPlayerState() == 3 && player.active)
      {
		paused = false;
		
		if ( !stalled ) {
		  renderAudio();
		}      
		else {
			Log.i("MFAAudioPlayer", "Player is Buffering !");
			try {
			 sleep(10);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		  }
		}
      else if(player.stateMachine.getPlayerState() == 6 && player.active)
      {
    	if ( player.audioTrack != null ) {
    		try {
    			// The track is paused only if it is playing, and audioPlaying is cleared with it;
    			// a failure is logged and the loop continues.
    			if ( player.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
    				player.audioTrack.pause();
    				player.audioPlaying = false;
    			}
    		} catch ( Exception ex) {
    			Log.e("MFAAudioPlayer", " pause() - failed to pause AudioTrack object.");
    		}
    	}
    	try {
    		sleep(10);
    	} catch (InterruptedException ie) {}
    	paused = true;
      } else {
    	  try {
    	     sleep(10);
    	  } catch (InterruptedException ie) {
    	  }
      }
    }
    
    player.releaseResources();
  }
}
