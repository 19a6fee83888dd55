package com.lantavio.webcardio.patch;

public class SetChannelFrequencyRequestTask implements Runnable {
	
	final PatchDataConnection connection;
	final int value;

	// command 11 with a one byte value, followed by the terminator byte
	public void run() {
		// the cast to byte means only the low eight bits of the value are sent
		byte data[] = {
			11, 1, (byte)value, -1
        };
        connection.socket.send(data);
	}

	public SetChannelFrequencyRequestTask(PatchDataConnection connection, int value) {
		this.connection = connection;
		this.value = value;
	}
}
