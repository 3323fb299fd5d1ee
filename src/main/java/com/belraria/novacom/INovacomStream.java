package com.belraria.novacom;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This interface defines a stream to a file, program or memory on a device.
 * 
 */
public interface INovacomStream extends Closeable {
	/**
	 * Reads one byte.
	 * 
	 * @return The byte, or -1 at end of stream.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	int read() throws IOException;

	/**
	 * Reads bytes, blocking until at least one is there.
	 * 
	 * @param input
	 *            The buffer to fill.
	 * @return The number of bytes read, or -1 at end of stream.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	int read(byte[] input) throws IOException;

	/**
	 * Reads one line.
	 * 
	 * @return The line with its newline, or an empty string at end of stream.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	String readLine() throws IOException;

	/**
	 * Writes one byte.
	 * 
	 * @param ch
	 *            The byte.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	void write(int ch) throws IOException;

	/**
	 * Writes bytes.
	 * 
	 * @param buf
	 *            The bytes.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	void write(byte[] buf) throws IOException;

	/**
	 * Writes part of an array.
	 * 
	 * @param buf
	 *            The bytes.
	 * @param offset
	 *            Where the part starts.
	 * @param count
	 *            How many bytes the part has.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	void write(byte[] buf, int offset, int count) throws IOException;

	/**
	 * Writes everything an input stream gives.
	 * 
	 * @param in
	 *            The input stream.
	 * @return The number of bytes written.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	long write(InputStream in) throws IOException;

	/**
	 * Writes a local file's contents.
	 * 
	 * @param file
	 *            The local file.
	 * @return The number of bytes written.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	long write(File file) throws IOException;

	/**
	 * Flushes what was written.
	 * 
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	void flush() throws IOException;

	/**
	 * Closes the stream and its connection.
	 * 
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	void close() throws IOException;

	/**
	 * Tells the device that nothing more will be read.
	 * 
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	void closeInput() throws IOException;

	/**
	 * Tells the device that nothing more will be written, closing a program's
	 * input.
	 * 
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	void closeOutput() throws IOException;

	/**
	 * Reads to the end of the stream and returns the return code of the
	 * program.
	 * 
	 * @return The return code.
	 * @throws IOException
	 *             An I/O error occurred in novacom, or no return code came.
	 */
	int waitForReturnCode() throws IOException;
}
