/*
 * Runs one JSON command against the payment terminal and returns its final reply. paxOperation
 * lets one command run at a time across the JVM, builds a fresh manager and lets connect pick a
 * transport. sendCommand then opens it, writes the command as one line and reads newline-separated
 * JSON replies, reporting each to the listener until one has finalMessage 0. The port is closed on
 * the final reply and on read failure.
 */
package com.obronex.OfflinePOSSDK.helper;

import com.obronex.OfflinePOSSDK.SDK;
import com.obronex.OfflinePOSSDK.model.LocalP2PResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

public class PaxDeviceManager {

  /**
   * Tried first by PortFinder.findByID when looking for the terminal's serial port.
   */
  private static final String PAX_DEVICE_ID = "1234:0101";//VID:PID

  private SerialPort serialPort;

  /**
   * Logs every port seen, then tries PAX_DEVICE_ID, then "ttyPos", then the ID_PORT environment
   * variable if set, returning the port of the first match from the first query that finds any, or
   * null.
   */
  private static String getComPort() {
    for (PortFinder.Serial sp : PortFinder.getPortList()) {
      Logger.getLogger(PaxDeviceManager.class.getName())
          .info(sp.getComIdentifier() + " " + sp.getComPort() + " " + sp.getID() + " " + sp.getName());
    }

    List<PortFinder.Serial> ports = PortFinder.findByID(PAX_DEVICE_ID, PortFinder.getPortList());
    if (ports.size() == 0) {
      ports = PortFinder.findByID("ttyPos", PortFinder.getPortList());
    }

    if (ports.size() == 0 && System.getenv("ID_PORT") != null) {
      ports = PortFinder.findByID(System.getenv("ID_PORT"), PortFinder.getPortList());
    }

    if (ports.size() > 0) {
      return ports.get(0).getComPort();
    }
    Logger.getLogger(PaxDeviceManager.class.getName()).severe("getComPort() failed");
    return null;
  }

  private boolean connect() {
    String port = null;
    try {
      port = getComPort();
    } catch (Exception e) {

    }
    if (port == null) {
      port = System.getenv("COM_PORT");
    }
    if (port != null) {
      if (port.length() == 0) {
        port = null;
      }
    }
    // Without a serial port name the transport is chosen in this order: a non-empty OSX_STRING
    // gives the OSX device file, a non-empty SDK.bluetoothAddress gives JSR80 Bluetooth, and
    // otherwise the D180 USB link is used. No port is opened here, and every path returns true.
    if (port == null) {
      String btAddr = SDK.bluetoothAddress;
      System.out.println(btAddr);
      String osxAdd = System.getenv("OSX_STRING");
      if (osxAdd != null && !osxAdd.isEmpty()) {
        serialPort = new OSXBluetoothSerialPort();
      } else if (btAddr != null && !btAddr.isEmpty()) {
        serialPort = new JSR80BluetoothSerialPort();
      } else {
        serialPort = new D180Usb4JavaSerialPort();
      }
      return true;
    }

    Logger.getLogger(PaxDeviceManager.class.getName()).info("Opening COM_PORT = " + port);
    serialPort = new JSSCSerialPort(port);
    return true;
  }

  private static long TIMEOUT = 70 * 1000;

  public static void setTimeout(long secs) {
    TIMEOUT = secs * 1000;
  }

  private <T extends LocalP2PResponse> T sendCommand(String cmd, IProgressListener progressListener, Class<T> tClass) throws IOException {
    Logger.getLogger(PaxDeviceManager.class.getName()).info("Opening Port");
    try {
      serialPort.openPort(SDK.bluetoothAddress);
      serialPort.writeString(cmd + "\n");
    } catch (IOException e) {
      Logger.getLogger(PaxDeviceManager.class.getName()).severe("serialPort.openPort() failed "+e.getMessage());
      try {
        serialPort.closePort();
      } catch (IOException ignored) {
      }
      return null;
    }

    // The timeout clock starts after the write and restarts on each parsed reply, so TIMEOUT
    // limits silence, not total time; with 70 s and 500 ms sleeps, about 140 empty reads in a row
    // end in Timeout.
    long lastResponseTime = System.currentTimeMillis();
    StringBuilder leftover = new StringBuilder(512);
    while (true) {
      String messages;
      try {
        do {
          String read = serialPort.readString();
          if (read == null || read.length() == 0) {
            Logger.getLogger(PaxDeviceManager.class.getName()).severe("read null");
            try {
              Thread.sleep(500);
            } catch (InterruptedException e) {
              e.printStackTrace();
              // an interrupt cancels the command, and the port is closed below
              Thread.currentThread().interrupt();
              throw new IOException("Interrupted", e);
            }
            if (System.currentTimeMillis() > lastResponseTime + TIMEOUT) {
              throw new IOException("Timeout");
            }
            continue;
          }
          Logger.getLogger(PaxDeviceManager.class.getName()).severe("read " + read);
          // Text held back from earlier reads is put in front, so a line split across reads is
          // rejoined.
          messages = leftover.append(read).toString();
          Logger.getLogger(PaxDeviceManager.class.getName()).severe("messages " + messages);
          leftover.setLength(0);
          Logger.getLogger(PaxDeviceManager.class.getName()).severe("leftover " + leftover);
          break;
        } while (true);
      } catch (IOException e) {
        Logger.getLogger(PaxDeviceManager.class.getName()).severe("serialPort.readString() failed");
        try {
          serialPort.closePort();
          serialPort = null;
        } catch (IOException ignored) {
        }
        throw e;
      }

      if (messages.contains("\n")) {
        // For example "{a}\n{b" yields "{a}", which is parsed, and "{b", which fails to parse and
        // is kept for the next read.
        String[] list = messages.split("\n");
        for (String message : list) {
          T response;
          try {
            response = new Gson().fromJson(message, tClass);
          } catch (Exception e) {
            // the part after the last newline is a line not yet ended; it is joined to the next read
            if (message == list[list.length - 1] && !messages.endsWith("\n")) {
              leftover.append(message);
            }
            Logger.getLogger(PaxDeviceManager.class.getName()).severe("leftover append " + leftover);
            continue;
          }
          // a blank line parses to null and is skipped
          if (response == null) {
            continue;
          }

          lastResponseTime = System.currentTimeMillis();
          Logger.getLogger(PaxDeviceManager.class.getName()).info("Json message: " + message);
          // A finalMessage of 0 ends the command: the port is closed before the listener hears
          // this last reply, which is then returned. Other values are only reported.
          if (response.getFinalMessage() == 0) {
            try {
              Logger.getLogger(PaxDeviceManager.class.getName()).info("closing port");
              serialPort.closePort();
              serialPort = null;
              Logger.getLogger(PaxDeviceManager.class.getName()).info("port closed");
            } catch (IOException e) {
              Logger.getLogger(PaxDeviceManager.class.getName()).severe("serialPort.closePort() failed");
            }
            progressListener.onProgress(response.getStatus(), response.getMsg());
            return response;
          }
          progressListener.onProgress(response.getStatus(), response.getMsg());
        }
      } else {
        // No line end has arrived yet, so the whole text waits for the next read.
        leftover.append(messages);
      }
    }

  }

  /**
   * True while a command runs; static, so it spans every SDK instance.
   */
  private static Boolean sdkBusy = false;
  // sdkBusy is reassigned, so it is guarded by this fixed lock
  private static final Object BUSY_LOCK = new Object();

  public static <T extends LocalP2PResponse> T paxOperation(String cmd,
      IProgressListener progressListener, Class<T> tClass) throws IOException {
    // A second caller does not wait; it gets status -1 and "SDK BUSY" through its listener and a
    // null result.
    synchronized (BUSY_LOCK) {
      if (sdkBusy) {
        progressListener.onProgress(-1, "SDK BUSY");
        return null;
      }
      sdkBusy = true;
    }
    try {
      PaxDeviceManager paxDeviceManager = new PaxDeviceManager();
      if (!paxDeviceManager.connect()) {
        return null;
      }
      return paxDeviceManager.sendCommand(cmd, progressListener, tClass);
    } finally {
      // Cleared in finally, so a thrown IOException does not leave the SDK busy.
      synchronized (BUSY_LOCK) {
        sdkBusy = false;
      }
    }
  }


  /**
   * Called on the calling thread for every parsed reply, the final one included, and once with -1
   * when the SDK is busy.
   */
  public interface IProgressListener {

    void onProgress(int status, String message);

  }

}
