/*
 * Runs the Spring Boot service on a random port and drives each WebSocket path with one JSON
 * message per connection, through the SDK's USB link to StubUsbDevice. open connects and sends the
 * message, and Call queues each whole text frame until the server closes the connection. done
 * waits up to 20 s for that close and then drains the queued frames. Progress frames read as
 * status:message, and the last frame is the command's JSON result, which last parses with Gson.
 * StubUsbDevice's settings are static and shared, so tests that change them restore the defaults
 * in finally.
 */
package com.obronex.OfflinePOSService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.obronex.OfflinePOSSDK.model.DiagInfoResponse;
import com.obronex.OfflinePOSSDK.model.NullResponse;
import com.obronex.OfflinePOSSDK.model.TransactionResponse;
import com.obronex.stubs.StubUsbDevice;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Each path of the running service, over the SDK's USB link to the stand-in terminal (named by
 * src/test/resources/javax.usb.properties).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServiceOverUsbTest {

    /**
     * Spring fills this with the random port the server listens on.
     */
    @LocalServerPort
    private int port;

    @Test
    void payStreamsProgressThenApprovedSale() throws Exception {
        List<String> frames = open("/pay", "{\"username\":\"alice\",\"transaction\":{\"amount\":12.5,\"orderId\":\"pay-1\"}}").done();
        // The first frame is a progress line, status 0 with the terminal's prompt, which comes
        // before any result.
        assertEquals("0:Present card", frames.get(0));
        TransactionResponse sale = last(frames, TransactionResponse.class);
        assertTrue(sale.getSuccess());
        assertTrue(sale.getTxnID().startsWith("TXN"));
    }

    @Test
    void voidOfSale() throws Exception {
        // Each test makes its own sale with a distinct orderId and works on that sale's txnId.
        String txnId = sale("void-1", 10);
        TransactionResponse voided = last(open("/void", "{\"username\":\"alice\",\"txnId\":\"" + txnId + "\"}").done(), TransactionResponse.class);
        assertTrue(voided.getSuccess());
        assertEquals(txnId, voided.getTxnID());
    }

    @Test
    void refundOfSale() throws Exception {
        String txnId = sale("refund-1", 10);
        TransactionResponse refund = last(open("/refund", "{\"username\":\"alice\",\"amount\":4,\"txnId\":\"" + txnId + "\"}").done(), TransactionResponse.class);
        assertTrue(refund.getSuccess());
        // A refund gets a txnID of its own, whereas the void above keeps the sale's.
        assertFalse(txnId.equals(refund.getTxnID()));
    }

    @Test
    void detailsOfSaleByOrderId() throws Exception {
        String txnId = sale("details-1", 10);
        // The lookup is by orderId alone, with no txnId, and must still find the sale made above.
        TransactionResponse details = last(open("/details", "{\"username\":\"alice\",\"orderId\":\"details-1\"}").done(), TransactionResponse.class);
        assertTrue(details.getSuccess());
        assertEquals(txnId, details.getTxnID());
    }

    @Test
    void historyListsSale() throws Exception {
        String txnId = sale("history-1", 10);
        TransactionResponse history = last(open("/history", "{\"username\":\"alice\"}").done(), TransactionResponse.class);
        // The history may hold other tests' sales too, so the test only asks that this one be
        // among them.
        assertTrue(history.getTransactions().stream().anyMatch(t -> txnId.equals(t.getTxnID())));
    }

    @Test
    void login() throws Exception {
        NullResponse login = last(open("/login", "{\"username\":\"alice\"}").done(), NullResponse.class);
        assertTrue(login.getSuccess());
        assertEquals("Logged in as alice", login.getMsg());
    }

    @Test
    void reboot() throws Exception {
        assertTrue(last(open("/reboot", "{\"username\":\"alice\"}").done(), NullResponse.class).getSuccess());
    }

    @Test
    void setTimeSendsFourteenDigits() throws Exception {
        NullResponse set = last(open("/setTime", "{\"username\":\"alice\",\"dateTime\":\"2026-12-12T15:00:00Z\"}").done(), NullResponse.class);
        assertTrue(set.getSuccess());
        // Only the count of digits is checked, not their values; the second argument shows the
        // message on failure.
        assertTrue(set.getMsg().matches("Time set to \\d{14}"), set.getMsg());
    }

    @Test
    void diagInfo() throws Exception {
        DiagInfoResponse info = last(open("/diag_info", "{\"username\":\"alice\"}").done(), DiagInfoResponse.class);
        assertTrue(info.getSuccess());
        assertEquals("STANDIN-0001", info.getDeviceSerialNo());
    }

    @Test
    void declinedCommandsGiveSuccessFalseAndTheTerminalsMsg() throws Exception {
        TransactionResponse voided = last(open("/void", "{\"username\":\"alice\",\"txnId\":\"unknown\"}").done(), TransactionResponse.class);
        assertFalse(voided.getSuccess());
        assertEquals("Transaction not found", voided.getMsg());
        // An empty username gets a progress frame with status 1 and the terminal's reason, then a
        // result whose success is false.
        List<String> login = open("/login", "{\"username\":\"\"}").done();
        assertEquals("1:Username is empty", login.get(0));
        assertFalse(last(login, NullResponse.class).getSuccess());
    }

    @Test
    void secondCommandWhileOneRunsIsBusy() throws Exception {
        Call pay = open("/pay", "{\"username\":\"alice\",\"transaction\":{\"amount\":3}}");
        // Waiting for the first progress frame makes sure the sale is under way before the login
        // connects.
        assertEquals("0:Present card", pay.frames.poll(20, TimeUnit.SECONDS));
        // The second command gets a -1:SDK BUSY frame and then the text null as its result, and
        // the running sale still ends approved.
        assertEquals(List.of("-1:SDK BUSY", "null"), open("/login", "{\"username\":\"bob\"}").done());
        assertTrue(last(pay.done(), TransactionResponse.class).getSuccess());
    }

    @Test
    void deviceBelowRelease3UsesTheNibbleChecksum() throws Exception {
        // Below 0x0300 the stub accepts only packets that carry the nibble checksum, so a
        // successful login shows the SDK framed its packets that way.
        StubUsbDevice.setBcdDevice(0x0200);
        try {
            assertTrue(last(open("/login", "{\"username\":\"alice\"}").done(), NullResponse.class).getSuccess());
        } finally {
            // The default is restored because the setting is static and later tests share it.
            StubUsbDevice.setBcdDevice(0x0300);
        }
    }

    @Test
    void replyOf255BytesInOneReadChunk() throws Exception {
        // The stand-in's LOGIN reply is one line of 82 bytes plus the username.
        String username = "u".repeat(255 - 82);
        // 255 - 82 = 173 u's, which makes the reply line exactly 255 bytes.
        NullResponse login = last(open("/login", "{\"username\":\"" + username + "\"}").done(), NullResponse.class);
        assertEquals("Logged in as " + username, login.getMsg());
    }

    @Test
    void fullReadChunkOfADeviceWith512ByteMaxData() throws Exception {
        // The stub reports 512 to MAXDATA; its default of 508 is restored in finally.
        StubUsbDevice.setMaxData(512);
        try {
            // a reply of 511 bytes fills one read chunk of maxData - 1
            String username = "u".repeat(511 - 82);
            NullResponse login = last(open("/login", "{\"username\":\"" + username + "\"}").done(), NullResponse.class);
            assertEquals("Logged in as " + username, login.getMsg());
        } finally {
            StubUsbDevice.setMaxData(508);
        }
    }

    @Test
    void commandLongerThanTheDeviceTakesGivesNoReply() throws Exception {
        // the device takes 4096 bytes of a command, so the rest cannot be sent
        String username = "u".repeat(5000);
        // The only frame is the text null, with no progress line before it.
        assertEquals(List.of("null"), open("/login", "{\"username\":\"" + username + "\"}").done());
    }

    @Test
    void pageOfAnotherOriginIsRefused() {
        // The server answers the handshake with 403, which HttpClient reports as a
        // WebSocketHandshakeException wrapped in the CompletionException from join.
        CompletionException e = assertThrows(CompletionException.class, () -> HttpClient.newHttpClient().newWebSocketBuilder()
                .header("Origin", "http://other.example")
                .buildAsync(URI.create("ws://localhost:" + port + "/pay"), new Call()).join());
        assertEquals(403, assertInstanceOf(WebSocketHandshakeException.class, e.getCause()).getResponse().statusCode());
    }

    private String sale(String orderId, double amount) throws Exception {
        return last(open("/pay", "{\"username\":\"alice\",\"transaction\":{\"amount\":" + amount + ",\"orderId\":\"" + orderId + "\"}}").done(), TransactionResponse.class).getTxnID();
    }

    private static <T> T last(List<String> frames, Class<T> type) {
        // The result is always the last frame; Gson turns the text null into null.
        return new Gson().fromJson(frames.get(frames.size() - 1), type);
    }

    private Call open(String path, String message) {
        Call call = new Call();
        // The first join waits for the handshake and the second for the message to be sent; frames
        // that arrive after that are queued by the Call listener.
        HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + path), call).join()
                .sendText(message, true).join();
        return call;
    }

    /**
     * One WebSocket connection: the frames that came, and its close.
     */
    private static class Call implements WebSocket.Listener {
        /**
         * Filled as frames arrive, so a test can poll it before the close, as the busy test does.
         */
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final CompletableFuture<Void> closed = new CompletableFuture<>();
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A message can arrive in parts, which are joined until last marks the end, so each
            // queued string is one whole frame.
            text.append(data);
            if (last) {
                frames.add(text.toString());
                text.setLength(0);
            }
            // This asks for the next message; without it the WebSocket would deliver no further
            // frame and no close.
            webSocket.request(1);
            // Returning null lets the data be released at once, which is fine because it is
            // already copied into the builder.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(null);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Failing the future makes done throw right away instead of waiting out its 20 s.
            closed.completeExceptionally(error);
        }

        List<String> done() throws Exception {
            // Waiting for the close ensures every frame the server sent is queued before the
            // drain; if no close comes within 20 s, this throws TimeoutException.
            closed.get(20, TimeUnit.SECONDS);
            List<String> all = new ArrayList<>();
            frames.drainTo(all);
            return all;
        }
    }
}
