/*
 * Checks how the emulator adapter reads a registers.ini register table, how values switch between
 * hex and decimal forms, and which port the socket client connects to. registers puts a freshly
 * installed bundle holding the given ini text into Activator.bundle for one thread construction,
 * so each parse test sees its own file and the real bundle is restored afterwards. The unit type
 * is a global setting, so the value test puts hex back in a finally block.
 */
package ru.brineza.sapphire.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import ru.brineza.sapphire.debug.customemulatoradapter.CustomAdapterDebugTarget;
import ru.brineza.sapphire.debug.customemulatoradapter.CustomAdapterThread;
import ru.brineza.sapphire.debug.customemulatoradapter.CustomAdapterValue;
import ru.brineza.sapphire.debug.customemulatoradapter.SocketClient;
import ru.brineza.sapphire.debug.customemulatoradapter.UnitTypeManager;
import ru.brineza.sapphire.ui.Activator;

/**
 * The rules under 002's jobs: lib/registers.ini as the emulator thread reads it, and the values'
 * hex and dec forms.
 */
public class EmulatorRulesTest {

	/**
	 * Counter for the symbolic name and install location, so no two bundles installed by this
	 * class share a name or a location.
	 */
	private static int bundles = 0;

	/**
	 * Builds a thread whose Activator.bundle is a bundle holding this registers.ini, and returns
	 * its register map.
	 */
	private static Map<String, String> registers(String ini) throws Exception {
		// An OSGi bundle needs a manifest with Bundle-ManifestVersion 2 and a symbolic name; the
		// jar is built in memory with the text at lib/registers.ini.
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "registers" + ++bundles);
		try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
			out.putNextEntry(new ZipEntry("lib/registers.ini"));
			out.write(ini.getBytes(StandardCharsets.UTF_8));
		}
		Bundle bundle = FrameworkUtil.getBundle(EmulatorRulesTest.class).getBundleContext()
				.installBundle("registers:" + bundles, new ByteArrayInputStream(jar.toByteArray()));
		Bundle real = Activator.bundle;
		// The swap comes before the target and its thread are built and is undone in finally, so a
		// corrupt file that throws still leaves the real bundle in place and the test bundle
		// uninstalled.
		Activator.bundle = bundle;
		try {
			CustomAdapterDebugTarget target = new CustomAdapterDebugTarget(null, null);
			CustomAdapterThread thread = (CustomAdapterThread) target.getThreads()[0];
			thread.terminate();
			return thread.getRegisterMap();
		} finally {
			Activator.bundle = real;
			bundle.uninstall();
		}
	}

	@Test
	public void registersIniBaseLinesAndEnd() throws Exception {
		// A line "_ base" sets a base that is added to later offsets, and a bare "_" resets it:
		// 0x80+0x10 gives p1 = 90 and 0x80+0x60 gives acc = e0, while 0x20 after the reset stays
		// 20. Names come back lowercased, tab and space both separate, and nothing after END is
		// read.
		Map<String, String> map = registers("_ 0x80\n0x10\tP1\n0x60 ACC\n_\n0x20 low\nEND\n0x30 after\n");
		assertEquals(Map.of("p1", "90", "acc", "e0", "low", "20"), map);
	}

	@Test
	public void registersIniCorruptLines() {
		// A base line with two values and an offset line with no name both count as corrupt.
		assertThrows(IllegalStateException.class, () -> registers("_ 0x80 0x90\n"));
		assertThrows(IllegalStateException.class, () -> registers("_ 0x80\n0x10\n"));
	}

	@Test
	public void shippedRegistersIni() throws Exception {
		// With no bundle swapped, the thread reads the registers.ini shipped with the plugin.
		CustomAdapterThread thread = (CustomAdapterThread) new CustomAdapterDebugTarget(null, null).getThreads()[0];
		thread.terminate();
		assertEquals("90", thread.getRegisterMap().get("p1"));
		assertEquals("e0", thread.getRegisterMap().get("acc"));
	}

	@Test
	public void valuesInHexAndDec() throws IOException {
		CustomAdapterValue value = new CustomAdapterValue(null, null, "1f");
		CustomAdapterValue wrong = new CustomAdapterValue(null, null, "zz");
		// The unit type is changed on the UI thread while the Variables and Expressions views are
		// open.
		Workbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			page.showView("org.eclipse.debug.ui.VariableView");
			page.showView("org.eclipse.debug.ui.ExpressionView");
			UnitTypeManager.getDefault().setType(UnitTypeManager.UnitType.dec);
			return null;
		});
		try {
			// In decimal form 0x1f reads as 31, and text that is not hex gives null; in hex form
			// both strings come back as stored.
			assertEquals("31", value.getValueString());
			assertNull(wrong.getValueString());
		} finally {
			Workbench.ui(() -> {
				UnitTypeManager.getDefault().setType(UnitTypeManager.UnitType.hex);
				return null;
			});
		}
		assertEquals("1f", value.getValueString());
		assertEquals("zz", wrong.getValueString());
		// The form switches also while the Variables view is closed.
		Workbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			page.hideView(page.findView("org.eclipse.debug.ui.VariableView"));
			UnitTypeManager.getDefault().setType(UnitTypeManager.UnitType.dec);
			UnitTypeManager.getDefault().setType(UnitTypeManager.UnitType.hex);
			return null;
		});
	}

	@Test
	public void socketClientUsesItsPort() throws Exception {
		// Port 0 lets the system pick a free port, and the backlog of one holds the client's
		// connection until accept; the timeout keeps accept from blocking for more than five
		// seconds.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
			server.setSoTimeout(5000);
			new SocketClient(server.getLocalPort()).sendAndWait("ab".getBytes(StandardCharsets.UTF_8));
			try (DataInputStream in = new DataInputStream(server.accept().getInputStream())) {
				// The frame is a four-byte length followed by the bytes, and readAllBytes reads to
				// end of stream, so nothing may follow the two payload bytes.
				assertEquals(2, in.readInt());
				assertEquals("ab", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}
}
