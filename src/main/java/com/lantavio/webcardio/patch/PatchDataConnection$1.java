package com.lantavio.webcardio.patch;

/**
 * bound to one connection; every run sends the same three bytes
 */
public class PatchDataConnection$1 implements Runnable {
	
	final com.lantavio.webcardio.patch.PatchDataConnection this$0;

	public PatchDataConnection$1(PatchDataConnection connection) {
		this$0 = connection;
	}

	// command 10 without payload, followed by the terminator byte
	public void run() {
		this$0.socket.send(new byte[] {
			10, 0, -1
		});

	}
}
