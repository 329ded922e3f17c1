/*
 * Talks to a USB device that matches a fixed vendor and product ID. It goes through one claimed
 * interface with a bulk OUT pipe and a bulk IN pipe, and wraps every transfer in a small framed
 * command protocol. connect() finds the device, claims the interface and opens both pipes. It then
 * queries the device so the chunk size and the device's free receive space are known before any
 * data moves. send() and receive() split data into chunks of at most maxDataSize - 1 bytes, and
 * cmdBulkOut and cmdBulkIn frame each chunk with a header and a checksum chosen by the device
 * release number, retry up to three times and check the echoed sequence number. The commands share
 * seqCount, rxBufferLeft and the open pipes, which disconnect() closes.
 */
package com.obronex.OfflinePOSSDK.helper;

import java.io.IOException;

import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for establishing connection with device with usb connectivity
 */

public class PAXUSBComm {
    private static final Logger LOGGER = LoggerFactory.getLogger(PAXUSBComm.class);
    
    /**
     * Set by connect() and cleared by disconnect(); every cmd method reads its descriptor's
     * bcdDevice to pick the checksum format.
     */
    private UsbDevice usbDevice;
    private int connectTimeout;
    /**
     * Overall deadline in milliseconds for one receive() call, while each inner read still waits
     * up to 300 ms per transfer.
     */
    private int transTimeout;
    private UsbInterface usbInterface = null;
    /**
     * Loop flag for receive() and reset(); cancelReceive() clears it so either loop stops at its
     * next check.
     */
    private boolean receiving;
    /**
     * Free space the device last reported, decoded from a status reply. cmdBulkOut never sends a
     * chunk larger than this, and refreshes it with cmdStatus first when it is too small.
     */
    private int rxBufferLeft;
    /**
     * Four-bit sequence number, advanced once per command before its retries so every retry reuses
     * it. The reply must echo it, and 15 wraps to 0.
     */
    private byte seqCount;
    /**
     * Bulk pipes opened by findEndpoints; all command frames go out on pipeOut and replies come
     * back on pipeIn.
     */
    private UsbPipe pipeIn;
    private UsbPipe pipeOut;


    /**
     * Command codes carried in the type byte of a frame header; in the nibble-checksum format the
     * high nibble of that byte carries checksum bits instead.
     */
    private static final int COMMAND_WRITE = 0;
    private static final int COMMAND_READ = 1;
    private static final int COMMAND_STATUS = 2;
    private static final int COMMAND_RESET = 3;
    private static final int COMMAND_MAXDATA = 4;

    /**
     * Frame layout: a sequence byte, a type byte, a 16-bit little-endian payload length in
     * LEN0/LEN1, then the payload from OFFSET_DATA.
     */
    private static final int OFFSET_SEQ = 0;
    private static final int OFFSET_TYPE = 1;
    private static final int OFFSET_LEN0 = 2;
    private static final int OFFSET_LEN1 = 3;
    private static final int OFFSET_DATA = 4;

    /**
     * A status reply is 20 bytes, and the device's free receive space is a 32-bit little-endian
     * value in its last four bytes, starting at byte 16.
     */
    private static final int HEADER_SIZE = 4;
    private static final int OFFSET_RX_LEFT = 16;
    private static final int STATUS_SIZE = 20;

    /**
     * A read request is the header plus a two-byte length, 6 bytes in all, and the max-data reply
     * has the same size.
     */
    private static final int IN_SIZE = 6;
    private static final int MAXDATA_SIZE = 6;

    /**
     * Largest frame payload plus one; chunks hold maxDataSize - 1 bytes. With 508, a chunk of 507
     * plus the 4-byte header and an XOR byte fills 512 bytes. cmdMaxData replaces this value on
     * devices with bcdDevice 0x0200 or higher.
     */
    private int maxDataSize = 508;

    /**
     * Timeouts are in milliseconds: 20 s to connect and 10 s per receive.
     */
    public PAXUSBComm() {
        connectTimeout = 20000;
        transTimeout = 10000;
    }

    /**
     * Depth-first search of the hub tree. Each attached device is compared before its own children
     * are searched, and the first match is returned, or null when none matches.
     */
    private UsbDevice findDevice(UsbHub hub, short vendorId, short productId)
    {
        for (Object obj : hub.getAttachedUsbDevices())
        {
            UsbDevice device = (UsbDevice) obj;
            UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
            if (desc.idVendor() == vendorId && desc.idProduct() == productId) return device;
            if (device.isUsbHub())
            {
                device = findDevice((UsbHub) device, vendorId, productId);
                if (device != null) return device;
            }
        }
        return null;
    }

    private UsbDevice getPaxDevice()
    {
        try
        {
            // A UsbException while reaching the root hub is logged and becomes null, which
            // connect() reports as an IOException.
            return findDevice(UsbHostManager.getUsbServices().getRootUsbHub(), (short) 0x1234, (short) 0x0101);
        }
        catch (UsbException e)
        {
            LOGGER.error("exception", e);
        }
        return null;
    }

    /**
     * The steps run in a fixed order. The pipes must be open before any command, cmdMaxData must
     * set the chunk size before any transfer, and cmdStatus loads the rxBufferLeft that the first
     * send relies on. Only a failure while opening the pipes releases the interface; after the
     * other failures the claimed interface stays claimed until disconnect().
     */
    public void connect() throws IOException {
        usbDevice = this.getPaxDevice();
        if (usbDevice == null) {
            throw new IOException("not set device to be connected");
        }

        UsbInterface intf = getUsbInterface(usbDevice);
        if (intf == null)
        {
            throw new IOException("findInterface error");
        }
        if (!claimInterface(usbDevice, intf))
        {
            throw new IOException("setInterface error");
        }

        if (!findEndpoints()) {
            throw new IOException("findEndpoints error");
        }

        // Devices whose bcdDevice is 0x0300 or higher get this control request, sent synchronously
        // with an empty data stage, before any framed command.
        if (usbDevice.getUsbDeviceDescriptor().bcdDevice() >= 0x0300) {
        	UsbControlIrp irp = usbDevice.createUsbControlIrp(
                    (byte) 0x40, // request type
                    (byte) 0x01, // request
                    (short) 0x0300, // value,
                    (short) 0 // index
            );
            irp.setData(new byte[0]);

            try
            {
                usbDevice.syncSubmit(irp);
            }
            catch (UsbException e)
            {
                throw new IOException("control request failed", e);
            }
        }

        // For lower releases the query is skipped and maxDataSize stays at 508.
        if (usbDevice.getUsbDeviceDescriptor().bcdDevice() >= 0x0200) {
            if (cmdMaxData() < 0) {
                throw new IOException("maxData failed");
            }
        }

        // Run last so that rxBufferLeft holds the device's free space before the first send.
        if (cmdStatus() < 0) {
            throw new IOException("cmdStatus failed");
        }
    }


    /**
     * Each teardown step logs and swallows its UsbException so the later steps still run; once
     * every field is null, a second call does nothing.
     */
    public void disconnect() {
        if ((pipeIn != null) && (pipeIn.isOpen())) {
            try
            {
                pipeIn.close();
            }
            catch (UsbException e)
            {
                LOGGER.error("exception", e);
            }
        }
        pipeIn = null;
        if ((pipeOut != null) && (pipeOut.isOpen())) {
            try
            {
                pipeOut.close();
            }
            catch (UsbException e)
            {
                LOGGER.error("exception", e);
            }
        }
        pipeOut = null;

        if ((usbInterface != null) && (usbInterface.isClaimed())) {
            try
            {
                usbInterface.release();
            }
            catch (UsbException e)
            {
                LOGGER.error("exception", e);
            }
        }
        usbInterface = null;
        usbDevice = null;
    }



    /**
     * An empty array sends nothing, so sendToSpecialDevice returns 0 and this throws, just as it
     * does for any short send.
     */
    public void send(byte[] sendData) throws IOException {
        int len = sendToSpecialDevice(sendData);

        if (len <= 0 || len < sendData.length) {
            throw new IOException("send error");
        }
    }


    /**
     * Reads until expLen bytes arrive, a read returns nothing, cancelReceive() is called or
     * transTimeout passes. It returns only the bytes received, or an empty array when none came.
     * An expLen of 0 returns an empty array without reading, and a negative expLen fails on the
     * array allocation.
     */
    public byte[] receive(int expLen) throws IOException {
        int i = 0;
        int ret = 0;

        if (pipeIn == null) {
        	
            throw new IOException("pipeIn == null");
        }

        byte[] buffer = new byte[expLen];

        // The deadline is checked only between reads, so a call can run past transTimeout by
        // however long the read in progress takes.
        receiving = true;
        long end = System.currentTimeMillis() + transTimeout;
        while ((receiving) && (i < expLen) && (System.currentTimeMillis() < end)) {
            // Each pass asks only for the bytes still missing and writes them at offset i; a read
            // returning 0 or less ends the loop even before the deadline.
            ret = readFromSpecialDevice(buffer, i, expLen - i,300);
            if (ret > 0) {
                i += ret;
                continue;
            }
            else {
                break;
            }
        }
        receiving = false;
        if (i > 0) {
            if (i < expLen) {
            	
                LOGGER.warn("recv no enough data");
                byte[] temp = new byte[i];
                System.arraycopy(buffer, 0, temp, 0, i);
                return temp;
            }
            return buffer;
        }
        return new byte[0];
    }


    public int getConnectTimeout() {

        return connectTimeout;
    }


    public int getTransTimeout() {

        return transTimeout;
    }


    /**
     * Only clears the flag; a transfer already in progress runs until its own timeout.
     */
    public void cancelReceive() {
        receiving = false;
    }

    /**
     * Returns the number of bytes actually transferred, or -1 on a submit error, a USB error or a
     * timeout.
     */
    private int bulkOut(UsbPipe pipe, byte[] buffer, int length, int timeout) {
        UsbIrp irp = pipe.createUsbIrp();
        irp.setData(buffer, 0, length);
        try
        {
            pipe.asyncSubmit(irp);
        }
        catch (UsbException e)
        {
            LOGGER.error("exception", e);
            return -1;
        }

        // Like bulkIn, this waits at most timeout ms and aborts an IRP still pending after that.
        irp.waitUntilComplete(timeout);
        if ((!irp.isUsbException()) && (irp.isComplete()))
        {
            return irp.getActualLength();
        }
        else if (irp.isUsbException())
        {
        	LOGGER.debug(irp.getUsbException().getMessage());
        }
        
        if (!irp.isComplete())
        {
            pipe.abortAllSubmissions();
        }
        return -1;
    }

    /**
     * Works like bulkOut, but the IRP spans the whole buffer, so the result is however many bytes
     * the device sent, up to buffer.length. Callers check that count against what they expected.
     */
    private int bulkIn(UsbPipe pipe, byte[] buffer, int length, int timeout) {
        UsbIrp irp = pipe.createUsbIrp();
        irp.setData(buffer, 0, buffer.length);
        try
        {
            pipe.asyncSubmit(irp);
        }
        catch (UsbException e)
        {
            LOGGER.error("exception", e);
            return -1;
        }
        
        irp.waitUntilComplete(timeout);
        if ((!irp.isUsbException()) && (irp.isComplete()))
        {
            return irp.getActualLength();
        }
        else if (irp.isUsbException())
        {
        	LOGGER.debug(irp.getUsbException().getMessage());
        }
        
        if (!irp.isComplete())
        {
            pipe.abortAllSubmissions();
        }
        return -1;
    }

    /**
     * Drains stale input one byte at a time with 100 ms reads and returns at the first read that
     * yields nothing. If bytes keep coming, it loops until cancelReceive() clears the flag and
     * then returns without the debug log.
     */
    public void reset() throws IOException {
        if (pipeIn == null) {
            throw new IOException("pipeIn == null");
        }

        byte[] buffer = new byte[1];

        receiving = true;
        while (receiving) {
            int ret = readFromSpecialDevice(buffer, 0, 1, 100);
            if (ret <= 0) {
                receiving = false;
                LOGGER.debug("clear cache buffer success");
                
                return;
            }
        }
    }

    public void setConnectTimeout(int connectTimeout)  {
        this.connectTimeout = connectTimeout;
    }


    public void setTransTimeout(int transTimeout) {
        this.transTimeout = transTimeout;
    }

    /**
     * Sends the buffer in chunks of at most maxDataSize - 1 bytes, advancing by what cmdBulkOut
     * reports as accepted. That can be fewer than the chunk when rxBufferLeft is small, and the
     * next chunk then starts at the first unaccepted byte. With maxDataSize 508, 1000 bytes go out
     * as 507 and 493 if the device takes each chunk whole.
     */
    private int sendToSpecialDevice(byte[] buffer) {
        int len = 0;
        int tlen = 0;

        int i = 0;
        int ret = 0;

        for (i = 0, tlen = 0, len = buffer.length;
             tlen < len;
             tlen += ret) {
            i = ((len - tlen) > (maxDataSize - 1)) ? (maxDataSize - 1) : (len - tlen);
            byte[] tbuf = new byte[i];
            for (int j = 0; j < i; ++j) {
                tbuf[j] = buffer[tlen + j];
            }
            ret = cmdBulkOut(tbuf, i);
            if (ret <= 0) {
            	LOGGER.debug("cmdBulkOut ret:" + ret + "\n");

                // A partial send reports the bytes already delivered rather than the error, and
                // send() throws when that is less than the whole buffer.
                if (tlen != 0) {
                    return tlen;
                }

                return ret;
            }
        }
        return tlen;
    }

    /**
     * Reads into a fresh array and copies only the ret bytes received into buffer at offset. On 0
     * or a negative code buffer is left untouched and the code is passed through.
     */
    private int readFromSpecialDevice(byte[] buffer, int offset, int expLen, int timeout)  {
        byte[] tempBuffer = new byte[expLen];

        int ret = readLoop(tempBuffer, expLen, timeout);
        if (ret > 0) {
            System.arraycopy(tempBuffer, 0, buffer, offset, ret);
        }
        return ret;
    }

    /**
     * Requests chunks of at most maxDataSize - 1 bytes until len is reached. A chunk shorter than
     * requested means the device has no more for now, so the loop returns what it has. A failed or
     * empty reply after some data returns the count so far; only a first-chunk failure returns the
     * error code or 0.
     */
    private int readLoop(byte[] buffer, int len, int timeout)  {
        int tlen = 0;
        int i;
        int ret;

        while (tlen < len) {
            i = ((len - tlen) > (maxDataSize - 1)) ? (maxDataSize - 1) : (len - tlen);

            byte[] tbuf = new byte[i];
            ret = cmdBulkIn(tbuf, i, timeout);
            if (ret <= 0) {
                if (tlen != 0) {
                    return tlen;
                }
                return ret;
            }

            for (int j=0;j<ret;j++) {
                buffer[tlen + j] = tbuf[j];
            }
            tlen += ret;

            if (ret != i) {
                return tlen;
            }
        }
        return tlen;
    }

    /**
     * XOR of len bytes starting at index; a zero length yields 0.
     */
    private byte getXOR(byte[] buf, int index, int len) {
        byte xor = 0x00;
        for(int i = index; i < index + len; i++) {
            xor ^= buf[i];
        }
        return xor;
    }

    /**
     * Sends one write frame and waits for the status reply that acknowledges it. Returns the
     * number of payload bytes sent, possibly fewer than len, 0 when the device reports no room, or
     * a negative code.
     */
    private int cmdBulkOut(byte[] buffer, int len) {
        // the same buffer also receives the status reply, so it must hold at least a full status packet
        byte[] pkg = new byte[Math.max(HEADER_SIZE + buffer.length + 1, STATUS_SIZE + 1)];
        int err = 0;
        int i;
        int tmp;

        tmp = (len > (maxDataSize - 1 )) ? (maxDataSize - 1) : (len);

        // Example: with tmp 507 and rxBufferLeft 100, a fresh status is fetched; if it now reports
        // 300, only 300 bytes go out and the caller sends the rest later. A failed status returns
        // its own negative code.
        if (tmp > rxBufferLeft) {
            int result = cmdStatus();
            if (result != 0) {return result;}
            if (tmp > rxBufferLeft) {tmp = rxBufferLeft;}
        }
        if (tmp == 0) {return 0;}

        seqCount = (byte) ((seqCount + 1) & 0xF);

        // Each attempt rebuilds the header and payload because the previous attempt's reply was
        // read into the same pkg.
        for (i = 0; i < 3; i++) { // loop retry 3
            pkg[OFFSET_SEQ] = seqCount;
            pkg[OFFSET_TYPE] = COMMAND_WRITE;
            pkg[OFFSET_LEN0] = (byte) (tmp & 0xFF);
            pkg[OFFSET_LEN1] = (byte) ((tmp >> 8) & 0xFF);
            for (int j = 0; j < tmp; j++) {
                pkg[HEADER_SIZE + j] = buffer[j];
            }

            int newSum;
            // A bcdDevice of 0x0300 or higher selects the XOR trailer, and newSum is also the one
            // extra byte added to every frame length below.
            newSum = (usbDevice.getUsbDeviceDescriptor().bcdDevice() >= 0x0300 ? 1 : 0);
            // In the XOR format the length field also counts the trailer. For tmp 10, LEN0 becomes
            // 11, the XOR of bytes 0 to 13 goes at index 14, and 15 bytes are sent.
            if (newSum == 1) {
                pkg[OFFSET_LEN0] ++;
                if (pkg[OFFSET_LEN0] == 0x00) {
                    pkg[OFFSET_LEN1] ++;
                }
                pkg[HEADER_SIZE + tmp] = getXOR(pkg, 0, HEADER_SIZE + tmp);
            } else {
                // The nibble checksum adds no byte; it is packed into the high nibbles of the seq
                // and type bytes.
                setChecksum(pkg);
            }

            int send = bulkOut(pipeOut, pkg, tmp + HEADER_SIZE + newSum, 300);


            if (send != (tmp + HEADER_SIZE + newSum)) {
                LOGGER.debug("cmdBulkOut0 err:" + send + " seq:" + seqCount + "\n");
                if (err == 0) {err = -1;}
                continue;
            }

            // The reply length is not compared here; the checksum check below rejects a damaged
            // reply.
            int ret = bulkIn(pipeIn, pkg, STATUS_SIZE + newSum, 300);

            if (ret < 0) {
                LOGGER.debug("cmdBulkOut1 err:" + ret + " seq:" + seqCount + "\n");
                if (err == 0) {err = -2;}
                continue;
            }

            if (newSum == 1) {
                // The last received byte must equal the XOR of all bytes before it.
                byte xor = getXOR(pkg, 0, ret - 1);
                ret = (xor == pkg[ret - 1]) ? 0 : -1;
                // Undoes the +1 that the device also applies to the length field, so the length
                // read later excludes the XOR byte; when LEN0 was 0x00 the decrement wraps to
                // 0xFF, and LEN1 gives up the borrow.
                pkg[OFFSET_LEN0] --;
                if (pkg[OFFSET_LEN0] == (byte)0xFF) { // LEN0 wrapped from 0x00, so the borrow comes from LEN1
                    pkg[OFFSET_LEN1] --;
                }
            } else {
                ret = verifyChecksum(pkg);
            }

            if (ret < 0) {
            	 LOGGER.debug("cmdBulkOut verify err! seq:" + seqCount + "\n");
                 if (err == 0) {err = -3;}
                 continue;
            }
            // A write is acknowledged by a status frame, so the type must be COMMAND_STATUS and
            // the seq must match the one sent.
            if (pkg[OFFSET_TYPE] != COMMAND_STATUS) {
                LOGGER.debug("cmdBulkOut id err:" + pkg[OFFSET_TYPE] + " seq:" + seqCount + "\n");
                if (err == 0) {err = -4;}
                continue;
            }
            if (pkg[OFFSET_SEQ] != seqCount) {
                LOGGER.debug("cmdBulkOut id err:" + pkg[OFFSET_TYPE] + "\n");
                if (err == 0) {err = -5;}
                continue;
            }

            // Rebuilds a 32-bit little-endian value. Each shift is masked so a negative byte's
            // sign bits do not spill into higher bytes; bytes 0x00 0x02 0x00 0x00 give 512.
            rxBufferLeft = 0;
            rxBufferLeft |= pkg[OFFSET_RX_LEFT] & 0x00ff;
            rxBufferLeft |= (pkg[OFFSET_RX_LEFT + 1] << 8) & 0xffff;
            rxBufferLeft |= (pkg[OFFSET_RX_LEFT + 2] << 16) & 0xffffff;
            rxBufferLeft |= (pkg[OFFSET_RX_LEFT + 3] << 24);

            LOGGER.debug("cmdBulkOut rx_left:" + rxBufferLeft + "\n");

            return tmp;
        }
        // After three failed attempts this returns -1, whatever error was recorded.
        return -1;
    }

    /**
     * Asks the device for its status frame and stores the reported free receive space in
     * rxBufferLeft. Returns 0, or after three failed attempts the code of the first failure: -1
     * send, -2 reply size, -3 checksum, -4 sequence, -5 type.
     */
    private int cmdStatus() {
        // Room for the largest status reply, with spare.
        byte[] status = new byte[65];
        int i;
        int err = 0;
        seqCount = (byte) ((seqCount + 1) & 0xF);
        for (i = 0; i < 3; i++) {
            status[OFFSET_SEQ] = seqCount;
            status[OFFSET_TYPE] = COMMAND_STATUS;
            status[OFFSET_LEN0] = 0;
            status[OFFSET_LEN1] = 0;

            int newSum;
            newSum = (usbDevice.getUsbDeviceDescriptor().bcdDevice() >= 0x0300 ? 1 : 0);
            if (newSum == 1) {
                status[OFFSET_LEN0] ++;
                if (status[OFFSET_LEN0] == 0x00) {
                    status[OFFSET_LEN1] ++;
                }
                status[HEADER_SIZE] = getXOR(status, 0, HEADER_SIZE);
            } else {
                setChecksum(status);
            }

            int ret = bulkOut(pipeOut, status, HEADER_SIZE + newSum, 300);
            if (ret != (HEADER_SIZE + newSum)) {
                LOGGER.debug("get status0 err:" + ret + " seq:" + seqCount + "\n");
                if (err == 0) {err = -1;}
                continue;
            }
            ret = bulkIn(pipeIn, status, STATUS_SIZE + newSum, 300);
            // Unlike a write acknowledgement, this reply must be exactly 20 bytes, or 21 with the
            // XOR trailer.
            if (ret != (STATUS_SIZE + newSum)) {
                LOGGER.debug("get status1 err:" + ret + " seq:" + seqCount + "\n");
                if (err == 0) {err = -2;}
                continue;
            }

            if (newSum == 1) {
                byte xor = getXOR(status, 0, ret - 1);
                ret = (xor == status[ret - 1]) ? 0 : -1;
                status[OFFSET_LEN0] --;
                if (status[OFFSET_LEN0] == (byte)0xFF) { // LEN0 wrapped from 0x00, so the borrow comes from LEN1
                    status[OFFSET_LEN1] --;
                }
            } else {
                ret = verifyChecksum(status);
            }

            if (ret != 0) {
            	LOGGER.debug("status verify err seq:" + seqCount + "\n");
                if (err == 0) {err = -3;}
                continue;
            }
            if (status[OFFSET_SEQ] != seqCount) {
            	LOGGER.debug("status seq err:" + seqCount + " " + status[OFFSET_SEQ] + "\n");
                if (err == 0) {err = -4;}
                continue;
            }	
            if (status[OFFSET_TYPE] != COMMAND_STATUS) {
            	LOGGER.debug("status id err:" + status[OFFSET_TYPE] + "\n");
                if (err == 0) {err = -5;}
                continue;
            }

            rxBufferLeft = 0;
            rxBufferLeft |= status[OFFSET_RX_LEFT] & 0x00ff;
            rxBufferLeft |= (status[OFFSET_RX_LEFT + 1] << 8) & 0xffff;
            rxBufferLeft |= (status[OFFSET_RX_LEFT + 2] << 16) & 0xffffff;
            rxBufferLeft |= (status[OFFSET_RX_LEFT + 3] << 24);
            LOGGER.debug("cmdStatus rx_left:" + rxBufferLeft + "\n");
            return 0;
        }
        return err;
    }


    /**
     * Same exchange as cmdStatus but with the max-data command. The 6-byte reply carries the new
     * maxDataSize as a 16-bit little-endian value after the header; bytes 0xFC 0x01 give 508.
     */
    private int cmdMaxData() {
        byte[] status = new byte[65];
        int i;
        int err = 0;
        seqCount = (byte) ((seqCount + 1) & 0xF);
        for (i = 0; i < 3; i++) {
            status[OFFSET_SEQ] = seqCount;
            status[OFFSET_TYPE] = COMMAND_MAXDATA;
            status[OFFSET_LEN0] = 0;
            status[OFFSET_LEN1] = 0;

            int newSum;
            newSum = (usbDevice.getUsbDeviceDescriptor().bcdDevice() >= 0x0300 ? 1 : 0);
            if (newSum == 1) {
                status[OFFSET_LEN0] ++;
                if (status[OFFSET_LEN0] == 0x00) {
                    status[OFFSET_LEN1] ++;
                }

                status[HEADER_SIZE] = getXOR(status, 0, HEADER_SIZE);
            } else {
                setChecksum(status);
            }

            int ret = bulkOut(pipeOut, status, HEADER_SIZE + newSum, 300);
            if (ret != (HEADER_SIZE + newSum)) {
                LOGGER.debug("get status0 err:" + ret + " seq:" + seqCount + "\n");
                if (err == 0) {err = -1;}
                continue;
            }

            ret = bulkIn(pipeIn, status, MAXDATA_SIZE + newSum, 300);
            if (ret != (MAXDATA_SIZE + newSum) ) {
                LOGGER.debug("get status1 err:" + ret + " seq:" + seqCount + "\n");
                if (err == 0) {err = -2;}
                continue;
            }

            if (newSum == 1) {
                byte xor = getXOR(status, 0, ret - 1);
                ret = (xor == status[ret - 1]) ? 0 : -1;
                status[OFFSET_LEN0] --;
                if (status[OFFSET_LEN0] == (byte)0xFF) { // LEN0 wrapped from 0x00, so the borrow comes from LEN1
                    status[OFFSET_LEN1] --;
                }
            } else {
                ret = verifyChecksum(status);
            }

            if (ret != 0) {
            	LOGGER.debug("status verify err seq:" + seqCount + "\n");
                if (err == 0) {err = -3;}
                continue;
            }
            if (status[OFFSET_SEQ] != seqCount) {
            	LOGGER.debug("status seq err:" + seqCount + " " + status[OFFSET_SEQ] + "\n");
                if (err == 0) {err = -4;}
                continue;
            }	
            if (status[OFFSET_TYPE] != COMMAND_MAXDATA) {
            	LOGGER.debug("status id err:" + status[OFFSET_TYPE] + "\n");
                if (err == 0) {err = -5;}
                continue;
            }
            maxDataSize = 0;
            maxDataSize |= status[OFFSET_DATA] & 0xff;
            maxDataSize |= (status[OFFSET_DATA + 1] << 8) & 0xff00;
            LOGGER.debug("maxData maxDataSize:" + maxDataSize + "\n");
            return 0;
        }
        return err;
    }

    /**
     * Computes a one-byte checksum over the length bytes and the payload they count, folded with
     * the low nibbles of seq and type. Its high nibble goes into seq's high nibble and its low
     * nibble into type's high nibble. Type's high nibble must be zero on entry because the
     * checksum is ORed into it.
     */
    private void setChecksum(byte[] buffer) {
        int n = 0;
        int dn;
        byte a;

        int v = 0;
        v |= (buffer[OFFSET_LEN1] << 8) & 0xff00;
        v |= buffer[OFFSET_LEN0] & 0xff;

        // dn is one past the last counted payload byte; for a read request with LEN 2, bytes 2 to
        // 5 are covered.
        dn = HEADER_SIZE + v;

        a = 0;
        n = OFFSET_LEN0;
        for (; n < dn; n++) {
            a ^= buffer[n];
        }
        a ^= buffer[OFFSET_SEQ] & 0x0F;
        a ^= buffer[OFFSET_TYPE] & 0x0F;

        buffer[OFFSET_SEQ] = (byte)(((buffer[OFFSET_SEQ]) & 0x0f) | (a & 0xf0));
        buffer[OFFSET_TYPE] |= (a << 4) & 0xf0;
    }

    /**
     * Recomputes the checksum as setChecksum does and compares it with the one split across the
     * high nibbles. On a match it clears those nibbles, so seq and type can be compared with
     * seqCount and the command codes. Returns 0 or -1, and also -1 when the length field points
     * past the buffer.
     */
    private int verifyChecksum(byte[] buffer) {
        int n = 0;
        int dn = 0;
        byte a;
        byte b;

        int v = 0;
        v |= (buffer[OFFSET_LEN1] << 8) & 0xff00;
        v |= buffer[OFFSET_LEN0] & 0xff;

        dn = HEADER_SIZE + v;
        if (dn > buffer.length) {
            return -1;
        }

        a = 0;
        n = OFFSET_LEN0;
        for (; n < dn; n++) {
            a ^= buffer[n];
        }
        a ^= buffer[OFFSET_SEQ] & 0x0F;
        a ^= buffer[OFFSET_TYPE] & 0x0F;

        b = (byte)((buffer[OFFSET_TYPE] >> 4) & 0x0f);
        b |= buffer[OFFSET_SEQ] & 0xf0;

        if (a != b) {
            return -1;
        }
        buffer[OFFSET_SEQ] &= 0x0f;
        buffer[OFFSET_TYPE] &= 0x0f;

        return 0;
    }

    /**
     * Sends a read request naming how many bytes are wanted, and returns the payload length copied
     * into buffer. It returns 0 when the device answers with a status frame instead of data,
     * refreshing rxBufferLeft, or a negative code after three failed attempts.
     */
    private int cmdBulkIn(byte[] buffer, int len, int timeout) {
        // holds a full chunk of maxDataSize - 1 bytes with the header and the XOR byte
        byte[] pkg = new byte[Math.max(512, HEADER_SIZE + maxDataSize)];
        int i = 0;
        int err = 0;
        int tmp = 0;

        tmp = (len > (maxDataSize - 1)) ? (maxDataSize - 1) : len;
        seqCount = (byte) ((seqCount + 1) & 0xF);

        for (i = 0; i < 3; i++) {
            pkg[OFFSET_SEQ] = seqCount;
            pkg[OFFSET_TYPE] = COMMAND_READ;
            // The request payload is two bytes, the wanted length in little-endian order. With the
            // XOR trailer, LEN0 becomes 3, the XOR of the first 6 bytes sits at index 6, and 7
            // bytes are sent.
            pkg[OFFSET_LEN0] = 0x02;
            pkg[OFFSET_LEN1] = 0x00;
            pkg[OFFSET_DATA] = (byte)(tmp&0xFF);
            pkg[OFFSET_DATA + 1] = (byte)((tmp >> 8) & 0xFF);

            int newSum;
            newSum = (usbDevice.getUsbDeviceDescriptor().bcdDevice() >= 0x0300 ? 1 : 0);
            if (newSum == 1) {
                pkg[OFFSET_LEN0] ++;
                if (pkg[OFFSET_LEN0] == 0x00) {
                    pkg[OFFSET_LEN1] ++;
                }
                pkg[IN_SIZE] = getXOR(pkg, 0, IN_SIZE);
            } else {
                setChecksum(pkg);
            }

            int send = bulkOut(pipeOut, pkg, IN_SIZE + newSum, timeout);
            if (send != (IN_SIZE + newSum)) {
                LOGGER.debug("cmdBulkIn0 err:" + send + " seq:" + seqCount + "\n");
                if (err == 0) {err = -1;}
                continue;
            }

            // The actual payload size is not taken from ret but read back from the reply's length
            // field below.
            int ret = bulkIn(pipeIn, pkg, tmp + HEADER_SIZE + newSum, timeout);

            if (ret < 0) {
            	LOGGER.debug(">>>cmdBulkIn1 err:" + ret + " seq:" + seqCount + "\n");
                if (err == 0) {err = -2;}
                continue;
            }

            if (newSum == 1) {
                byte xor = getXOR(pkg, 0, ret - 1);
                ret = (xor == pkg[ret - 1]) ? 0 : -1;
                pkg[OFFSET_LEN0] --;
                if (pkg[OFFSET_LEN0] == (byte)0xFF) { // LEN0 wrapped from 0x00, so the borrow comes from LEN1
                    pkg[OFFSET_LEN1] --;
                }
            } else {
                ret = verifyChecksum(pkg);
            }

            if (ret < 0) {
            	LOGGER.debug("cmdBulkIn verify err! seq:" + seqCount + "\n");
                if (err == 0) {err = -3;}
                continue;
            }

            if (pkg[OFFSET_SEQ] != seqCount) {
            	LOGGER.debug("cmdBulkIn id err:" + pkg[OFFSET_SEQ] + " seq:" + seqCount + "\n");
                if (err == 0) {err = -4;}
                continue;
            }

            if (pkg[OFFSET_TYPE] == COMMAND_STATUS) {

                rxBufferLeft = 0;
                rxBufferLeft |= pkg[OFFSET_RX_LEFT] & 0x00ff;
                rxBufferLeft |= (pkg[OFFSET_RX_LEFT + 1] << 8) & 0xffff;
                rxBufferLeft |= (pkg[OFFSET_RX_LEFT + 2] << 16) & 0xffffff;
                rxBufferLeft |= (pkg[OFFSET_RX_LEFT + 3] << 24);
                return 0;
            } else if (pkg[OFFSET_TYPE] == COMMAND_READ){
                LOGGER.info("read");
                tmp = 0;
                tmp |= pkg[OFFSET_LEN0] & 0x00ff;
                tmp |= (pkg[OFFSET_LEN1] << 8) & 0xff00;
                // The payload length from the reply must fit both the caller's request and the
                // buffers before it is copied; otherwise the attempt counts as failed with -6.
                if (tmp > len || tmp > buffer.length || tmp > pkg.length - HEADER_SIZE) {
                    LOGGER.debug("cmdBulkIn len err:" + tmp + " seq:" + seqCount + "\n");
                    if (err == 0) {err = -6;}
                    continue;
                }
                for (int j=0;j<tmp;j++) {
                    buffer[j] = pkg[HEADER_SIZE + j];
                }
                LOGGER.debug("cmdBulkIn tmp:" + tmp + " " + pkg[OFFSET_LEN0] + " " + pkg[OFFSET_LEN1] + "\n");
                return tmp;
            } else {
                LOGGER.info("cmdBulkIn seq err:" + pkg[OFFSET_TYPE] + "\n");
                if (err == 0) {err = -5;}
                continue;
            }
        }
        return err;
    }
    
    /**
     * Scans interfaces by number from 0 until the active configuration has no interface with that
     * number. It returns the first one whose class, subclass and protocol bytes are -1 (0xFF), 0
     * and 0, or null when none matches.
     */
    private UsbInterface getUsbInterface(UsbDevice device)
    {
        LOGGER.debug("findInterface-count : " + device.getActiveUsbConfiguration().getUsbConfigurationDescriptor().bNumInterfaces());

        byte interfaceSubClass = 0;
        byte interfaceClass = -1;
        byte interfaceProtocol = 0;

        byte i = 0;
        while (device.getActiveUsbConfiguration().containsUsbInterface(i)) {
            UsbInterface intf = device.getActiveUsbConfiguration().getUsbInterface(i);
            if (intf.getUsbInterfaceDescriptor().bInterfaceClass() == interfaceClass
                    && intf.getUsbInterfaceDescriptor().bInterfaceSubClass() == interfaceSubClass
                    && intf.getUsbInterfaceDescriptor().bInterfaceProtocol() == interfaceProtocol)
            {
            	LOGGER.debug("found special interface <interfaceClass=" + interfaceClass + " interfaceSubclass=" + interfaceSubClass + " interfaceProtocol=" + interfaceProtocol);
                return intf;
            }

            i++;

        }
        LOGGER.error("Not found special interface <interfaceClass=" + interfaceClass + " interfaceSubclass=" + interfaceSubClass + " interfaceProtocol=" + interfaceProtocol);
        return null;
    }

    /**
     * First closes any pipes and releases any interface left from an earlier connection, then
     * claims intf. A claim exception is only logged, and the result comes from isClaimed(); on
     * success intf becomes usbInterface, which findEndpoints reads.
     */
    private boolean claimInterface(UsbDevice device, UsbInterface intf) {
        if ((this.pipeIn != null) && (this.pipeIn.isOpen())) {
            try
            {
                this.pipeIn.close();
            }
            catch (UsbException e)
            {
                LOGGER.error("exception", e);

            }
        }

        pipeIn = null;

        if ((this.pipeOut != null) && (this.pipeOut.isOpen())) {
            try
            {
                this.pipeOut.close();
            }
            catch (UsbException e)
            {
                LOGGER.error("exception", e);
            }
        }

        pipeOut = null;

        if ((this.usbInterface != null) && (this.usbInterface.isClaimed()))
        {
            try
            {
                this.usbInterface.release();
            }
            catch (UsbException e)
            {
            	LOGGER.error("exception", e);
            }
            LOGGER.debug("DeviceCon close");
        }

        this.usbInterface = null;

        if (device == null) {
            return false;
        }
        if (intf == null) {
            return false;
        }

        try
        {
            intf.claim();
        }
        catch (UsbException e)
        {
            LOGGER.error("exception", e);
        }

        if (intf.isClaimed())
        {
        	usbInterface = intf;
        	return true;
        }
        else {return false;}
    }

    /**
     * Looks for one bulk OUT and one bulk IN endpoint on the claimed interface and opens their
     * pipes. Non-bulk endpoints are skipped, and the loop stops once both are held. A second bulk
     * endpoint in one direction, seen before any in the other direction, replaces the first.
     */
    private boolean findEndpoints()
    {
    	LOGGER.debug("findEndpoints");
        UsbEndpoint epOut = null;
        UsbEndpoint epIn =null;

        LOGGER.debug("endpoint count = " + usbInterface.getUsbInterfaceDescriptor().bNumEndpoints());

        for (Object epO : usbInterface.getUsbEndpoints())
        {
        	UsbEndpoint ep = (UsbEndpoint) epO;
            if ((epOut != null) && (epIn != null))  {
                break;
            }
            LOGGER.debug("ep type = " + ep.getType());
            LOGGER.debug("ep direction = " + ep.getDirection());
            LOGGER.debug("ep endpoint address = " + ep.getUsbEndpointDescriptor().bEndpointAddress());
            if (ep.getType() == UsbConst.ENDPOINT_TYPE_BULK) {
                if (ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_OUT) {
                	LOGGER.debug("find epOut endpoints success : " + ep.getUsbEndpointDescriptor().bEndpointAddress());
                    epOut = ep;
                    
                } else {
                	LOGGER.debug("find epIn endpoints success : " + ep.getUsbEndpointDescriptor().bEndpointAddress());
                    epIn = ep;
                }
            }
        }

        if ((epOut != null) && (epIn != null))
        {
            pipeOut = epOut.getUsbPipe();
            pipeIn = epIn.getUsbPipe();
            try
            {
                pipeOut.open();
                pipeIn.open();
            }
            catch (UsbException e)
            {
                // closes a pipe already opened and releases the interface
                disconnect();
                pipeOut = null;
                pipeIn = null;
                LOGGER.error("exception", e);
                return false;
            }
            return true;
        }
        LOGGER.error("epOut & epIn Not found");
        return false;
    }
}
