package com.soltetia.mmgl.server;

import android.os.HandlerThread;
import android.util.Log;

import com.soltetia.mmgl.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer {
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private ServerThread handler;
    private HandlerThread thread;

    public void close() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }
        } catch (IOException e) {
            LogUtil.logError("SocketServer", "SocketServer close error11: " + Log.getStackTraceString(e));
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                LogUtil.logError("SocketServer", "SocketServer close error22: " + Log.getStackTraceString(e));
            }
        }
        if (thread != null) {
            thread.quit();
            thread = null;
        }
        if (handler != null) {
            handler.shutdown();
            handler = null;
        }
    }

    abstract class ServerThread extends Thread {
        abstract void shutdown();
    }
}
