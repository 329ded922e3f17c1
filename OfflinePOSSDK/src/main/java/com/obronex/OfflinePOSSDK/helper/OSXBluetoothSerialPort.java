package com.obronex.OfflinePOSSDK.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class OSXBluetoothSerialPort implements SerialPort {

  private File file;
  private InputStream inputStream;
  private OutputStream outputStream;

  @Override
  public void openPort(String id) throws IOException {
    try {
      if (id == null || id.length() <= 0) {
        // A null or empty id falls back to the OSX_STRING environment variable as the device file
        // path.
        file = new File(System.getenv("OSX_STRING"));
      } else {
        file = new File(id);
      }

      // The same file is opened for output and then for input. Any failure is reported as one
      // IOException.
      outputStream = new FileOutputStream(file);
      inputStream = new FileInputStream(file);
    } catch (Exception e) {
      throw new IOException("unable to open bt connection");
    }
  }

  @Override
  public boolean writeString(String string) throws IOException {
    if (outputStream == null) {
      throw new IOException("not connected");
    }
    byte[] bytes = string.getBytes();
    // A 0x03 terminator is appended and the frame is written in chunks of at most 128 bytes, the
    // same framing as JSR80BluetoothSerialPort.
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
    // The device file blocks on read, so a reply not yet begun gives the empty string at once, and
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
      // Offset is 0 only when the first read returns no bytes. The empty string tells sendCommand
      // to retry.
      if (offset == 0) {
        return "";
      }
    } while (bytes[offset - 1] != 3);
    // The trailing 0x03 terminator is dropped before decoding, and so is the 0x03 of each earlier
    // frame in the same read, leaving only their lines.
    return new String(Arrays.copyOf(bytes, offset - 1)).replace("\u0003", "");
  }

  @Override
  public boolean closePort() {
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

    // Only the streams hold resources. The File reference is just cleared.
    if (file != null) {
      file = null;
    }

    return true;
  }
}
