/*
 * Sends text commands through SocketClient tasks and returns each reply string. It waits up to
 * five seconds for a reply and returns null when the wait is interrupted, times out or the task
 * fails. readMemory and readRegister add the prefix "readMem " or "readReg " to an address, and
 * sendCommand passes its command unchanged. All of them share one single-thread executor, so tasks
 * run one at a time in the order they were submitted, whichever thread submits them.
 * getPathFromUser is a separate Swing file picker.
 */
package ru.brineza.sapphire.debug.customemulatoradapter;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JFileChooser;

public class AdapterHelper {
	
	/**
	 * Shared by every request in this class; with a single worker, a slow request delays the ones
	 * queued behind it.
	 */
	private static ExecutorService executorService;
	static {
		executorService = Executors.newSingleThreadExecutor();
	}

	public static String readMemory(String address) {
		String command = "readMem " + address;
		SocketClient client = new SocketClient(command);
		Future<String> future = executorService.submit(client);
		try {
			// Blocks the caller until the reply arrives, and returns null on timeout or failure,
			// so callers must handle a null reply.
			return future.get(5, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String readRegister(String address) {
		String command = "readReg " + address;
		SocketClient client = new SocketClient(command);
		Future<String> future = executorService.submit(client);
		try {
			return future.get(5, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens a file dialog one directory above the working directory. The name must end in the
	 * extension, so for "hex" "a.hex" is returned and "a.hex.bak" is not. Cancelling or a
	 * non-matching name returns null.
	 */
	public static String getPathFromUser(String dialogName, String extension) {
		JFileChooser chooser = new JFileChooser(); 
	    File dir = new File("../"); 
	    chooser.setCurrentDirectory(dir);
	    chooser.setDialogTitle(dialogName); 
	    chooser.setAcceptAllFileFilterUsed(false);

	    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
	    	String pathToFile = chooser.getSelectedFile().getAbsolutePath();
	        // The check is case-sensitive: with extension "hex", "a.HEX" is rejected.
	        if (!pathToFile.endsWith("." + extension)) {
	        	System.out.println("Wrong File " );
	        	System.out.println(pathToFile);
	        	return null;
	        }
	        return pathToFile;
	    }
	    System.out.println("No Selection ");
	    return null;
	}

	/**
	 * Synchronized on the class, so two sendCommand callers wait for each other, while readMemory
	 * and readRegister calls only queue in the executor.
	 */
	public synchronized static String sendCommand(String command) {
		System.out.println("send command: " + command);
		try {
			SocketClient client = new SocketClient(command);
			Future<String> future = executorService.submit(client);
			return future.get(5, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			e.printStackTrace();
			return null;
		}
	}
}
