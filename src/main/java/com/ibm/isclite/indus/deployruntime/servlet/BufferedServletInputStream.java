package com.ibm.isclite.indus.deployruntime.servlet;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Wraps a ServletInputStream and reads it line by line.
 */
class BufferedServletInputStream extends ServletInputStream {

	ServletInputStream in;

	byte[] buf;

	/**
	 * BufferedServletInputStream object is used to read the content sent by a
	 * form.
	 * 
	 * @param in
	 *            The ServletInputStream representing the content sent by the
	 *            form.
	 */
	public BufferedServletInputStream(ServletInputStream in) {
		this.buf = new byte[4 * 1024];
		// create 4Kb buffer
		this.in = in;
	}

	/**
	 * @return String The readLine() method reads a line from the input stream,
	 *         without the line terminator, or null at the end of the stream.
	 */
	String readLine() throws IOException {

		StringBuffer sb = new StringBuffer();
		int read;

		do {

			read = in.readLine(buf, 0, buf.length);

			if (read != -1) {
				String tStr = new String(buf, 0, read);
				sb.append(tStr);
			}
		} while (read == buf.length);
		// do loop; keep spinning as long as we keep filling up our buffer

		if (sb.length() == 0)
			return null;// nothing read, must be end of stream

		int len = sb.length();

		if (len >= 2 && sb.charAt(len - 2) == '\r') {
			sb.setLength(len - 2);
		} else if (len >= 1 && sb.charAt(len - 1) == '\n') {
			sb.setLength(len - 1);
		}
		return sb.toString();
	}

	public int read() throws IOException {
		/**
		 * Not used for reading; always returns 1.
		 */
		return 1;
	}

	/**
	 * Not used for reading; always returns 1.
	 * 
	 * @param b
	 *            byte []
	 * @param off
	 *            int
	 * @param len
	 *            int
	 * @return int
	 * @throws IOException
	 */
	public int read(byte[] b, int off, int len) throws IOException

	{
		 return 1;
		
	}
}
