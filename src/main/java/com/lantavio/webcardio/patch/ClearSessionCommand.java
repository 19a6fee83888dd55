package com.lantavio.webcardio.patch;

/**
 * bound to one connection; every run sends the same three bytes
 */
public class ClearSessionCommand implements Runnable {
	
	final PatchDataConnection connection;

	public ClearSessionCommand(PatchDataConnection connection) {
		this.connection = connection;
	}

	// command 10 without payload, followed by the terminator byte
	public void run() {
		connection.socket.send(new byte[] {
			10, 0, -1
		});

	}
}
