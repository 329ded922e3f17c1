package com.obronex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in payment terminal served on a loopback TCP port, one command per connection, for the
 * SDK's serial, device-file and Bluetooth links (socat joins a pty to it; BlueCove opens
 * socket:// URLs). A command that came 0x03-terminated gets each reply line as its own
 * 0x03-terminated frame; other commands get plain lines. Not the terminal's software.
 */
public class TcpTerminal implements Runnable {

  private static final int ETX = 3;

  private final ServerSocket server;
  private final Terminal terminal = new Terminal();

  /**
   * Listens on 127.0.0.1 at port, or at a free port when it is 0.
   */
  public TcpTerminal(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public int getPort() {
    return server.getLocalPort();
  }

  @Override
  public void run() {
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        serve(socket);
      } catch (IOException | InterruptedException e) {
        System.err.println("stand-in terminal: " + e);
      }
    }
  }

  private void serve(Socket socket) throws IOException, InterruptedException {
    InputStream in = socket.getInputStream();
    OutputStream out = socket.getOutputStream();
    ByteArrayOutputStream command = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != '\n') {
      if (b < 0) {
        return;
      }
      command.write(b);
    }
    // the 0x03 that ends a framed command follows the newline at once
    boolean framed;
    socket.setSoTimeout(200);
    try {
      framed = in.read() == ETX;
    } catch (SocketTimeoutException e) {
      framed = false;
    }
    String line = command.toString(StandardCharsets.UTF_8);
    System.out.println("stand-in terminal got: " + line);
    boolean first = true;
    for (String reply : terminal.handle(line)) {
      if (!first) {
        Thread.sleep(Terminal.LINE_GAP_MS);
      }
      first = false;
      out.write(reply.getBytes(StandardCharsets.UTF_8));
      if (framed) {
        out.write(ETX);
      }
      out.flush();
    }
    // the peer closes once it has read the last line
    socket.setSoTimeout(10000);
    try {
      while (in.read() >= 0) {
        // nothing more is read from a command
      }
    } catch (SocketTimeoutException e) {
      // the peer kept the connection open
    }
  }

  /**
   * Serves the stand-in terminal on the loopback port given as the first argument.
   */
  public static void main(String[] args) throws IOException {
    TcpTerminal terminal = new TcpTerminal(Integer.parseInt(args[0]));
    System.out.println("stand-in terminal on 127.0.0.1:" + terminal.getPort());
    terminal.run();
  }
}
