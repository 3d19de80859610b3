package com.soltetia.mmgl.server;

import java.util.HashMap;
import java.util.Map;

public class SocketServerManager {
    private static SocketServerManager instance;
    private Map sockets;

    public SocketServerManager() {
        sockets = new HashMap<>();
    }

    public synchronized static SocketServerManager getInstance() {
        if (instance == null) {
            instance = new SocketServerManager();
        }
        return instance;
    }

    /**
     * close all socket servers
     */
    public void closeAll() {
        for (Object o : sockets.entrySet()) {
            Map.Entry pair = (Map.Entry) o;
            SocketServer socket = (SocketServer) pair.getValue();
            if (socket != null) {
                socket.close();
            }
        }
    }
}
