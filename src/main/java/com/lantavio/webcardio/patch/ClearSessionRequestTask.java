package com.lantavio.webcardio.patch;

/**
 * Asks the patch to clear its backed-up sessions (command 10 without payload, then the terminator
 * byte) and closes the connection's socket, which nothing else uses.
 */
public class ClearSessionRequestTask implements Runnable {

    private final PatchDataConnection connection;

    public ClearSessionRequestTask(PatchDataConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.socket.send(new byte[]{10, 0, -1});
        connection.socket.close();
    }
}
