package com.lantavio.webcardio.patch;

public class PatchDataConnection$2 implements Runnable {
	
	final com.lantavio.webcardio.patch.PatchDataConnection this$0;
	final int val$value;

	// command 11 with a one byte value, followed by the terminator byte
	public void run() {
		// the cast to byte means only the low eight bits of the value are sent
		byte data[] = {
			11, 1, (byte)val$value, -1
        };
        this$0.socket.send(data);
	}

	public PatchDataConnection$2(PatchDataConnection connection, int value) {
		this$0 = connection;
		val$value = value;
	}
}
