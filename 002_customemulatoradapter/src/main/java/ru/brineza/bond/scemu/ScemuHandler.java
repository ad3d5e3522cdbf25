package ru.brineza.bond.scemu;

import java.nio.charset.StandardCharsets;

import ru.brineza.sapphire.debug.customemulatoradapter.SocketClient;
import ru.brineza.sapphire.debug.customemulatoradapter.almaz18T_emulator.EmulatorJNI;

/**
 * Hands a project to scemu: starts the emulator through its native entry point, then sends it one
 * frame holding the project location and the content of config.json.
 */
public class ScemuHandler {

	/**
	 * args are extra arguments for emustart. With wait false the emulator is started and fed on a
	 * thread of its own, so the caller does not wait for it.
	 */
	public static void executeScemu(String args, String projectLocation, String config, boolean wait) {
		Thread thread = new Thread(() -> {
			EmulatorJNI emulator = new EmulatorJNI();
			emulator.emustart(args.getBytes(StandardCharsets.UTF_8), emulator);
			new SocketClient(33333).sendAndWait((projectLocation + "\n" + config).getBytes(StandardCharsets.UTF_8));
		}, "scemu");
		thread.start();
		if (wait) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
