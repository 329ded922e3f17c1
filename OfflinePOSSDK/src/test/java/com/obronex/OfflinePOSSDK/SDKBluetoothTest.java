package com.obronex.OfflinePOSSDK;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obronex.OfflinePOSSDK.model.NullResponse;
import com.obronex.OfflinePOSSDK.model.Transaction;
import com.obronex.OfflinePOSSDK.model.TransactionResponse;
import com.obronex.stubs.TcpTerminal;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SDK on its Bluetooth link, a socket:// URL that BlueCove opens, to a peer in this JVM.
 */
class SDKBluetoothTest {

  private String bluetoothAddress;
  private final SDK sdk = new SDK("test-key");

  @BeforeEach
  void keepAddress() {
    bluetoothAddress = SDK.bluetoothAddress;
  }

  @AfterEach
  void restoreAddress() {
    SDK.bluetoothAddress = bluetoothAddress;
    sdk.setTimeout(70);
  }

  @Test
  void saleOverBluetoothToTheStandInTerminal() throws Exception {
    TcpTerminal terminal = new TcpTerminal(0);
    Thread thread = new Thread(terminal);
    thread.setDaemon(true);
    thread.start();
    sdk.setBluetoothAddress("socket://127.0.0.1:" + terminal.getPort());
    Transaction transaction = new Transaction();
    transaction.setAmount(12.5);
    transaction.setOrderId("bt-1");
    List<String> progress = new ArrayList<>();

    // the SALE command is longer than 128 bytes, so it is written in chunks
    TransactionResponse sale = sdk.cardTransaction("alice", transaction,
        (status, message) -> progress.add(status + ":" + message));

    assertTrue(sale.getSuccess());
    assertTrue(sale.getTxnID().startsWith("TXN"));
    assertEquals(List.of("0:Present card", "0:Sale approved"), progress);
  }

  @Test
  void peerThatNeverAnswersEndsInTimeout() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread thread = new Thread(() -> {
        try (Socket silent = server.accept()) {
          Thread.sleep(20000);
        } catch (IOException | InterruptedException e) {
          // the test is over
        }
      });
      thread.setDaemon(true);
      thread.start();
      sdk.setBluetoothAddress("socket://127.0.0.1:" + server.getLocalPort());
      sdk.setTimeout(1);

      IOException e = assertThrows(IOException.class,
          () -> sdk.login("alice", (status, message) -> { }));
      assertEquals("Timeout", e.getMessage());
      thread.interrupt();
    }
  }

  @Test
  void twoFramesInOneReadGiveBothLines() throws Exception {
    List<String> progress = new ArrayList<>();

    NullResponse login = loginToPeer(progress,
        "{\"finalMessage\":1,\"status\":0,\"msg\":\"Working\"}\n\u0003"
            + "{\"finalMessage\":0,\"status\":0,\"msg\":\"Logged in\"}\n\u0003");

    assertEquals("Logged in", login.getMsg());
    assertEquals(List.of("0:Working", "0:Logged in"), progress);
  }

  @Test
  void lineSplitAcrossTwoReadsIsJoined() throws Exception {
    List<String> progress = new ArrayList<>();

    // the second write comes after the SDK's 500 ms wait, so it is a read of its own
    NullResponse login = loginToPeer(progress,
        "{\"finalMessage\":1,\"status\":0,\"msg\":\"Working\"}\n{\"finalMessage\":0,\"sta\u0003",
        "tus\":0,\"msg\":\"Logged in\"}\n\u0003");

    assertEquals("Logged in", login.getMsg());
    assertEquals(List.of("0:Working", "0:Logged in"), progress);
  }

  @Test
  void replyLongerThan4096BytesIsReadWhole() {
    String msg = "m".repeat(5000);

    NullResponse login = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> loginToPeer(
        new ArrayList<>(), "{\"finalMessage\":0,\"status\":0,\"msg\":\"" + msg + "\"}\n\u0003"));

    assertEquals(msg, login.getMsg());
  }

  @Test
  void blankLinesAreSkipped() throws Exception {
    List<String> progress = new ArrayList<>();

    NullResponse login = loginToPeer(progress,
        "\n{\"finalMessage\":1,\"status\":0,\"msg\":\"Working\"}\n\n"
            + "{\"finalMessage\":0,\"status\":0,\"msg\":\"Logged in\"}\n\u0003");

    assertEquals("Logged in", login.getMsg());
    assertEquals(List.of("0:Working", "0:Logged in"), progress);
  }

  /**
   * Logs in over Bluetooth to a peer that reads the framed command, then sends each write 1.2 s
   * after the one before.
   */
  private NullResponse loginToPeer(List<String> progress, String... writes) throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread thread = new Thread(() -> {
        try (Socket peer = server.accept()) {
          InputStream in = peer.getInputStream();
          int b;
          while ((b = in.read()) != 3 && b >= 0) {
            // the command ends with 0x03
          }
          for (String write : writes) {
            peer.getOutputStream().write(write.getBytes(StandardCharsets.UTF_8));
            Thread.sleep(1200);
          }
        } catch (IOException | InterruptedException e) {
          // the test is over
        }
      });
      thread.setDaemon(true);
      thread.start();
      sdk.setBluetoothAddress("socket://127.0.0.1:" + server.getLocalPort());
      sdk.setTimeout(3);
      return sdk.login("alice", (status, message) -> progress.add(status + ":" + message));
    }
  }
}
