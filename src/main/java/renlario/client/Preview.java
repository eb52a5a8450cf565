/*
 * Runs a camera preview on a surface and streams live video and audio in one of two modes chosen
 * by AppSettings.isEncTypeVideoModes(). In recorder mode a MediaRecorder takes the unlocked camera
 * and writes 3GP output into a loopback TCP socket. In the other mode camera preview frames go
 * through a PreviewFrameCallback into a VideoRecorder thread, while AudioGrabber and AudioRecorder
 * threads share one MFANativeA instance. start() and stop() hold a shared lock. The surface
 * callbacks maintain surfaceReady and holder, which startPreview() and configureCamera() need
 * before the camera can draw. Chosen sizes, frame rate and orientation are written back into
 * AppSettings and static fields.
 */
package renlario.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.MFANative.MFANativeA;

import renlario.client.application.AppSettings;
import renlario.client.application.MediaClipManager;
import renlario.client.application.OutgoingQueue;
import renlario.client.application.server.Phase2Encoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class Preview extends SurfaceView implements MediaRecorder.OnErrorListener,MediaRecorder.OnInfoListener , SurfaceHolder.Callback {
	/**
	 * Camera index passed to Camera.open and CamcorderProfile; selectCamera overwrites it, and
	 * isFrontCamera reads it.
	 */
	private static int CAMERA_ID = 0; // Default camera id
		
	/**
	 * Monitor for start() and stop(), so a start and a stop never interleave; both call notifyAll
	 * on it when they finish, including on failure.
	 */
	private final Object lock = new Object();
	private MediaRecorder recorder = null;
	/**
	 * True while MediaRecorder or VideoRecorder output is active; stop() reads it to decide
	 * whether the camera must be taken back from the recorder.
	 */
	private boolean recording = false;
	private boolean audioStarted = false;
	/**
	 * Applied to the camera parameters on every configureCamera call.
	 */
	private static String colorEffect = Camera.Parameters.EFFECT_NONE;
	protected SurfaceHolder holder = null;
	VideoRecorder videoRecorder = null;
	private Thread videoThread = null;
	private AudioRecorder audioRecorder = null;
	private Thread audioRecorderThread = null;
	private AudioGrabber audioGrabber = null;
	private Thread audioGrabberThread = null;
	Camera camera = null;
	private MFANativeA nativeEncoder = null;
	Camera.PreviewCallback previewCallback = null;
	protected boolean previewing = false;
	protected boolean surfaceReady = false;
	protected int previewFrameRate = AppSettings.getInstance().getFps();
	/**
	 * Capture size, shared by every instance; choosePreviewSize replaces these defaults with the
	 * nearest supported preview size, and both recorders read them.
	 */
	public static int videoWidth = 320;
	public static int videoHeight = 240;
	/**
	 * On-screen size in density-independent units: setPreviewSize divides pixels by density and
	 * onMeasure multiplies back.
	 */
	static int previewWidth = 400;
	static int previewHeight = 300;
	
	/**
	 * Loopback connection that carries MediaRecorder output in recorder mode; waitForPending polls
	 * its state, and releaseRecorder shuts it down.
	 */
	private Socket socket = null;
	public ActivityCallbacks listener = null;
	/**
	 * Byte arrays queued with addCallbackBuffer so preview frames reuse memory; they are kept
	 * across starts and are rebuilt only when too small.
	 */
	private ArrayList <byte[]> callbackBuffers = new ArrayList <byte[]> ();

	/**
	 * The holder callback is registered first, so the surface callbacks can set surfaceReady
	 * before startPreview() or start() use the holder.
	 */
	Preview(Activity activity, int width, int height, ActivityCallbacks listener) {
		super(activity.getApplicationContext());
		
		this.listener = listener;
		previewing = false;
		holder = getHolder();
		holder.addCallback(this);
		// Push-buffer surfaces are requested only on SDK 10 and below; newer platforms set this
		// type themselves.
		if(Build.VERSION.SDK_INT <= 10){
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		setPreviewSize(width, height);
		// Passes the current static index to selectCamera as a facing value, so CAMERA_ID is
		// resolved before any Camera.open.
		selectCamera(CAMERA_ID);
	}

	public void start() throws Exception {
		synchronized (lock) {
			try{
				// Opens and configures the camera only when none is held, so an already running
				// preview keeps its camera.
				if(camera == null)
				{
					holder = getHolder();
					configureCamera(holder, CAMERA_ID);
				}
				// Recorder mode: MediaRecorder produces both tracks, so audioStarted is set
				// without starting the audio threads.
				if(AppSettings.getInstance().isEncTypeVideoModes()){
					prepareRecorder();
					if(recorder != null) {						
						recorder.start();
						recording = true;
						audioStarted = true;
					}
				}else{
					// Stream mode: buffers are queued before the shared stream state starts, then
					// audio threads, then the VideoRecorder thread; startVideoRecorder reads
					// camera parameters, so the camera opened above is required.
					setPreviewCallback();
					StreamState.instance.start();
					startAudio();//включить audio
					startVideoRecorder();
				}
			}catch(Exception ex){
				// Wakes waiters before rethrowing, so a thread blocked on lock is not left waiting
				// after a failed start.
				lock.notifyAll();
				ex.printStackTrace();
				throw ex;
			}
			
			lock.notifyAll();
		}
	}
	
	public void stop(int state) throws IOException {
		synchronized (lock) {
			try{
				boolean getRecording = false;
				boolean getFlushing = false;
				// Stream mode shuts down in a fixed order: clear the started flags, wake blocked
				// threads, join the video and audio threads, then poll every 3 ms until the stream
				// state reports neither recording nor flushing. The native instance is released
				// only after that loop.
				if(!AppSettings.getInstance().isEncTypeVideoModes()){
					if(recording){
						MediaClipManager.getInstance().requestStop();
					}
					StreamState.instance.setVideoStarted(false);
					StreamState.instance.setAudioStarted(false);
					StreamState.instance.wakeWaiters();
					stopVideoRecorder();
					stopAudio();
					// There is no timeout: this loop runs until StreamState clears both flags.
					getRecording = StreamState.instance.isRecording();
					getFlushing = StreamState.instance.isFlushing();
					while(getRecording || getFlushing){
						try{
							Thread.sleep(3);
						}catch(Exception ex){
							ex.printStackTrace();
						}
						getRecording = StreamState.instance.isRecording();
						getFlushing = StreamState.instance.isFlushing();
					}
					try{
						if(nativeEncoder != null){
							nativeEncoder.a();
							nativeEncoder = null;
						}
					}catch(Exception ex){
					}
				}else{
					// MediaRecorder.stop throws a RuntimeException when nothing was captured; it
					// is printed and shutdown goes on to drain pending data and close the socket.
					try{
						if(recorder != null && recording){
							recorder.stop();
							MediaClipManager.getInstance().requestStop();
						}
					}catch(RuntimeException ex){
						ex.printStackTrace();
					}
					waitForPending();//ожидаем все пакети да са получени от другия край преди да прекъснем връзката със сървъра
					releaseRecorder();
				}
				// For hold (204) the camera is taken back from the recorder and the preview
				// restarted; stopped (255) hides the view and releases the camera; resume (254)
				// only makes the view visible; other values change nothing here.
				switch(state){
				case 204: // hold
					// In stream mode stopVideoRecorder has already cleared recording, so this
					// branch and the one under 255 act only in recorder mode.
					if(AppSettings.getInstance().isEncTypeVideoModes() && recording){
						previewing = false;
						if(camera != null){
							// prepareRecorder unlocked the camera for MediaRecorder; reconnect()
							// on SDK 8 and above, or lock() below, gives it back to this process
							// before startPreview or release.
							if(Build.VERSION.SDK_INT > 7){
								camera.reconnect();
							}else{
								camera.lock();
							}
							camera.startPreview();
							previewing = true;
						}
					}
					break;
				case 255: // stopped
					setVisibility(View.INVISIBLE);
					if(AppSettings.getInstance().isEncTypeVideoModes() && recording){
						if(camera != null){
							if(Build.VERSION.SDK_INT  > 7){
								camera.reconnect();
							}else{
								camera.lock();
							}
						}
					}
					releaseCamera();
					break;
				case 254: // resume
					setVisibility(View.VISIBLE);
					break;
				}
				// Cleared only after the switch, because the cases above still read recording.
				recording = false;
				audioStarted = false;
				lock.notifyAll();
			}catch(Exception ex){
				lock.notifyAll();
				throw ex;
			}
			
		}
	}

	@SuppressLint("NewApi")
	private void waitForPending() {
		
		// Times are in milliseconds, matching getPendingSince(). For example, if data has been
		// pending since 5000.0 ms and now is 5400.0 ms, waitRemTime is 400 and polling continues
		// for up to 600 ms more.
		double time = System.nanoTime() / 1000000.0 ;
		
		double waitRemTime = time - OutgoingQueue.getInstance().getPendingSince();

		// Zero means nothing is pending. In stream mode no wait happens and the mark is simply
		// cleared.
		if(OutgoingQueue.getInstance().getPendingSince() > 0){
			if(AppSettings.getInstance().isEncTypeVideoModes()){
				// With no socket there is nothing to drain, so the pending mark is cleared at
				// once.
				if(socket == null)
				{
					OutgoingQueue.getInstance().setPendingSince(0);
					return;
				}
				
				// wait at most one second while the socket is still usable
				while(socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown() 
						&& !socket.isOutputShutdown() && OutgoingQueue.getInstance().getPendingSince() > 0 && waitRemTime < 1000)
				{
					try
					 {
						Thread.sleep(10, 0);
					 }catch(Exception ex)
					 {
							ex.printStackTrace();
					 }
					 
					 time = System.nanoTime()/1000000.0;
					 waitRemTime = time - OutgoingQueue.getInstance().getPendingSince();
				}
			}
			// Every path that found a pending mark ends here, so the next stop starts without one.
			OutgoingQueue.getInstance().setPendingSince(0);//зануляваме го
		}
	}
	
	@SuppressLint("InlinedApi")
	private void releaseRecorder() {		
		try{
			if(recorder != null) {
				// reset() before release() puts the recorder back to idle, so release does not act
				// on a configured recorder.
				recorder.reset();   			// clear recorder configuration
				recorder.release(); 			// release the recorder object
				recorder = null;
			}
			// Shutdown of each direction is tried only while the socket is open and connected, and
			// each step's exception is ignored, so close() and the null assignment are still
			// reached.
			if(socket != null)
			{
				
				if(!socket.isClosed()){
					if(socket.isConnected()){
						if(!socket.isInputShutdown()){
							try{
								socket.shutdownInput();
							}catch(Exception ex){
							}
						}
						if(!socket.isOutputShutdown()){
							try{
								socket.shutdownOutput();
							}catch(Exception ex){
							}
						}
					}
					try{
						socket.close();
					}catch(Exception ex){
					}
				}
				
				socket = null;
			}
		}catch(Exception ex){
		}
	}
	  
	@SuppressLint("InlinedApi")
	private void prepareRecorder() throws IOException {
		try{
			//Create socket
			previewing  = false;
			// A socket left over from an earlier call is reused; a new one is bound to an
			// ephemeral local port before connecting.
			if(socket == null)
			{
				socket = new Socket();
				socket.bind(null);
				Phase2Encoder.recorderPort = socket.getLocalPort(); // the encoder service takes this socket only
				// connect() blocks until connected or throws, so the polling loop below only adds
				// a check.
				socket.connect(new InetSocketAddress("127.0.0.1", 4444));
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				
				while (!socket.isConnected()) {
					try{
						Thread.sleep(50, 0);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}

			// Get file descriptor from socket
			ParcelFileDescriptor pfd = ParcelFileDescriptor.fromSocket(socket);
			// The camera is unlocked on the next line, before setCamera, because MediaRecorder can
			// only use a camera released by this process; the catch block locks it again.
			if(recorder == null) recorder = new MediaRecorder();
			
			//Unlock the camera so the recorder can use it
			camera.unlock();
			
			recorder.setCamera(camera);
			// Video from the camera
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			
			// Audio from the camcorder source
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			
			// MediaRecorder requires sources before setOutputFormat, and the output format before
			// sizes, rates and encoders are set, so this order must be kept.
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			// A positive profile rate is used. Otherwise SDK 13 and below fall back to the
			// setting, or 15 when it is negative, and newer SDKs keep the recorder's default rate.
			int fps = queryFrameRate();
			if(fps > 0)
				recorder.setVideoFrameRate(fps);
			else if(Build.VERSION.SDK_INT <= 13){
				recorder.setVideoFrameRate(AppSettings.getInstance().getFps() < 0 ? 15:AppSettings.getInstance().getFps());
			}
			if(Build.VERSION.SDK_INT > 7){
				recorder.setVideoEncodingBitRate(AppSettings.getInstance().getVideoBitrate());
			}
			recorder.setVideoSize(videoWidth, videoHeight);
			recorder.setAudioEncoder(AppSettings.getInstance().getAudioEncoder());
			recorder.setVideoEncoder(AppSettings.getInstance().getVideoEncoder());

			// Pass socket file descriptor to the recorder
			recorder.setOutputFile(pfd.getFileDescriptor());
			recorder.setMaxDuration(1 * 1000 * 60 * 60);  // 1 hour max
			// For example a 256000 bit/s setting gives 32000 bytes per second and a 115200000-byte
			// limit; reaching it or the duration limit triggers onInfo.
			recorder.setMaxFileSize(AppSettings.getInstance().getVideoBitrate() / 8 * 3600); // 1 hour at the video bitrate
			recorder.setPreviewDisplay(holder.getSurface());
			
			
		    // The listeners are set before prepare(), so errors and limit events from the first
		    // frame reach onError and onInfo.
		    recorder.setOnErrorListener(this);
		    recorder.setOnInfoListener(this);
			recorder.prepare();
			
		} catch (Exception e) {
			// On any failure the recorder and socket are dropped and the camera locked again, so
			// the next attempt starts from a clean state; the cause is rethrown unchecked.
			if(recorder != null){
				recorder.release();
				recorder = null;
			}
			if(socket != null){
				socket.close();
				socket = null;
			}
			camera.lock();
			throw new RuntimeException(e);
		} 
	}
	
	
	/**
	 * Takes the frame rate from the first camcorder profile found: QVGA or time-lapse QVGA on SDK
	 * 15 and above, then CIF or time-lapse CIF on SDK 11 and above. It returns -1 when none match,
	 * which is always the case below SDK 11, and writes that result into the fps setting as well.
	 */
	private int queryFrameRate(){
		int ret = -1;
		if(Build.VERSION.SDK_INT >= 15){
			if(CamcorderProfile.hasProfile(CAMERA_ID, CamcorderProfile.QUALITY_QVGA)){
				ret = CamcorderProfile.get(CAMERA_ID, CamcorderProfile.QUALITY_QVGA).videoFrameRate;
			}else if(CamcorderProfile.hasProfile(CAMERA_ID, CamcorderProfile.QUALITY_TIME_LAPSE_QVGA)){
				ret = CamcorderProfile.get(CAMERA_ID, CamcorderProfile.QUALITY_TIME_LAPSE_QVGA).videoFrameRate;
			}
		}
		if(Build.VERSION.SDK_INT >= 11){
			if(ret < 0){
				if(CamcorderProfile.hasProfile(CAMERA_ID, CamcorderProfile.QUALITY_CIF)){
					ret = CamcorderProfile.get(CAMERA_ID, CamcorderProfile.QUALITY_CIF).videoFrameRate;
				}else if(CamcorderProfile.hasProfile(CAMERA_ID, CamcorderProfile.QUALITY_TIME_LAPSE_CIF)){
					ret = CamcorderProfile.get(CAMERA_ID, CamcorderProfile.QUALITY_TIME_LAPSE_CIF).videoFrameRate;
				}
			}
		}
		AppSettings.getInstance().setFps(ret);
		return ret;
	}
	
	/**
	 * Detaches the preview callback before clearing the buffers, so no frame is delivered into a
	 * list being emptied. The preview is stopped only if one is running, and the camera is then
	 * released; any exception is printed and swallowed.
	 */
	private void releaseCamera() {
		try{
			if (camera != null) {
				if(Build.VERSION.SDK_INT <= 7){
					camera.setPreviewCallback(null);
				}else{
					camera.setPreviewCallbackWithBuffer(null);
				}

				try{
					while(!callbackBuffers.isEmpty())
						callbackBuffers.remove(0);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				callbackBuffers.clear();
				System.gc();
				if (previewing) camera.stopPreview();
				previewing = false;
				camera.release();
				camera = null;
			} 
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	

	/**
	 * Compares the argument with each camera's CameraInfo.facing and keeps the index of the last
	 * match; with no match, or on SDK 8 and below where camera info is unavailable, index 0 is
	 * used.
	 */
	private void selectCamera(int id) {
		boolean haveCamera = false;
		if (Build.VERSION.SDK_INT > 8){
			int n = Camera.getNumberOfCameras();
			Camera.CameraInfo info = new Camera.CameraInfo();
			for(int i=0;i < n;i++){
				Camera.getCameraInfo(i, info);
				if(info.facing == id){
					CAMERA_ID = i;
					haveCamera = true;
				}
			}
			if(!haveCamera)
				CAMERA_ID = 0;
		}else{
			CAMERA_ID = 0;
		}
	}

	/**
	 * Returns true only when a Camera object was obtained; an exception from Camera.open is
	 * printed and yields false, leaving camera null.
	 */
	@SuppressWarnings("deprecation")
	private boolean openCamera(int id) {
		boolean ret = true;
		try{
			if (Build.VERSION.SDK_INT > 8){
				selectCamera(id);
				camera = Camera.open(CAMERA_ID);
			}else{
				camera = Camera.open();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		if (camera != null)	ret = true;
		else ret = false;
		
		return ret;
	}
	
	/**
	 * Any held camera is released and reopened, so the parameters below apply to a fresh instance.
	 * Parameters are set before setPreviewDisplay. If opening fails the method returns without
	 * changes, and callers check camera for null.
	 */
	@SuppressWarnings("deprecation")
	private void configureCamera(SurfaceHolder surfaceHolder, int id) {
		if (camera != null) {
			// release and reopen the camera to start clean
			releaseCamera();
		}
		if(openCamera(id)){
			Camera.Parameters parameters = camera.getParameters();
			parameters.setColorEffect(colorEffect);

			// AppSettings.screenWidth is used here as a rotation in degrees: 0 or 180 means
			// landscape, and any other value means portrait.
			if(AppSettings.getInstance().screenWidth == 0 || AppSettings.getInstance().screenWidth == 180){
				parameters.set("orientation", "landscape");
			}else{
				parameters.set("orientation", "portrait");
			}
			if(Build.VERSION.SDK_INT >= 8) {
				camera.setDisplayOrientation(AppSettings.getInstance().screenWidth);
			} else {
			    parameters.setRotation(AppSettings.getInstance().screenWidth);
			}
			
			// Done before the frame rate step, so the preview size and the static videoWidth and
			// videoHeight are settled first.
			parameters = choosePreviewSize(parameters);
			
			if(AppSettings.getInstance().isEncTypeVideoModes()) parameters = applyFrameRate(parameters);
			
			// A driver may reject the combined parameters; the exception is ignored and the camera
			// keeps its previous settings.
			try{
				camera.setParameters(parameters);
			}catch(Exception ex){

			}
			
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException exception) {
			}

			// In recorder mode previewFrameRate records the rate the driver actually accepted when
			// it differs from the setting; getFrameRate() returns it.
			if(camera.getParameters().getPreviewFrameRate() != AppSettings.getInstance().getFps() && AppSettings.getInstance().isEncTypeVideoModes())
				previewFrameRate = camera.getParameters().getPreviewFrameRate();
			
			// In portrait on SDK 8 and above the requested rotation is checked against the sensor
			// orientation and the result goes into screenHeight. For example, with 90 requested
			// and a sensor at 90 the request is used; with a rear sensor at 0 it becomes 90, and
			// with a sensor at 180 it becomes 270.
			if(Build.VERSION.SDK_INT >= 8 && AppSettings.getInstance().screenWidth != 0 && AppSettings.getInstance().screenWidth != 180){
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(CAMERA_ID, info);
				if (info == null || AppSettings.getInstance().screenWidth == info.orientation){
					AppSettings.getInstance().screenHeight = AppSettings.getInstance().screenWidth;
					Log.i("CamPreview", "using orientation == " + AppSettings.getInstance().screenHeight + " degrees");
				}else{
					Log.e("CamPreview","Dear Android operating enviroment," );
					Log.e("CamPreview","I'm but a simple programmer, and I've asked you to set the capture orientaion to " + AppSettings.getInstance().screenWidth +" degrees");
					Log.e("CamPreview","However, you madam have choosen " + info.orientation + " degrees");
					Log.e("CamPreview","May I ask Why?");
					if(info.orientation == 0 || info.orientation == 180){
						if(info.orientation == 0){
							// A front camera on SDK 17 and above takes the display rotation,
							// mapped to 0, 90, 180 or 270 degrees, with 90 for any other value.
							if (Build.VERSION.SDK_INT >= 17 && isFrontCamera())	{
					            switch (getDisplay().getRotation()) {
				                case Surface.ROTATION_0: AppSettings.getInstance().screenHeight = 0; break;
				                case Surface.ROTATION_90: AppSettings.getInstance().screenHeight = 90; break;
				                case Surface.ROTATION_180: AppSettings.getInstance().screenHeight = 180;  break;
				                case Surface.ROTATION_270: AppSettings.getInstance().screenHeight = 270; break;
					            default: AppSettings.getInstance().screenHeight = 90; break;
					            }
							}else{
								AppSettings.getInstance().screenHeight = 90; 
							}
							Log.e("CamPreview","I'm guessing you're lying, so I'm going to treat the incoming captured frames as if they are " + AppSettings.getInstance().screenHeight + " degrees oriented");
						}else if(info.orientation == 180){
							AppSettings.getInstance().screenHeight = 270; 
							Log.e("CamPreview","I'm guessing you're lying, so I'm going to treat the incoming captured frames as if they are 270 degrees oriented");
						}
					}else{// other degrees are taken as the camera reports them
						Log.e("CamPreview","I'm guessing you know what you are doing, so I'm going to treat the incoming captured frames as if they are " + info.orientation + " degrees oriented");
						AppSettings.getInstance().screenHeight = info.orientation;
					}
					Log.e("CamPreview","So there!");
				}
			}else{
				// In landscape, or below SDK 8, the requested rotation is used as the capture
				// orientation unchanged.
				AppSettings.getInstance().screenHeight = AppSettings.getInstance().screenWidth;
				Log.i("CamPreview", "using orientation == " + AppSettings.getInstance().screenHeight + " degrees");
			}
		}
	}

	/**
	 * Camera fps ranges are scaled by 1000, so the target is multiplied by 1000 as well: a setting
	 * of 15 becomes 15000. A negative setting is replaced by the profile rate, which may itself be
	 * negative.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private Camera.Parameters applyFrameRate(Camera.Parameters parameters) {
		int fps = AppSettings.getInstance().getFps() * 1000;
		
		if (fps < 0)
			fps = queryFrameRate() * 1000;
		
		int upperBound = 0, lowerBound = 0;
		List<int[]> fpsRanges = null;
		if(Build.VERSION.SDK_INT > 8){
			fpsRanges = parameters.getSupportedPreviewFpsRange();
			
			if (fpsRanges != null){
				for (int i = 0; i < fpsRanges.size(); i++) {
					// The first listed range is always taken. A later range replaces it only when
					// it contains the target and lies strictly inside the current one. For
					// example, with ranges [7000,30000] and [10000,20000] and a target of 15000,
					// the second range is chosen.
					if (lowerBound == 0 && upperBound == 0) {
						lowerBound = fpsRanges.get(i)[0];
						upperBound = fpsRanges.get(i)[1];
					}else if (	(fps <= fpsRanges.get(i)[1] && fps >= fpsRanges.get(i)[0])
							&& (fpsRanges.get(i)[1] < upperBound && fpsRanges.get(i)[0] > lowerBound)) {
						lowerBound = fpsRanges.get(i)[0];
						upperBound = fpsRanges.get(i)[1];
					}
				}
				
				// A target outside the chosen range is clamped to its nearer bound, and the fps
				// setting is updated with the clamped value. With an empty list both bounds stay 0
				// and the target falls back to the setting.
				if (fps > upperBound || fps < lowerBound){
					if (fpsRanges.size() > 0) {
						if (fps > upperBound)
							fps = upperBound;
						else if (fps < lowerBound)
							fps = lowerBound;
					}else{
						fps = AppSettings.getInstance().getFps() * 1000;
					}
					AppSettings.getInstance().setFps(fps / 1000);
				}
			}
		}
		
		
		if(Build.VERSION.SDK_INT > 8){
			if(fpsRanges != null)
				parameters.setPreviewFpsRange(lowerBound, upperBound);
			if(fps > 0)
				parameters.setPreviewFrameRate(fps / 1000);
		}
		
		
		return parameters;
	}

	
	/**
	 * Chooses the supported size whose pixel count is nearest to the desired count, stopping early
	 * on an exact match. For example, a desired 76800 against 640x480 (307200), 352x288 (101376)
	 * and 176x144 (25344) gives differences of 230400, 24576 and 51456, so 352x288 is chosen. The
	 * result goes into the static videoWidth and videoHeight.
	 */
	private Camera.Parameters choosePreviewSize(Camera.Parameters parameters) {
		
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		// pick the preview size whose pixel count is closest to the desired frame size
		int videoSz= 0, desiredSize = AppSettings.getInstance().getFrameSize();
		if (sizes != null) {
			int index = -1;
			double maxDiff = -1;
			Camera.Size size;
			for (int i = 0 ; i < sizes.size() ; i++) {
				size = sizes.get(i);
				videoSz = size.width * size.height;
				if (videoSz == desiredSize) {
					index = i;
					break;
				}
				double diff = Math.abs(desiredSize - videoSz);
				if (diff < maxDiff || maxDiff < 0) {
					maxDiff  = diff;
					index = i;
				}
			}
			size = sizes.get(index);
			videoWidth = size.width;
			videoHeight = size.height;
		}
		// The active flag is set only when the chosen width is 640 and exceeds the configured
		// video width; in every other case it is cleared.
		if(videoWidth > AppSettings.getInstance().getVideoWidth() && videoWidth == 640){
			AppSettings.getInstance().setActive(true);
		}else{
			AppSettings.getInstance().setActive(false);
		}
		parameters.setPreviewSize(videoWidth, videoHeight);
		return parameters;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Override method for resizing preview
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Reverses the density division done in setPreviewSize, so the view is measured in pixels
		// whatever the parent offers.
		int fw = (int) (previewWidth * AppSettings.getInstance().displayMetrics.density);
		int fh = (int) (previewHeight * AppSettings.getInstance().displayMetrics.density);
		setMeasuredDimension(fw, fh);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Log.v("CamPreview", "surfaceCreated()");
		if (listener != null)
		 	listener.onStatus(1000, 117);
                                                                                          
		// Adopts a holder other than the one registered in the constructor and re-applies the
		// push-buffer type on old SDKs. surfaceReady is set later, in surfaceChanged.
		if (holder == null || !holder.equals(surfaceHolder)) {
			holder = surfaceHolder;
			holder.addCallback(this);
			if(Build.VERSION.SDK_INT <= 10){
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.v("CamPreview", "surfaceDestroyed()");
		if (listener != null)
		 	listener.onStatus(1000, 119);
		surfaceReady = false;
		// The camera cannot outlive its surface, so it is released here; startPreview() and
		// start() reopen it once a new surface is ready.
		releaseCamera();
		holder = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Log.v("CamPreview", "surfaceChanged() - start ");
		if (listener != null)
		 	listener.onStatus(1000, 118);
		
		if (surfaceHolder != null) {
			if (holder == null || !holder.equals(surfaceHolder)) {
				holder = surfaceHolder;
				holder.addCallback(this);
				if(Build.VERSION.SDK_INT <= 10){
					holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				}
			}
			
			if (listener != null)
			 	listener.onStatus(1000, 118);
			// Only a non-null holder marks the surface ready, which startPreview() requires.
			surfaceReady = true;
		}
	}
	
	
	//Public getter methods
	public boolean isSurfaceReady() {
		return surfaceReady;
	}

	public int getFrameRate() {
		return previewFrameRate;
	}
	
	/**
	 * Fits a 4:3 box (landscape) or a 3:4 box (portrait) inside the given pixel size. For example,
	 * 800x480 in landscape first gives a height of 600, which is too tall, so the box becomes
	 * 640x480. At density 2.0 that is stored as 320x240, and the surface is fixed at 640x480.
	 */
	public void setPreviewSize(int width, int height) {
		previewHeight = height;
		previewWidth  = width;
		if(AppSettings.getInstance().screenWidth == 0 || AppSettings.getInstance().screenWidth == 180){
			previewHeight = (int) (previewWidth * 3/ 4.0);
			if(previewHeight > height){
				previewHeight = height;
				previewWidth  = (int)(previewHeight * 4/ 3.0);
			}
		}else{
			previewHeight = (int) (previewWidth * 4/ 3.0);
			if(previewHeight > height){
				previewHeight = height;
				previewWidth  = (int)(previewHeight * 3/ 4.0);
			}
		}
				
		previewWidth  = (int) ((double) previewWidth / AppSettings.getInstance().displayMetrics.density);
		previewHeight = (int) ((double) previewHeight / AppSettings.getInstance().displayMetrics.density);
		if ( holder == null ) {
			holder = getHolder();
			holder.addCallback(this);
		}
		holder.setFixedSize((int)(previewWidth  * AppSettings.getInstance().displayMetrics.density), (int)(previewHeight * AppSettings.getInstance().displayMetrics.density));
	}
	
	//Public getter methods
	public static double getPreviewAspectRatio() {
		// Uses the density-independent preview size; for example 320x240 gives 1.333.
		return (double) previewWidth / previewHeight;
	}
	
	//Public getter methods
	public static double getVideoRatioX() {
		// Factor from on-screen units to capture pixels; for example a 320-wide capture in a
		// 400-wide preview gives 0.8.
		return (double) videoWidth / previewWidth;
	}
	
	//Public getter methods
	public static double getVideoRatioY() {
		return (double) videoHeight / previewHeight;
	}

	/**
	 * The VideoRecorder gets the capture size, the fps setting (15 when it is negative) and the
	 * camera's preview format. It is created only when none exists, so calling this twice does not
	 * start a second thread.
	 */
	private void startVideoRecorder() throws Exception {
		if(videoRecorder == null){
			int fps = AppSettings.getInstance().getFps() < 0 ? 15:AppSettings.getInstance().getFps();
			videoRecorder = new VideoRecorder(videoWidth, videoHeight, fps, true, camera.getParameters().getPreviewFormat());
			if(!videoRecorder.isRunning()){
				videoThread = new Thread(videoRecorder, "CamVideoRecorderThread");
				videoThread.start();
			}
			recording = true;
		}
		recording = true;
	}
	
	/**
	 * When previewing, the buffered callback is detached and the buffer list emptied; otherwise a
	 * status is reported. The video thread is then asked to stop and joined, so no frame
	 * processing continues after this returns.
	 */
	private void stopVideoRecorder() {
		
		if(previewing && camera != null){
			if(Build.VERSION.SDK_INT <= 7){
				camera.setPreviewCallback(null);
			}else{
				camera.setPreviewCallbackWithBuffer(null);
			}
			
			try{
				while(!callbackBuffers.isEmpty())
					callbackBuffers.remove(0);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			callbackBuffers.clear();
			System.gc();
		}else{
			if(listener != null)
			 	listener.onStatus(1000, 105);
		}
		
		if(videoRecorder != null){
			if(videoRecorder.isRunning()){
				videoRecorder.requestStop();
				try {
					if(videoThread.isAlive())
					{
						videoThread.join();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				if(listener != null)
				 	listener.onStatus(1000, 105);
			}
			
			videoRecorder = null;//нулираме го за да се сети gc
			videoThread = null;
		}
		recording = false;
	}
	
	/**
	 * Creates a fresh native instance and AudioGrabber, returning false if the grabber constructor
	 * throws. The sample rate and channel configuration the grabber settled on are written back
	 * into the settings, so the encoder setup in startAudio reads the values actually in use.
	 */
	public boolean prepareAudio()
	{
		// With no grabber, stopAudio still stops and clears any AudioRecorder thread left over
		// before new objects are built.
		if(audioGrabber == null)
			stopAudio();
		nativeEncoder = new MFANativeA();
		try {
			audioGrabber = new AudioGrabber(
					nativeEncoder,
					AppSettings.getInstance().getSampleRate(),
					AppSettings.getInstance().getChannelConfig(),
					AppSettings.getInstance().getOutputFormat()
					);
		}catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
		
		if(AppSettings.getInstance().getSampleRate() != audioGrabber.getSampleRate()) 
			AppSettings.getInstance().setSampleRate(audioGrabber.getSampleRate());
		
		if(AppSettings.getInstance().getChannelConfig() != audioGrabber.getChannelConfig()) 
			AppSettings.getInstance().setChannelConfig(audioGrabber.getChannelConfig());
		
		return true;
	}
	
	/**
	 * Reuses an existing grabber and native instance, otherwise prepares new ones. If the boolean
	 * call on the native instance fails, or preparation fails, it throws and start() propagates
	 * the exception. On success the grabber thread starts at maximum priority and a new
	 * AudioRecorder thread is started on the same native instance.
	 */
	private void startAudio() throws Exception {
		if( (audioGrabber != null && nativeEncoder != null) || prepareAudio() ) 
		{
			// An output format of 2 selects 16-bit samples; any other value selects 8.
			int sampleSize = 2 != AppSettings.getInstance().getOutputFormat() ? 8 : 16;
			byte outBuffer[] = new byte[2 * 64];
			// Holds the buffer capacity (128) going in; afterwards its first element gives how
			// many bytes of outBuffer to send.
			int[]  nBytesReady = {outBuffer.length};
			if(nativeEncoder.a(				AppSettings.getInstance().getSampleRate(), 
					AppSettings.getInstance().getChannelMode(), 
					AppSettings.getInstance().getInputFormat(),
					sampleSize, 
					AppSettings.getInstance().getAudioBitrate(),
					outBuffer, 
					nBytesReady
					))
			{
				// These bytes are sent only before the stream has a start time, so a restart
				// during a running stream does not send them again.
				if(StreamState.instance.startTime <= 0 && nBytesReady[0] > 0)
					OutgoingQueue.getInstance().sendAudioConfig(outBuffer, nBytesReady[0]);//първия пакет е по-важен и от първото ни "Здрасти" :-)
				
				if(!audioGrabber.isRunning()){
					if( audioGrabberThread == null) { 
						audioGrabberThread = new Thread(audioGrabber, "CamAudioGrabberThread");
						audioGrabberThread.setPriority(Thread.MAX_PRIORITY);
					}
					audioGrabberThread.start();
				}

				audioRecorder = new AudioRecorder(nativeEncoder);
				if(!audioRecorder.isRunning()){
					audioRecorderThread = new Thread(audioRecorder, "CamAudioRecorderThread");
					audioRecorderThread.start();
				}
				audioStarted = true;
			}else
				throw new Exception("AudioRecorder() - Failed to initialize AAC Encoder!");

		}else{
			throw new Exception("AudioRecorder() - prepareNativeAudioGrabber failed!");
		}
	}
	
	/**
	 * Stops the grabber before the recorder and joins each thread, so the grabber has stopped
	 * before the recorder thread is stopped. References are cleared even when a thread was not
	 * running.
	 */
	private void stopAudio()
	{
		if(audioGrabber != null){
			if(audioGrabber.isRunning()){
				audioGrabber.requestStop();
				try {
					if(audioGrabberThread.isAlive())
					{
						audioGrabberThread.join();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			audioGrabber = null;//нулираме го за да се сети gc
			audioGrabberThread = null;
		}
		
		if(audioRecorder != null && audioRecorder.isRunning()){
			audioRecorder.requestStop();
			try {
				if(audioRecorderThread.isAlive())
				{
					audioRecorderThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		audioRecorderThread = null;
		audioRecorder = null;
		audioStarted = false;
	}
	/**
	 * From SDK 8 on, the count of reusable frame buffers is one per frame per second plus one,
	 * capped at 31; for example a range up to 30000 gives 31. Each buffer holds one frame, so a
	 * 320x240 frame at 12 bits per pixel needs 115200 bytes. On older SDKs the plain callback is
	 * used and allocates per frame.
	 */
	private void setPreviewCallback() {
		try{
			if (camera != null) {
				if(previewCallback == null) previewCallback = new PreviewFrameCallback(this);
					
				if(Build.VERSION.SDK_INT > 7){
					Camera.Parameters params = camera.getParameters();
					int minimumFPS = AppSettings.getInstance().getFps();
					int buffCount = 1;
					if(Build.VERSION.SDK_INT >= 9)
					{
						
						int[] range = new int[2];
						params.getPreviewFpsRange(range);
						
						// getPreviewFpsRange fills the array in thousandths of a frame per second;
						// the larger element divided by 1000 gives the rate.
						if(range != null)
							if(range[0] > range[1])
								minimumFPS = range[0] / 1000;
							else
								minimumFPS = range[1] / 1000;
						++minimumFPS;// one buffer more than frames per second
						if(minimumFPS > 31)
							minimumFPS = 31;
						buffCount = minimumFPS;
					}else{
						buffCount =  params.getPreviewFrameRate() + 1;
					}
					int format = params.getPreviewFormat();
		
					int bpp = ImageFormat.getBitsPerPixel(format);
					
					Camera.Size previewSize = params.getPreviewSize(); 
					int pixelsPerFrame = previewSize.width * previewSize.height;
			        
			        int bufSize = pixelsPerFrame * 	bpp / 8;
		
			        // Buffers are only added when too few exist. The list is rebuilt only when the
			        // first buffer is smaller than a frame, so larger leftover buffers are kept.
			        if(callbackBuffers.size() < buffCount)
					{
						int missing = buffCount - callbackBuffers.size();
						for (int i = 0; i < missing ; i++) {
							callbackBuffers.add( new byte[bufSize]);
						}
					}else{
						if(callbackBuffers.get(0).length < bufSize){
							try{
								while(!callbackBuffers.isEmpty())
									callbackBuffers.remove(0);
							}catch(Exception ex){
								ex.printStackTrace();
							}
							callbackBuffers.clear();
							System.gc();

							for (int i = 0; i < buffCount; i++) {
								callbackBuffers.add( new byte[bufSize]);
							}
						}
					}
					// Every buffer is queued before the callback is set, so frames have a buffer
					// to land in from the start.
					for (int i = 0; i < callbackBuffers.size(); i++) {
						camera.addCallbackBuffer(callbackBuffers.get(i));
					}
					camera.setPreviewCallbackWithBuffer(previewCallback);
				}else{
					camera.setPreviewCallback(previewCallback);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true when already previewing. Otherwise it needs a ready surface, makes the view
	 * visible, and opens the camera if none is held; it returns false when there is no surface or
	 * the camera cannot be opened.
	 */
	public boolean startPreview() {
		boolean ret = true;
		if (!previewing) {
			if (surfaceReady && holder != null) {
				if(this.getVisibility() == View.INVISIBLE)
					this.setVisibility(View.VISIBLE);
				if (camera == null) configureCamera(holder, CAMERA_ID);  
				if (camera == null){
					Log.e("CamPreview","Can't start preview! Because I can't connect to the camera; Android or YOU won't let me! Why would you do that to me? Did I upset you? Did I say something? Was it that I didn't say enough?If this host application SDK relationship means anything to you - I think you should see a profesional about this ...Or maybe you just want to start seeing other SDK's??? You basterd ....");
					ret = false;
				}else{
					camera.startPreview();
					previewing = true;
					Log.v("CamPreview", "Preview Started");
				}
			} else {
				Log.e("CamPreview","How does one start to draw anything without a surface to draw on? Bottom line buddy: This view has no surface!");
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Refuses while recording and returns false. Otherwise it returns true, whether or not a
	 * preview was actually running.
	 */
	@SuppressWarnings("unused")
	public boolean stopPreview() {
		boolean ret = false;
		if (recording) {
			// the preview is not stopped while recording
		} else {
			if (camera != null) {
				if (previewing) {
					camera.stopPreview();
					Log.v("CamPreview", "Preview Stopped ");
					previewing = false;
					ret = true;
				}
			}
			ret = true;
		}
		return ret;
	}

	public boolean isPreviewing() {
		return previewing;
	}

	public boolean isBroadcasting() {
		return recording;
	}
	
	/**
	 * True only on SDK above 8 with index 1 selected; it checks the index, not the camera's facing
	 * value.
	 */
	public static boolean isFrontCamera() {
		  return (Build.VERSION.SDK_INT >8 && CAMERA_ID == 1 );
	}
	
	/**
	 * Reached when the duration or file-size limit set in prepareRecorder is hit; the clip manager
	 * is told to pause the host.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
				what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
			MediaClipManager.getInstance().hostPause();
	}
	
	/**
	 * Forwards an error when the media server died on SDK 17 and above, or for any error while
	 * recording.
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		if((Build.VERSION.SDK_INT >= 17 && what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) || recording)
			if(listener != null) listener.onError(1004, 104);
	}
}
