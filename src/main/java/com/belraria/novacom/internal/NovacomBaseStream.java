/*
 * Supplies the shared write and line-reading helpers of a stream on top of four abstract
 * primitives: array write, single-byte write, array read and single-byte read. Offset writes,
 * InputStream copies and File copies all end in write(byte[]), and readLine loops over read().
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is an abstract class that implements some utility functions that are
 * common to the different INovacomStream implementations.
 * 
 * 
 */
public abstract class NovacomBaseStream implements INovacomStream {

	public abstract void write(byte[] buf) throws IOException;

	public void write(byte[] buf, int offset, int count) throws IOException {
		// The whole array is passed on as is; otherwise the slice is copied, e.g. offset 2, count
		// 3 on a 10-byte buffer sends bytes 2 to 4.
		if (offset == 0 && count == buf.length)
			write(buf);
		else {
			byte[] shortb = new byte[count];
			System.arraycopy(buf, offset, shortb, 0, count);
			write(shortb);
		}
	}

	public abstract void write(int ch) throws IOException;

	public abstract int read(byte[] input) throws IOException;

	public abstract int read() throws IOException;

	public String readLine() throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;

		// Each byte becomes one char, and the '\n' is kept; at end of stream the text so far is
		// returned, which may be empty.
		while ((c = read()) != '\n' && c != -1) {
			sb.append((char) c);
		}
		if (c != -1) {
			sb.append((char) c);
		}

		return sb.toString();
	}

	public long write(InputStream in) throws IOException {
		byte[] buf = new byte[1024 * 1024];
		long bytesTransfered = 0;

		// Copies in 1 MiB chunks until read returns -1 and returns the total byte count.
		do {
			int count = in.read(buf);
			if (count == -1)
				break;

			write(buf, 0, count);

			bytesTransfered += count;
		} while (true);

		return bytesTransfered;
	}

	public long write(File file) throws IOException {
		try (FileInputStream fin = new FileInputStream(file)) {
			return write(fin);
		}
	}
}
