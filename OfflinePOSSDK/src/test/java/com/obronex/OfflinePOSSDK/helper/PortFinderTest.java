/*
 * Checks that findByID keeps the ports whose VID:PID or name contains the given text, in list
 * order, and returns an empty list when none matches.
 */
package com.obronex.OfflinePOSSDK.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PortFinderTest {

  private final PortFinder.Serial terminal = new PortFinder.Serial("/dev/ttyACM0", "/dev/ttyACM0",
      "1234:0101", "ttyACM0");
  /**
   * This port has no VID:PID and resolves under /dev/pts, so only its name can match.
   */
  private final PortFinder.Serial pty = new PortFinder.Serial("/dev/pts/3", "/dev/ttyPos0", "",
      "ttyPos0");
  private final List<PortFinder.Serial> ports = List.of(pty, terminal);

  @Test
  void findsByVidPidThenByNameElseNone() {
    assertEquals(List.of(terminal), PortFinder.findByID("1234:0101", ports));
    assertEquals(List.of(pty), PortFinder.findByID("ttyPos", ports));
    // ttyUSB appears in neither port's name nor ID.
    assertTrue(PortFinder.findByID("ttyUSB", ports).isEmpty());
  }
}
