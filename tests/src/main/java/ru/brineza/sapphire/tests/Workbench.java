package ru.brineza.sapphire.tests;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Helpers of the tests: the workspace project made from data/blink, UI calls and waiting.
 */
public class Workbench {

	public static final String PROJECT = "blink";

	/**
	 * The project "blink" (Debug/blink.hex, Debug/blink.cdb, blink.c, config.json), made on first
	 * use.
	 */
	public static IProject project() throws CoreException, IOException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			Bundle bundle = FrameworkUtil.getBundle(Workbench.class);
			for (URL url : Collections.list(bundle.findEntries("data/" + PROJECT, "*", true))) {
				String path = url.getPath().substring(("/data/" + PROJECT + "/").length());
				if (path.endsWith("/")) {
					IFolder folder = project.getFolder(path);
					if (!folder.exists()) {
						folder.create(true, true, null);
					}
				} else {
					IFile file = project.getFile(path);
					if (!file.getParent().exists()) {
						((IFolder) file.getParent()).create(true, true, null);
					}
					try (InputStream in = url.openStream()) {
						file.create(in, true, null);
					}
				}
			}
		}
		return project;
	}

	/**
	 * The shown value of the frame's variable of that name, or null.
	 */
	public static String value(IStackFrame frame, String name) throws DebugException {
		for (IVariable variable : frame.getVariables()) {
			if (variable.getName().equals(name)) {
				return variable.getValue().getValueString();
			}
		}
		return null;
	}

	public static List<String> names(IStackFrame frame) throws DebugException {
		List<String> names = new ArrayList<>();
		for (IVariable variable : frame.getVariables()) {
			names.add(variable.getName());
		}
		return names;
	}

	/**
	 * The debug events fired from now on, as the Debug views receive them.
	 */
	public static List<DebugEvent> events() {
		List<DebugEvent> events = new CopyOnWriteArrayList<>();
		DebugPlugin.getDefault().addDebugEventListener(set -> events.addAll(Arrays.asList(set)));
		return events;
	}

	/**
	 * Whether one of the events is of that kind and came from that source.
	 */
	public static boolean fired(List<DebugEvent> events, Object source, int kind) {
		return events.stream().anyMatch(e -> e.getSource() == source && e.getKind() == kind);
	}

	public static <T> T ui(Callable<T> call) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Exception | AssertionError e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw new IllegalStateException(error.get());
		}
		return result.get();
	}

	/**
	 * Waits up to the given seconds for the condition, checked on the UI thread.
	 */
	public static boolean waitFor(int seconds, Callable<Boolean> condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (ui(condition)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
