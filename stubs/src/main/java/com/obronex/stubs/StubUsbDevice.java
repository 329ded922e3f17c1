package com.obronex.stubs;

import static com.obronex.stubs.StubUsbServices.as;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConfigurationDescriptor;
import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.UsbStallException;
import javax.usb.util.DefaultUsbControlIrp;
import javax.usb.util.DefaultUsbIrp;

/**
 * Stand-in for the payment terminal on USB, a device that these machines lack: VID 0x1234, PID
 * 0x0101, one interface of class 0xFF with a bulk OUT and a bulk IN endpoint. It answers each
 * request packet of the host (STATUS, MAXDATA, WRITE, READ) with one packet on the IN endpoint,
 * with an XOR trailer from bcdDevice 0x0300 and a nibble checksum below that. WRITE bytes go to the
 * Terminal line by line; READ takes its reply bytes. javax.usb reaches it through StubUsbServices.
 */
public class StubUsbDevice {

  private static final int WRITE = 0;
  private static final int READ = 1;
  private static final int STATUS = 2;
  private static final int MAXDATA = 4;

  private static volatile int maxData = 508;
  private static final int RX_CAPACITY = 4096;

  private static volatile int bcdDevice = 0x0300;

  private final Terminal terminal;
  private final Endpoint out = new Endpoint(0x01);
  private final Endpoint in = new Endpoint(0x81);
  private final ByteArrayOutputStream command = new ByteArrayOutputStream();
  // reply bytes not yet read, a line each, with the time from which they can be read
  private final Deque<Reply> replies = new ArrayDeque<>();
  // the answer to the last request packet, for the next IN transfer
  private byte[] answer;
  private boolean claimed;

  StubUsbDevice(Terminal terminal) {
    this.terminal = terminal;
  }

  /**
   * The device's release number; from 0x0300 packets end in an XOR byte.
   */
  public static void setBcdDevice(int bcd) {
    bcdDevice = bcd;
  }

  /**
   * The largest packet that the device reports to MAXDATA, 508 unless set.
   */
  public static void setMaxData(int size) {
    maxData = size;
  }

  public UsbDeviceDescriptor getUsbDeviceDescriptor() {
    return as(UsbDeviceDescriptor.class, this);
  }

  public short idVendor() {
    return 0x1234;
  }

  public short idProduct() {
    return 0x0101;
  }

  public short bcdDevice() {
    return (short) bcdDevice;
  }

  public boolean isUsbHub() {
    return false;
  }

  public UsbConfiguration getActiveUsbConfiguration() {
    return as(UsbConfiguration.class, this);
  }

  public UsbConfigurationDescriptor getUsbConfigurationDescriptor() {
    return as(UsbConfigurationDescriptor.class, this);
  }

  public byte bNumInterfaces() {
    return 1;
  }

  public boolean containsUsbInterface(byte number) {
    return number == 0;
  }

  public UsbInterface getUsbInterface(byte number) {
    return number == 0 ? as(UsbInterface.class, this) : null;
  }

  public UsbInterfaceDescriptor getUsbInterfaceDescriptor() {
    return as(UsbInterfaceDescriptor.class, this);
  }

  public byte bInterfaceClass() {
    return (byte) 0xFF;
  }

  public byte bInterfaceSubClass() {
    return 0;
  }

  public byte bInterfaceProtocol() {
    return 0;
  }

  public byte bNumEndpoints() {
    return 2;
  }

  public List<UsbEndpoint> getUsbEndpoints() {
    return List.of(as(UsbEndpoint.class, out), as(UsbEndpoint.class, in));
  }

  /**
   * A claim starts a new session: the bytes of a command left unfinished are dropped.
   */
  public synchronized void claim() {
    command.reset();
    claimed = true;
  }

  public boolean isClaimed() {
    return claimed;
  }

  public void release() {
    claimed = false;
  }

  public UsbControlIrp createUsbControlIrp(byte bmRequestType, byte bRequest, short wValue,
      short wIndex) {
    return new DefaultUsbControlIrp(bmRequestType, bRequest, wValue, wIndex);
  }

  /**
   * Takes the vendor request (type 0x40, request 1) and stalls on any other.
   */
  public void syncSubmit(UsbControlIrp irp) throws UsbStallException {
    if (irp.bmRequestType() != 0x40 || irp.bRequest() != 0x01) {
      throw new UsbStallException();
    }
    irp.complete();
  }

  private boolean xorTrailer() {
    return bcdDevice >= 0x0300;
  }

  /**
   * Takes one request packet of the host and prepares its answer; a packet that fails its check
   * gets none.
   */
  private synchronized void request(byte[] data, int offset, int length) {
    byte[] p = Arrays.copyOfRange(data, offset, offset + length);
    answer = null;
    if (p.length < 4) {
      return;
    }
    int len = (p[2] & 0xff) | (p[3] & 0xff) << 8;
    if (xorTrailer()) {
      if (xor(p, p.length - 1) != p[p.length - 1]) {
        return;
      }
      len--;
    } else if (4 + len > p.length
        || nibbleSum(p, len) != (byte) ((p[0] & 0xf0) | (p[1] >> 4 & 0x0f))) {
      return;
    }
    int seq = p[0] & 0x0f;
    switch (p[1] & 0x0f) {
      case STATUS:
        answer = status(seq);
        break;
      case MAXDATA:
        answer = packet(seq, MAXDATA, new byte[] {(byte) maxData, (byte) (maxData >> 8)});
        break;
      case WRITE:
        for (int i = 0; i < len; i++) {
          write(p[4 + i]);
        }
        answer = status(seq);
        break;
      case READ:
        byte[] bytes = read((p[4] & 0xff) | (p[5] & 0xff) << 8);
        answer = bytes.length == 0 ? status(seq) : packet(seq, READ, bytes);
        break;
      default:
    }
  }

  private void write(byte b) {
    if (b != '\n') {
      command.write(b);
      return;
    }
    String line = command.toString(StandardCharsets.UTF_8);
    command.reset();
    long at = System.currentTimeMillis();
    for (String reply : terminal.handle(line)) {
      replies.add(new Reply(reply.getBytes(StandardCharsets.UTF_8), at));
      at += Terminal.LINE_GAP_MS;
    }
  }

  private byte[] read(int wanted) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    long now = System.currentTimeMillis();
    while (bytes.size() < wanted && !replies.isEmpty() && replies.peek().readyAt <= now) {
      Reply reply = replies.peek();
      int n = Math.min(wanted - bytes.size(), reply.bytes.length - reply.read);
      bytes.write(reply.bytes, reply.read, n);
      reply.read += n;
      if (reply.read == reply.bytes.length) {
        replies.poll();
      }
    }
    return bytes.toByteArray();
  }

  /**
   * A STATUS packet: 16 data bytes, the free receive space as a little-endian int at offset 16.
   */
  private byte[] status(int seq) {
    byte[] data = new byte[16];
    int left = RX_CAPACITY - command.size();
    for (int i = 0; i < 4; i++) {
      data[12 + i] = (byte) (left >> (8 * i));
    }
    return packet(seq, STATUS, data);
  }

  private byte[] packet(int seq, int type, byte[] data) {
    int trailer = xorTrailer() ? 1 : 0;
    byte[] p = new byte[4 + data.length + trailer];
    int len = data.length + trailer;
    p[0] = (byte) seq;
    p[1] = (byte) type;
    p[2] = (byte) len;
    p[3] = (byte) (len >> 8);
    System.arraycopy(data, 0, p, 4, data.length);
    if (trailer == 1) {
      p[p.length - 1] = xor(p, p.length - 1);
    } else {
      byte sum = nibbleSum(p, len);
      p[0] |= sum & 0xf0;
      p[1] |= (sum << 4) & 0xf0;
    }
    return p;
  }

  private static byte xor(byte[] p, int length) {
    byte x = 0;
    for (int i = 0; i < length; i++) {
      x ^= p[i];
    }
    return x;
  }

  /**
   * The checksum below bcdDevice 0x0300: the XOR of the length bytes, the data and the low
   * nibbles of SEQ and TYPE, whose high nibbles carry it.
   */
  private static byte nibbleSum(byte[] p, int len) {
    byte sum = 0;
    for (int i = 2; i < 4 + len; i++) {
      sum ^= p[i];
    }
    return (byte) (sum ^ (p[0] & 0x0f) ^ (p[1] & 0x0f));
  }

  /**
   * The reply to the last request packet, or nothing when there is none: the transfer then stays
   * pending until the host gives up on it.
   */
  private synchronized void respond(UsbIrp irp) {
    if (answer == null) {
      return;
    }
    int n = Math.min(answer.length, irp.getLength());
    System.arraycopy(answer, 0, irp.getData(), irp.getOffset(), n);
    answer = null;
    irp.setActualLength(n);
    irp.complete();
  }

  private static class Reply {
    final byte[] bytes;
    final long readyAt;
    int read;

    Reply(byte[] bytes, long readyAt) {
      this.bytes = bytes;
      this.readyAt = readyAt;
    }
  }

  /**
   * A bulk endpoint and its pipe.
   */
  public class Endpoint {

    private final byte address;
    private boolean open;

    Endpoint(int address) {
      this.address = (byte) address;
    }

    public byte getType() {
      return UsbConst.ENDPOINT_TYPE_BULK;
    }

    public byte getDirection() {
      return (byte) (address & UsbConst.ENDPOINT_DIRECTION_MASK);
    }

    public UsbEndpointDescriptor getUsbEndpointDescriptor() {
      return as(UsbEndpointDescriptor.class, this);
    }

    public byte bEndpointAddress() {
      return address;
    }

    public UsbPipe getUsbPipe() {
      return as(UsbPipe.class, this);
    }

    /**
     * This opens without a claim, unlike javax.usb, which needs the interface to be claimed first.
     */
    public void open() {
      open = true;
    }

    public void close() {
      open = false;
    }

    public boolean isOpen() {
      return open;
    }

    public UsbIrp createUsbIrp() {
      return new DefaultUsbIrp();
    }

    /**
     * Open state is not checked, unlike javax.usb, which throws UsbNotOpenException for a pipe
     * that is not open.
     */
    public void asyncSubmit(UsbIrp irp) {
      if (getDirection() == UsbConst.ENDPOINT_DIRECTION_IN) {
        respond(irp);
        return;
      }
      request(irp.getData(), irp.getOffset(), irp.getLength());
      irp.setActualLength(irp.getLength());
      irp.complete();
    }

    /**
     * A transfer that got no answer is simply dropped.
     */
    public void abortAllSubmissions() {
    }
  }
}
