package ru.brineza.sapphire.debug.customadapter;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AdapterRXTX {
	/**
	 * Класс обеспечивает связь с адаптером, два адаптера найти и запустить нельзя, только переоткрыть
	 * VERY DIRTY
	 */
	
	private static AdapterRXTX adapter;
	private SerialPort programmer;
	
	/**
	 * Closes the current port before building a new one, so only one instance holds the port.
	 */
	public static AdapterRXTX getNewAdapter() {
		if(adapter != null) {
			try {
				adapter.closePort();
			} catch (Exception e) {e.printStackTrace();}
		}
		adapter = new AdapterRXTX();
		return adapter;
	}
	
	public static AdapterRXTX getAdapter() {
		if(adapter == null) adapter = new AdapterRXTX();
		return adapter;
	}
	
	private boolean closed = false;
	
	/**
	 * Keeps the last port whose name contains CP210. If none matches, programmer stays null and
	 * openPort refuses.
	 */
	private AdapterRXTX() {
		SerialPort[] ports = SerialPort.getCommPorts();
		for(SerialPort port : ports) {
			System.out.println(port.getDescriptivePortName());
			String name = "CP210";
			if(port.getDescriptivePortName().contains(name)) programmer = port;
		}
	}
	
	public boolean isOpen() {
		return programmer.isOpen();
	}
	
	public void openPort() {
		if(closed) throw new IllegalStateException("Closed connection");
		synchronized(this) {
			if(programmer == null) throw new IllegalStateException("No CP210x programmer attached");
			if(!programmer.openPort()) throw new IllegalStateException("Cannot open " + programmer.getSystemPortName());
			// 115200 baud, 8 data bits, 1 stop bit, no parity. Reads block for up to 1000 ms.
			programmer.setComPortParameters(115200, 8, 1, 0);
			programmer.setComPortTimeouts(16, 1000, 1000);
		}
		try {
			// Gives the adapter half a second after opening before the first command.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
	
	@SuppressWarnings("resource")
	public void sendMessage(int command) {
		try {
			synchronized(this) {
				if(closed) throw new IllegalStateException("Closed connection");
				synchronized(this) {
					InputStream in = programmer.getInputStream();
					OutputStream out = programmer.getOutputStream();
					try {
						out.write(command);
						out.close();
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			// Replaces only the static instance with a newly opened one. Callers that hold this
			// instance keep it.
			renewAdapter();
		}
	}
	
	@SuppressWarnings("resource")
	public int readByte() throws IOException {
		synchronized(this) {
			InputStream in = programmer.getInputStream();
			int read = in.read();
			in.close();
			return read;
		}
	}
	
	public byte[] getCurrentAvailableInput() {
		synchronized(this) {
			int num = programmer.bytesAvailable(); //Изменить
			// Returns an empty array instead of waiting for input, also when the port is not open (-1).
			if(num <= 0) return new byte[] {};
			byte[] answer = new byte[num];
			programmer.readBytes(answer, num);
			return answer;
		}
	}
	
	public void closePort() {
		synchronized(this) {
			programmer.closePort();
			closed = true;
			// Clearing the static field makes the next getAdapter build a new instance, because
			// this one cannot reopen. A newer instance that renew put there stays.
			if(adapter == this) adapter = null;
		}
	}
	
	private void renewAdapter() {
		adapter = new AdapterRXTX();
		adapter.openPort();
	}
}
