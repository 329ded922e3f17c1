package com.obronex.OfflinePOSSDK.helper;

import java.io.IOException;

/**
 * Interface to define serial port operations to be performed.
 */
public interface SerialPort {
	/** Opens the USB port for serial port communication.
	 * @param device Pass the /dev/ttyACM0 format usb device name
	 */
	public void openPort(String device) throws IOException;
	/** Write a string to USB port
	 * @param data String to be written
	 */
	public boolean writeString(String data) throws IOException;
	/** Read a string from the USB port
	 * @return Read a string from the port
	 */
	public String readString() throws IOException;
	/** Closes the port. */
	public boolean closePort() throws IOException;
	
}
