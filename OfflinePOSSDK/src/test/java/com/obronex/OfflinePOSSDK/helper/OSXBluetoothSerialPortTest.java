package com.obronex.OfflinePOSSDK.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The device-file link on a plain file: what is written to it is read back from its start.
 */
class OSXBluetoothSerialPortTest {

  /**
   * The line is 5011 bytes (8 + 5000 + 3), past 4096, and must come back whole. The 20-second cap
   * turns a read that never returns into a failure.
   */
  @Test
  void frameLongerThan4096BytesIsReadWhole(@TempDir Path dir) throws Exception {
    OSXBluetoothSerialPort port = new OSXBluetoothSerialPort();
    port.openPort(new File(dir.toFile(), "device").getPath());
    String line = "{\"msg\":\"" + "m".repeat(5000) + "\"}\n";
    port.writeString(line);

    String read = assertTimeoutPreemptively(Duration.ofSeconds(20), port::readString);

    assertEquals(line, read);
    port.closePort();
  }
}
