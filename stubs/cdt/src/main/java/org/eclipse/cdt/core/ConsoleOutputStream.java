// Stand-in for CDT's ConsoleOutputStream: text written here shows in a console of the Console view.
package org.eclipse.cdt.core;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ConsoleOutputStream extends FilterOutputStream {

	public ConsoleOutputStream(OutputStream out) {
		super(out);
	}

	public void write(String text) throws IOException {
		write(text.getBytes());
		flush();
	}
}
