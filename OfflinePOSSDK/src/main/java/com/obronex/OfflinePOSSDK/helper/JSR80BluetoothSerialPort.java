package com.obronex.OfflinePOSSDK.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class JSR80BluetoothSerialPort implements SerialPort {

  private StreamConnection streamConnection;
  private InputStream inputStream;
  private OutputStream outputStream;

  @Override
  public void openPort(String id) throws IOException {
    try {
      // A null or empty id falls back to the BT_STRING environment variable as the connection URL.
      if (id == null || id.length() <= 0) {
        streamConnection = (StreamConnection) Connector.open(System.getenv("BT_STRING"));
      } else {
        streamConnection = (StreamConnection) Connector.open(id);
      }

      outputStream = streamConnection.openOutputStream();
      inputStream = streamConnection.openInputStream();
    } catch (Exception e) {
      // Any failure, including a missing BT_STRING, is reported as this single IOException.
      throw new IOException("unable to open bt connection");
    }
  }

  @Override
  public boolean writeString(String string) throws IOException {
    if (outputStream == null) {
      throw new IOException("not connected");
    }
    byte[] bytes = string.getBytes();
    // A 0x03 terminator is appended and the frame is written in chunks of at most 128 bytes. For
    // example, 300 bytes become 301 bytes, sent as 128, 128 and 45.
    bytes = Arrays.copyOf(bytes, bytes.length + 1);
    bytes[bytes.length - 1] = 3;
    int offset = 0;
    int leftover;
    while ((leftover = bytes.length - offset) > 0) {
      if (leftover > 128) {
        leftover = 128;
      }

      outputStream.write(bytes, offset, leftover);
      offset += leftover;
    }
    return true;
  }

  @Override
  public String readString() throws IOException {
    if (inputStream == null) {
      throw new IOException("not connected");
    }
    // The stream blocks on read, so a reply not yet begun gives the empty string at once, and
    // sendCommand waits and checks its timeout instead of blocking here.
    if (inputStream.available() == 0) {
      return "";
    }
    int len;
    byte[] bytes = new byte[4096];
    int offset = 0;

    // read until the last received byte is the 0x03 terminator; a full buffer is doubled, so a
    // reply longer than 4096 bytes is read whole
    do {
      if (offset == bytes.length) {
        bytes = Arrays.copyOf(bytes, bytes.length * 2);
      }
      len = inputStream.read(bytes, offset, bytes.length - offset);
      if (len < 0) {
        throw new IOException("len < 0");
      }
      offset += len;
      // Offset is 0 only when the first read returns no bytes. sendCommand treats the empty string
      // as no data yet.
      if (offset == 0) {
        return "";
      }
    } while (bytes[offset - 1] != 3);
    // The trailing 0x03 terminator is dropped before decoding with the platform default charset,
    // and so is the 0x03 of each earlier frame in the same read, leaving only their lines.
    return new String(Arrays.copyOf(bytes, offset - 1)).replace("\u0003", "");
  }

  @Override
  public boolean closePort() {
    // Close errors are ignored and the method always returns true. The nulled streams make a later
    // read or write throw "not connected".
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {

      }
      inputStream = null;
    }

    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException e) {

      }
      outputStream = null;
    }

    if (streamConnection != null) {
      try {
        streamConnection.close();
      } catch (IOException e) {
      }
      streamConnection = null;
    }

    return true;
  }
}
