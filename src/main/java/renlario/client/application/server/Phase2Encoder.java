package renlario.client.application.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class Phase2Encoder extends Service {
    private ServerSocket   mServerSocket   = null;
    private SocketListenerThread mSocketListener = null;
    public static volatile boolean threadFinished = true;
    public static volatile int recorderPort = -1; // local port of the app's own recorder socket (Preview), the one client taken

    @Override
    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == mServerSocket) {
            try {
                mServerSocket = new ServerSocket(4444, 50, InetAddress.getByName(null));
            }
            catch (IOException e) {
                e.printStackTrace();
                try {
                    if (null != mServerSocket) {
                        if (!mServerSocket.isClosed()) {
                            mServerSocket.close();
                        }
                        mServerSocket = null;
                    }
                }
                catch (IOException ignore) {}
            }
        }

        if ((null != mServerSocket) && (null == mSocketListener)) {
            mSocketListener = new SocketListenerThread(this, mServerSocket);
            try {
                mServerSocket.setSoTimeout(1500);
                mSocketListener.start();
            }
            catch (SocketException e) {}
        }
        return START_STICKY;
    }

    @Override
    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    public void onDestroy() {
        try {
            if (null != mServerSocket) {
                if (!mServerSocket.isClosed()) {
                    mServerSocket.close();
                }
            }
        }
        catch (IOException e) {}

        if (null != mSocketListener) {
            mSocketListener.running = false;
            try {
                Socket client = mSocketListener.clientSocket; // a read blocked on an idle client ends when its socket closes
                if (null != client) {
                    client.close();
                }
            }
            catch (IOException e) {}

            double startTime = System.nanoTime() / 1E06;
            double time_elapsed = 0;
            while (!threadFinished) {
            	if (time_elapsed >= 3000) {
            		break;
            	}
            	//Give the thread some time to die
            	try {
            		Thread.sleep(3);
            	} catch (Exception ignored) {}
            	time_elapsed = System.nanoTime() / 1E06 - startTime;
            }
            
            mSocketListener = null;
        }
        mServerSocket = null;

        super.onDestroy();

        stopSelf();
    }

    private final IBinder mBinder = new EncoderBinder(this);

    @Override
    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

}
