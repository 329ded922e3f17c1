/*
 * Wraps a jssc serial port so that each SerialPortException is rethrown as an IOException with the
 * original kept as cause. The device name is fixed by the constructor, and openPort ignores its
 * id.
 */
package com.obronex.OfflinePOSSDK.helper;

import java.io.IOException;

import jssc.SerialPortException;

public class JSSCSerialPort implements SerialPort {

  private jssc.SerialPort serialPort;

  public JSSCSerialPort(String port) {
    serialPort = new jssc.SerialPort(port);
  }

  @Override
  public void openPort(String id) throws IOException {
    try {
      serialPort.openPort();
      // The line runs at 115200 baud, 8 data bits, 1 stop bit and no parity, with flow control
      // switched off next, so the terminal must use the same settings.
      serialPort.setParams(jssc.SerialPort.BAUDRATE_115200, jssc.SerialPort.DATABITS_8,
          jssc.SerialPort.STOPBITS_1, jssc.SerialPort.PARITY_NONE);
      serialPort.setFlowControlMode(jssc.SerialPort.FLOWCONTROL_NONE);
      return;
    } catch (SerialPortException e) {
      throw new IOException("openPort error " + e.getExceptionType(), e);
    }
  }

  @Override
  public boolean writeString(String string) throws IOException {
    try {
      return serialPort.writeString(string);
    } catch (SerialPortException e) {
      throw new IOException("writeString error", e);
    }
  }

  @Override
  public String readString() throws IOException {
    try {
      return serialPort.readString();
    } catch (SerialPortException e) {
      throw new IOException("readString error", e);
    }
  }

  @Override
  public boolean closePort() throws IOException {
    try {
      return serialPort.closePort();
    } catch (SerialPortException e) {
      throw new IOException("closePort error", e);
    }
  }
}
