/*
 * Adapts a PAXUSBComm USB link to SerialPort: openPort ignores its id and connects and resets a
 * new link, writes send the raw bytes, and each read returns at most 4096 received bytes decoded
 * with the platform default charset, throwing when receive gives null.
 */
package com.obronex.OfflinePOSSDK.helper;

import java.io.IOException;

public class D180Usb4JavaSerialPort implements SerialPort {

  private PAXUSBComm paxusbComm;

  @Override
  public void openPort(String id) throws IOException {
    paxusbComm = new PAXUSBComm();
    paxusbComm.connect();
    paxusbComm.reset();
  }

  @Override
  public boolean writeString(String string) throws IOException {
    if (paxusbComm == null) {
      throw new IOException("not connected");
    }
    paxusbComm.send(string.getBytes());
    return true;
  }

  @Override
  public String readString() throws IOException {
    byte[] bytes = paxusbComm.receive(4096);
    if (bytes == null) {
      throw new IOException("read error");
    }
    return new String(bytes);
  }

  @Override
  public boolean closePort() {
    if (paxusbComm != null) {
      paxusbComm.disconnect();
      return true;
    }
    return false;
  }
}
