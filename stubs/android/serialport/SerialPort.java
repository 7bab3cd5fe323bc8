package android.serialport;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the serial-port driver, whose native library cannot load on the host JVM. It
 * opens the device file itself, read and write, as plain streams (the baud rate has no line to
 * set), so a run points the settings at a FIFO or a file of its own.
 */
public class SerialPort {
	private RandomAccessFile mFile;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.exists()) {
			throw new FileNotFoundException(device.getPath());
		}
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("no access to " + device.getPath());
		}
		if (baudrate <= 0) {
			throw new IOException("bad baud rate " + baudrate);
		}
		// Read and write, as the driver opens it: a FIFO then opens without waiting for a peer.
		mFile = new RandomAccessFile(device, "rw");
		FileDescriptor fd = mFile.getFD();
		mFileInputStream = new FileInputStream(fd);
		mFileOutputStream = new FileOutputStream(fd);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
