package controller;

import eg.common.Base64;
import eg.protocol.layers.SecurityLayer;
import eg.protocol.layers.ServerLayer;
import eg.protocol.layers.TransportLayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the gas injection controller, a device that is not rebuilt here. A TCP server on
 * a port of this machine that speaks the device side of the EG protocol: READ (0x24) is answered
 * from a sparse byte memory (unwritten bytes read 0) and WRITE (0x3A) stores its data there. It
 * stacks the project's own ServerLayer, TransportLayer and SecurityLayer for framing, scrambling
 * and CRC. The memory may be seeded from a text file, one "address hexbytes" line each (hex).
 *
 * Start: java -cp target/classes stubs/controller/ControllerStandIn.java PORT [SEED_FILE]
 */
public class ControllerStandIn implements Runnable {
	private static final byte MESSAGE_READ = 0x24;
	private static final byte MESSAGE_WRITE = 0x3A;

	private final Map<Integer, Byte> memory = new HashMap<>();
	private final ServerLayer server = new ServerLayer();
	private final SecurityLayer link = new SecurityLayer(new TransportLayer(server));
	private volatile boolean running;
	private Thread thread;

	public ControllerStandIn(String seedFile) throws IOException {
		if (seedFile == null) return;
		for (String line : Files.readAllLines(Paths.get(seedFile))) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2 && !line.startsWith("#")) {
				write(Integer.parseInt(parts[0], 16), Base64.parseHexBinary(parts[1]));
			}
		}
	}

	public void start(int port) {
		server.start(port);
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void stop() throws InterruptedException {
		running = false;
		thread.join();
		server.stop();
	}

	public synchronized byte[] read(int address, int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = memory.getOrDefault(address + i, (byte) 0);
		}
		return data;
	}

	public synchronized void write(int address, byte[] data) {
		for (int i = 0; i < data.length; i++) {
			memory.put(address + i, data[i]);
		}
	}

	@Override
	public void run() {
		while (running) {
			byte[] message = link.isOpen() ? link.receive(250) : null;
			if (message == null || message.length < 7) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			int address = (message[2] & 0xFF) | (message[3] & 0xFF) << 8 | (message[4] & 0xFF) << 16 | (message[5] & 0xFF) << 24;
			int size = message[6] & 0xFF;
			byte[] answer;
			if (message[0] == MESSAGE_READ) {
				answer = Arrays.copyOf(message, 7 + size);
				System.arraycopy(read(address, size), 0, answer, 7, size);
			} else if (message[0] == MESSAGE_WRITE) {
				size = Math.min(size, message.length - 7);
				write(address, Arrays.copyOfRange(message, 7, 7 + size));
				answer = Arrays.copyOf(message, 7);
			} else {
				continue;
			}
			// the answer repeats command (inverted), id and address, then the byte count
			answer[0] = (byte) ~message[0];
			answer[6] = (byte) size;
			link.send(answer);
		}
	}

	public static void main(String[] args) throws IOException {
		new ControllerStandIn(args.length > 1 ? args[1] : null).start(Integer.parseInt(args[0]));
		System.out.println("Controller stand-in listening on port " + args[0]);
	}
}
