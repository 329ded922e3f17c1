package com.obronex.OfflinePOSSDK.helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import jssc.SerialPortList;

/**
 * Lists this machine's serial ports and picks them by USB VID:PID or by name. On Linux and macOS
 * the ports are the device files under /dev; they are listed without being opened, so a port that
 * is busy or served by a pty stays untouched.
 */
public class PortFinder {

  /**
   * This must match the whole name, such as ttyS0, ttyUSB1, ttyPos0, rfcomm0, tty.x or cu.x.
   */
  private static final Pattern PORT_NAME = Pattern
      .compile("tty(S|USB|ACM|AMA|Pos|O)\\d+|rfcomm\\d+|(tty|cu)\\..+");

  public static List<Serial> getPortList() {
    List<Serial> ports = new ArrayList<>();
    // listFiles returns null when /dev is missing or cannot be read.
    File[] files = new File("/dev").listFiles((dir, name) -> PORT_NAME.matcher(name).matches());
    if (files == null) {
      // No /dev, as on Windows: JSSC lists the COM ports, which carry no VID:PID.
      for (String name : SerialPortList.getPortNames()) {
        // The name fills three fields and the ID is empty, so only a name search can match here.
        ports.add(new Serial(name, name, "", name));
      }
      return ports;
    }
    // Sorting makes the first match stable from call to call.
    Arrays.sort(files);
    for (File file : files) {
      Path device;
      try {
        // Resolving links gives the sysfs lookup the real device name.
        device = file.toPath().toRealPath();
      } catch (IOException e) {
        // a dangling link
        continue;
      }
      ports.add(new Serial(device.toString(), file.getPath(), usbId(device), file.getName()));
    }
    return ports;
  }

  /**
   * Keeps the ports whose ID or name contains id.
   */
  public static List<Serial> findByID(String id, List<Serial> ports) {
    List<Serial> found = new ArrayList<>();
    for (Serial port : ports) {
      // This is a substring test, so "ttyS1" also matches ttyS10, and an empty id matches every
      // port.
      if (port.getID().contains(id) || port.getName().contains(id)) {
        found.add(port);
      }
    }
    return found;
  }

  /**
   * The VID:PID of the USB device behind a Linux tty, read from sysfs; empty when there is none.
   */
  private static String usbId(Path device) {
    try {
      Path dir = Path.of("/sys/class/tty", device.getFileName().toString(), "device").toRealPath();
      // The walk goes up from the tty's device directory to the first directory holding both ID
      // files, and ends at the root.
      for (; dir != null; dir = dir.getParent()) {
        if (Files.exists(dir.resolve("idVendor")) && Files.exists(dir.resolve("idProduct"))) {
          return Files.readString(dir.resolve("idVendor")).trim() + ":"
              + Files.readString(dir.resolve("idProduct")).trim();
        }
      }
    } catch (IOException e) {
      // not a tty in sysfs, such as a pty or a macOS port
    }
    return "";
  }

  public static class Serial {

    private final String comIdentifier;
    private final String comPort;
    private final String ID;
    private final String name;

    public Serial(String comIdentifier, String comPort, String ID, String name) {
      this.comIdentifier = comIdentifier;
      this.comPort = comPort;
      this.ID = ID;
      this.name = name;
    }

    /**
     * The device the port stands for, with links resolved.
     */
    public String getComIdentifier() {
      return comIdentifier;
    }

    /**
     * The path that JSSC opens.
     */
    public String getComPort() {
      return comPort;
    }

    /**
     * The USB VID:PID, such as 1234:0101, or empty.
     */
    public String getID() {
      return ID;
    }

    public String getName() {
      return name;
    }
  }
}
