package renlario.client.application.server;

import renlario.client.application.OutgoingQueue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

class SocketListenerThread extends Thread {
	//Outer class reference
    final Phase2Encoder                 encoder;
    
    //Volatile -- threads need to communicate with this properly
    public volatile boolean             running      = true;
    private ServerSocket                  serverSocket = null;
    private byte[]                        buffer       = new byte[20480];
    volatile Socket                       clientSocket = null;
    private InputStream             inputStream  = null;
    private int                         bytesRead    = 0;
    private int                         bufferLength = 0;
    private int                         idleCount    = 0;

    public SocketListenerThread(Phase2Encoder encoder, ServerSocket serverSocket) {
        super();
        this.encoder = encoder;
        this.serverSocket = serverSocket;
    }

    private boolean isConnectionUsable() {
        return ((null != serverSocket) && !serverSocket.isClosed() && (null != clientSocket)
                && clientSocket.isConnected() && !clientSocket.isClosed() && !clientSocket.isOutputShutdown() && !clientSocket
                    .isInputShutdown());
    }

    private void flushBuffer() {
        if (bufferLength > 0) {
            try {
                OutgoingQueue.getInstance().enqueue((byte) 5, buffer, bufferLength);
            }
            catch (Exception ignore) {}
            bufferLength = 0;
        }
    }

    private void closeConnection() {
        flushBuffer();

        try {
            if (null != inputStream) {
                inputStream.close();
            }
        }
        catch (Exception ignore) {}

        try {
            if (null != clientSocket) {
                if (!clientSocket.isClosed()) {
                    clientSocket.close();
                }
            }
        }
        catch (Exception ignore) {}

        inputStream = null;
        clientSocket = null;
        idleCount = 0;
        OutgoingQueue.getInstance().reset(0);
    }

    @Override
    public void run() {
        Phase2Encoder.threadFinished = false;
        
        while (running) {
        	if (serverSocket == null) {
        		break;
        	}
            try {
                try {
                    clientSocket = serverSocket.accept();
                }
                catch (IOException ignore) {
                    continue;
                }
                if (clientSocket.getPort() != Phase2Encoder.recorderPort) {
                    closeConnection(); // not the app's own recorder
                    continue;
                }

                inputStream = clientSocket.getInputStream();

                while (running) {
                    if (idleCount >= 5) {
                        break;
                    }
                    if (!isConnectionUsable()) {
                        closeConnection();
                        break;
                    }
                    bytesRead = inputStream.read(buffer, bufferLength, 2048);
                    if (bytesRead > 0) {
                        bufferLength += bytesRead;
                        if (bufferLength > 2048) {
                            OutgoingQueue.getInstance().enqueue((byte) 5, buffer, bufferLength);
                            bufferLength = 0;
                        }
                        idleCount = 0;
                    }
                    else {
                        flushBuffer();
                        try {
                            Thread.sleep(100L, 0);
                        }
                        catch (Exception ignore) {}
                        idleCount++;
                    }
                }
                closeConnection();
            }
            catch (IOException ignore) {
                closeConnection();
            }
            catch (Exception ignore) {
                closeConnection();
            }
        }

        closeConnection();
        Phase2Encoder.threadFinished = true;
    }
}
