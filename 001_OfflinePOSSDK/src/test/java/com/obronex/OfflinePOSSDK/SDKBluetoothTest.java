package com.obronex.OfflinePOSSDK;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obronex.OfflinePOSSDK.model.Transaction;
import com.obronex.OfflinePOSSDK.model.TransactionResponse;
import com.obronex.stubs.TcpTerminal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
}
