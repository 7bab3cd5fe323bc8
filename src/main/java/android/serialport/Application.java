package android.serialport;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * The app's application class: holds the radar detector's serial port, opened once on the
 * device and baud rate that the settings name ("DEVICE" and "BAUDRATE" in the default
 * preferences).
 */
public class Application extends android.app.Application {
	private SerialPort mSerialPort = null;

	public SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
		if (mSerialPort == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String path = sp.getString("DEVICE", "");
			int baudrate;
			try {
				baudrate = Integer.parseInt(sp.getString("BAUDRATE", "-1"));
			} catch (NumberFormatException e) {
				baudrate = -1;
			}
			// 没有配置串口
			if (path.length() == 0 || baudrate == -1) {
				throw new InvalidParameterException();
			}
			mSerialPort = new SerialPort(new File(path), baudrate, 0);
		}
		return mSerialPort;
	}

	public void closeSerialPort() {
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}
}
