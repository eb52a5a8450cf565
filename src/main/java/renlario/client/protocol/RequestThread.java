/*
 * Runs one streaming session over a non-blocking socket to the current clip's host and port. Each
 * connection sends a GET-style resume request built by RequestManager, reads the reply up to a
 * blank line and acts on the parsed code. On success it sends a POST-style request and then writes
 * queued byte arrays from OutgoingQueue until stopped or until a requested disconnect is
 * acknowledged. run repeats connectAndRun while it returns true, and between attempts
 * updateRequestType waits for the app to be ready and chooses request type 22 or 21. The service's
 * connected flag and MediaClipManager's host-busy state are set together and cleared together.
 */
package renlario.client.protocol;

import android.text.TextUtils;
import android.util.Log;

import renlario.client.application.AppSettings;
import renlario.client.application.OutgoingQueue;
import renlario.client.application.MediaClipManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Each instance handles one request type at a time, and the type can change between reconnects.
 */
class RequestThread extends Thread {

	final SocketManagerService service;
	/**
	 * Passed to RequestManager to build and parse requests; 21 additionally marks the clip as
	 * started once the resume succeeds.
	 */
	private byte requestType = 0;

	/**
	 * A CR LF CR LF sequence, the blank line that readUntil treats as the end of a server reply.
	 */
	private final char[] terminator = {'\r', '\n', '\r', '\n'};

	private SocketChannel channel = null;

	private Selector writeSelector = null;
	private Selector readSelector = null;

	/**
	 * Set in the constructor rather than in run, so requestStop works even before the thread
	 * starts.
	 */
	private  volatile boolean running = false;
	/**
	 * True from the start of run until the reconnect loop ends.
	 */
	private volatile boolean active = false;

	/**
	 * Allocated once per connection with 2048 bytes; readUntil clears it on each call, so only
	 * that many bytes of a single reply can be held.
	 */
	private ByteBuffer readBuffer = null;


	public RequestThread(SocketManagerService service, byte requestType) {
		super();
		this.service = service;
		this.requestType = requestType;
		running = true;
	}

	public void requestStop() {
		running = false;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Shuts down output, then input, then closes the channel, ignoring every exception. The
	 * connected flag and host-busy state are cleared only if they were set, so repeated calls are
	 * harmless.
	 */
	private void closeChannel() {
		if (channel != null) {
			try {
				if(channel.socket() != null)
					channel.socket().shutdownOutput();
			} catch (IOException e) {
			}catch (Exception e) {
			}

			try {
				if(channel.socket() != null)
				channel.socket().shutdownInput();
			} catch (IOException e) {
			}catch (Exception e) {
			}

			if (service.connected) {
				MediaClipManager.getInstance().setHostBusy(false);
				service.connected = false;
			}
			
			if (channel.isOpen()) {
				try {
					channel.close();
				} catch (IOException e) {
				}catch (Exception e) {
				}
			}
			channel = null;
		}
	}

	/**
	 * The local flag starts true, so when the app is not ready the loop skips connecting and waits
	 * in updateRequestType instead of exiting.
	 */
	@Override
	public void run() {
		active = true;
		boolean connected = true;
		do {
			if (service.isAppReady()) {
				connected = connectAndRun();
			}
			if (connected) {
				updateRequestType();
			}
		} while (connected && running);
		
		active = false;
	}
	
	/**
	 * Returns true when the caller should reconnect and false when it should stop. Failures inside
	 * the try usually return the current value of running, so they lead to a retry unless a stop
	 * was requested.
	 */
	private boolean connectAndRun() {

		service.connected = false;

		if(!running)
			return false;

		// These early returns come before the try block, so the finally cleanup is not run for
		// them.
		if (MediaClipManager.getInstance().currentClip == null)
		{
			return false;
		}
		else if((TextUtils.isEmpty(MediaClipManager.getInstance().currentClip.host) ||
				TextUtils.isEmpty(MediaClipManager.getInstance().currentClip.port)))
			return false;

		// Counts down in 10 ms steps and reaches exactly 0 after 2000 sleeps, about 20 s. At that
		// point the current clip is finished once, and waiting continues while running is true.
		int lTimeOut = 20000;

		try {
			
			long l_clipStartedTimeMillis = MediaClipManager.getInstance().currentClip.getStartTime();
			if (System.currentTimeMillis() - l_clipStartedTimeMillis > 240 * 1000 )
			{
	        	AppSettings.getInstance();
			}

			// Selector instantiation
			writeSelector = Selector.open();
			readSelector = Selector.open();

			// Channel instantiation
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			

			// A non-numeric port makes parseInt throw, which the general catch handles by
			// returning running.
			channel.connect(new InetSocketAddress(MediaClipManager.getInstance().currentClip.host,
					Integer.parseInt(MediaClipManager.getInstance().currentClip.port)));

			// Wait for the connection
			while (!channel.finishConnect()) {
				try {
					
					if(!running)
						return false;

					lTimeOut -= 10;
					if (lTimeOut == 0)
					{
						MediaClipManager.getInstance().finishCurrentClip();
					}
					
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			lTimeOut = 20000;
			// wait till the connection is established
			while (!channel.isConnected()) {
				try {
					if(!running)
						return false;
					
					lTimeOut -= 10;
					if (lTimeOut == 0)
					{
						MediaClipManager.getInstance().finishCurrentClip();
					}
					
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			//register. Selectable channels must be in non-blocking mode
			channel.register(writeSelector, SelectionKey.OP_WRITE);
			channel.register(readSelector, SelectionKey.OP_READ);

			// If the socket does not become writable within 10 s, the thrown exception ends this
			// attempt through the general catch.
			if (writeSelector.select(10*1000) == 0){
				throw new Exception("No Ready Chanels are open !");
			}

			readBuffer = ByteBuffer.allocate(2048);
			// A failed write returns true while running, so run reconnects and resends the resume
			// request.
			byte[] bytes = RequestManager.buildRequest(requestType, "GET").getBytes();
			if(writeBytes(bytes) < 0)
			{
				Log.w("SocketManagerService", "socket write TimeOut !");
				if (running){
					return true;
				}
				return false;
			}

			// Get resume response
			String resumeResponse = "";
			boolean resumeOK = false;
			resumeResponse = readUntil(new String(terminator));
			if(!TextUtils.isEmpty(resumeResponse))
			{
				service.lastResponse = RequestManager.parseResponse(requestType, resumeResponse);

				// A reply code of "-2" stops this thread for good and asks the service to resync
				// the session.
				if (service.lastResponse.equals("-2"))
				{
					// stop thread
					running = false;
					service.syncSession();
					return false;
				}

				resumeOK = service.lastResponse.equals("0") ? true : false;
			}
			
			// An empty reply or any code other than "0" leads to a reconnect.
			if (!resumeOK) 
			{
				Log.w("SocketManagerService", "Resume Response Failed! ");
				return true;
			}
			
			// Got resume response
			if(!service.connected)
			{
				MediaClipManager.getInstance().setHostBusy(true);
				service.connected = true;
			}

			// Type 21 is the initial request; updateRequestType switches to 22 while
			// MediaClipManager reports an update.
			if(requestType == 21)
			{
				MediaClipManager.getInstance().markClipStarted();
				MediaClipManager.getInstance().finishCurrentClip();
			}


			bytes = RequestManager.buildRequest(requestType,"POST").getBytes();

			if(writeBytes(bytes) == -1)
			{
				Log.w("SocketManagerService", "socket write TimeOut !");				
				return running;
			}

			MediaClipManager.getInstance().notifyDetailsChanged();

			byte[] l_uploadBytes;
			// Each pass sends at most one queued array and then checks whether a requested
			// disconnect can complete.
			while (running && service.isAppReady())
			{
				long start = System.nanoTime();
				
				l_uploadBytes = OutgoingQueue.getInstance().poll();
				
				if(l_uploadBytes != null)
				{
					if(writeBytes(l_uploadBytes) == -1)
					{
						Log.w("SocketManagerService", "socket write TimeOut !");
						
						return running;
					}
				}
				
				// The disconnect check waits until the clip's sent-byte count has caught up with
				// its written-byte count, so the acknowledgement is read only after all queued
				// data is on the wire.
				if (MediaClipManager.getInstance().currentClip != null && MediaClipManager.getInstance().currentClip.getSentBytes() >= MediaClipManager.getInstance().currentClip.getBytesWritten() && MediaClipManager.getInstance().currentClip.disconnectRequested.get())
				{
					// All data was sent and Disconnect was requested
					
					String resultString = readUntil(new String(terminator));
					if (resultString.contains("Disconnect: acknowledged"))					
					{						
						running = false;
						MediaClipManager.getInstance().queueStop();
						service.syncSession();
						return false;
					}
					else
					{
						// If the socket is not writable within 50 ms, it is treated as dead and
						// the method returns true to reconnect; otherwise the loop keeps going and
						// reads again on the next pass.
						Log.w("SocketManagerService", "Got a response without DISCONNECT_ACK");						
						// Query socket
						if  (writeSelector.select(50) == 0) {
							// Socket is dead, try to resume
							Log.w("SocketManagerService", "Got no disconnect_ack and socket is dead. Try to resume.");
							return true;
						}
						else {
							// Socket is alive, wait and retry
							Log.w("SocketManagerService", "Got no disconnect_ack and socket is alive. Wait and retry.");
						}
					}
				}
				
				
				long end = System.nanoTime();
				long elapsed = end-start;
				long milliSecondsElapsed = elapsed/1000000;
				
				// Sleeping happens only when a pass took under 2 ms, so the whole milliseconds
				// elapsed are 0 or 1 and the sleep is always 1 ms; a pass of 0.4 ms gives max(0,
				// 1) = 1.
				long sleepFor = Math.max(milliSecondsElapsed, 1);
				if( elapsed < 1000000L*2 /* 2 milliseconds */ ){
					try {
						sleep(sleepFor);
					} catch (Exception e) {
					}
				}
					
			}

			// When the loop ends because the app is no longer ready, returning running lets run
			// wait in updateRequestType and reconnect.
			if (!service.isAppReady()) {
				return running;
			}

		} catch (NotYetConnectedException e) {
			e.printStackTrace();
			Log.e("SocketManagerService", " NotYetConnectedException");
			return running;
		} catch (ClosedByInterruptException e){
			e.printStackTrace();
			Log.e("SocketManagerService", " ClosedByInterruptException");
			return running;
		} catch (AsynchronousCloseException e){
			e.printStackTrace();
			Log.e("SocketManagerService", " AsynchronousCloseException");
			return running;
		} catch (ClosedChannelException e){
			e.printStackTrace();
			Log.e("SocketManagerService", " ClosedChannelException");
			return running;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Log.e("SocketManagerService", " SocketTimeoutException");
			return running;
		} catch (SocketException e){
			e.printStackTrace();
			Log.e("SocketManagerService", " SocketException");
			return running;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("SocketManagerService", " IOException");
			return running;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SocketManagerService", " Exception");
			return running;
		} finally {
			// This cleanup runs on every exit from the try, including normal returns: the clip is
			// finished, the channel is closed and the connected state is cleared.
			MediaClipManager.getInstance().finishCurrentClip();
			closeChannel();
			try {
				writeSelector.close();
				readSelector.close();
			} catch (Exception e) {
			}
		}		

		// Reached only when the streaming loop ended because running became false while the app
		// was still ready.
		return false;
	}


	// Read from socket designated amount of bytes up until terminator is found
		private String readUntil(String terminatorString) {
			// Returns whatever was decoded when the terminator appears, or when 10 s pass without
			// any new bytes, so the result may be partial or empty. The timer restarts each time
			// bytes arrive.
			int numOfReadBytes = 0;
	
			double startTime = System.nanoTime()/1E06;
			double currentTime = System.nanoTime()/1E06;
			readBuffer.clear();
	
			String messageFromServer = "";
			// loop until terminator is found in message
			while (!messageFromServer.contains(terminatorString) && (currentTime - startTime) < 10000 ) {
				try {
					numOfReadBytes = channel.read(readBuffer);
				} catch (IOException e) {
					numOfReadBytes = -1;
					e.printStackTrace();
				}
	
	
				// If bytes were read
				if (numOfReadBytes > 0) {
	
					// The whole buffer from index 0 is decoded on each read, so the string always
					// holds the full reply received so far.
					try {
						// convert it to String
						messageFromServer = new String(readBuffer.array(), 0, readBuffer.position(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					//Reset time
					startTime = System.nanoTime()/1E06;
				}
				else {
	
					// No bytes were read, wait
					try {
						// End of stream and zero-byte reads also land here, waiting up to 50 ms
						// for readability before trying again.
						readSelector.select(50);
					} catch (IOException e) {
						e.printStackTrace();
						try {
							sleep(10);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					//Update current time
					currentTime = System.nanoTime()/1E06;
				}
			}
	
			return messageFromServer;
		}


	// Write bytes to socket, might cause problems with huge arrays !!!
	private int writeBytes(byte[] array) throws IOException {

		// Returns -1 when the channel is gone or no progress is made within the timeout, and 0
		// otherwise, including when the loop stops early because running became false.
		if (array == null){
			return 0;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(array);
		
		int numOfWrittenBytes = 0;
		double lastTime = System.nanoTime()/1E06;
		double startTime= System.nanoTime()/1E06;
		int l_itotalNumOfWrritenBytes = 0;
		// Twice the time expected at about 29.7 KB/s, but at least 25 seconds
		final double TIME_OUT_IN_MILLISECONDS = Math.max(25000.0, array.length / 1024.0 / 29.7 * 1000.0 * 2.0); 

		// The timeout is measured from the last successful write, not from the start. For 1 MiB it
		// is 1024 / 29.7 × 1000 × 2 ≈ 68956 ms, and the 25 s floor applies up to about 380160
		// bytes.
		while (running && buffer.hasRemaining()) {

			// in case socket disconnected
			if (channel == null || !channel.isConnected()) {
				Log.e("SocketManagerService", "Socket disconnected while we still have remaining data to send ...");
				return -1;
			}


			numOfWrittenBytes = channel.write(buffer);


			// On a zero-byte write, the loop waits up to 10 ms for writability before checking the
			// stall timeout.
			if (numOfWrittenBytes <= 0) {
				writeSelector.select(10);
				if((System.nanoTime()/1E06) - lastTime >= TIME_OUT_IN_MILLISECONDS)
				{
					Log.e("SocketManagerService", "Broadcast socket timed out!");
					return -1;
				}
			}
			else{
				l_itotalNumOfWrritenBytes += numOfWrittenBytes;	
				lastTime = System.nanoTime()/1E06;
			}
			// Every write result, including zero, is added to the current clip's sent count, which
			// the disconnect check in connectAndRun compares against the bytes written.
			if (MediaClipManager.getInstance().currentClip != null) {
				MediaClipManager.getInstance().currentClip.addBytesSent(numOfWrittenBytes);
			}
			else 
			{
				if (!buffer.hasRemaining())
				{
					break;
				}
				Log.e("SocketManagerService", "Current clip changed while we still have remaining data to send ...");
			}
		}

		// A shortfall, for example when the loop stops on requestStop, is only logged; the return
		// value stays 0.
		if(l_itotalNumOfWrritenBytes != array.length)
			Log.e("SocketManagerService", "Broadcast socket sending data !!! - l_itotalNumOfWrritenBytes = " + l_itotalNumOfWrritenBytes + " data.length = " + array.length);

		return 0;
	}
	
	/**
	 * Sleeps in 1 s steps until the app is ready or a stop is requested, then picks type 22 during
	 * an update and 21 otherwise.
	 */
	private void updateRequestType() {
		do {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {} 
		} while (!service.isAppReady() && running);
		
		if (running) {
			if(MediaClipManager.getInstance().isUpdating()){
				requestType = 22;
			}
			else
			{
				requestType = 21;
			} 
		}
	}

	
}
