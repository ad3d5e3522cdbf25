/*
 * Sends length-prefixed byte frames over TCP to a server on the local host. Each call to call or
 * sendAndWait opens a new connection and stores it in the socket field. It then writes a four-byte
 * big-endian length followed by the payload, and closes the connection. Only call reads anything
 * back, and that is one text line.
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public class SocketClient implements Callable<String>{
	private final int port;
	private Socket socket;
	private boolean running=false;
	private final String command;

	/**
	 * Commands sent through call always go to the fixed port 33333.
	 */
	public SocketClient(String command) {
		this.port = 33333;
		this.command = command;
	}
	
	/**
	 * Sets the port used by sendAndWait; this constructor stores no command.
	 */
	public SocketClient(int port) {
		this.command = null;
		this.port = port;
	}
	
	/**
	 * Sends the command as one length-prefixed frame, as sendAndWait does, and returns the
	 * emulator's one-line reply.
	 */
	@Override
	public String call() throws IOException {
		socket = new Socket(InetAddress.getByName("localhost"), port);
		try (DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			// getBytes uses the platform default charset, so the prefix counts encoded bytes
			// rather than characters; for example, "run" gives a prefix of 3.
			byte[] bytes = command.getBytes();
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
			// readLine blocks until the server sends a line terminator, and it returns null if the
			// stream closes first. Try-with-resources then closes both streams, which also closes
			// the socket.
			return in.readLine();
		}
	}
	
	public void sendAndWait(byte[] allBytes) {
		try {
	        InetAddress ipAddress = InetAddress.getByName("localhost"); // you can use IP address instead of "localhost"
	        socket = new Socket(ipAddress,port); // connects server
	        
	        System.out.println("new client socket: " + socket);

	        System.out.println("transfering data...");
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            
            BufferedReader in = new BufferedReader( new InputStreamReader(socket.getInputStream()));
            
            System.out.println(allBytes);
            // length prefix (4 bytes, big-endian) followed by the payload
            byte[] len = ByteBuffer.allocate(4).putInt(allBytes.length).array();
            // For a 10-byte payload, the prefix written here is 00 00 00 0A.
            out.write(len);
            out.flush();
            out.write(allBytes);
            out.flush();
            
            // Closing a socket stream closes the socket itself, so the socket.close that follows
            // repeats an already finished close.
            in.close();
            out.close();

            socket.close();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// After an I/O failure the socket is closed here, so the connection is not left open.
			try { if (socket != null) socket.close(); } catch (IOException closing) { closing.printStackTrace(); }
		} 
	}
}
