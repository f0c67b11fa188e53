/*
 * Drives a USB CCID smart card reader through its bulk endpoints. open finds the CCID-class
 * interface and its bulk endpoints, claims it, and starts a main-looper poll that asks for the
 * slot status every POLL_INTERVAL ms and calls the CardCallback only when card presence changes.
 * powerOn, powerOff and transmitApdu all go through command, which sends a header-prefixed message
 * in exchange, gathers the reply in receive, and strips the header after checking the failed bit.
 * exchange, open and close are synchronized on the instance, so the poll and the caller's commands
 * never interleave on the wire and sequence numbers stay in step.
 */
package com.dallalix.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dallalix.model.Constants;
import com.dallalix.reader.CardCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * USB CCID (smart card reader class) driver over Android's USB host API: commands go out as
 * bulk-out messages, answers come back on bulk-in, and the slot status is polled to report card
 * insertion and removal.
 */
public class CCID {
    /**
     * The code writes the type at byte 0, the data length at bytes 1-2 and the sequence at byte 6,
     * and reads the answer's length from bytes 1-3, its status from byte 7 and its error from byte
     * 8.
     */
    private static final int HEADER_LENGTH = 10;
    /**
     * Milliseconds allowed for each bulk transfer, in either direction.
     */
    private static final int TIMEOUT = 5000;
    /**
     * Milliseconds between slot-status polls, and before the first one after open.
     */
    private static final int POLL_INTERVAL = 500;

    private static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final byte PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final byte PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    private static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;

    // bStatus of an answer: command status in bits 6-7, card (ICC) status in bits 0-1
    private static final int COMMAND_FAILED = 0x40;
    /**
     * Bits 6-7 equal to binary 10 mean the reader needs more time; exchange then keeps reading
     * until it gets a different answer.
     */
    private static final int TIME_EXTENSION = 0x80;
    /**
     * Any other value of the two ICC bits counts as a card present in poll.
     */
    private static final int ICC_NOT_PRESENT = 2;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    /**
     * Posts to the main looper, so poll and its status exchange run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private CardCallback callback;
    /**
     * Incremented before each send, so the first message carries 1; as a byte it wraps from 127 to
     * -128, which has the same bits as 128.
     */
    private byte sequence = 0;
    /**
     * The last presence reported; open resets it to false, so a card already in the slot fires
     * inserted on the first poll.
     */
    private boolean cardPresent = false;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            boolean present;
            try {
                // Checks the low two bits of the status byte. A failed exchange, such as when the
                // reader is unplugged, counts as no card and so is reported as a removal.
                present = (exchange(PC_TO_RDR_GET_SLOT_STATUS, new byte[0])[7] & 0x03) != ICC_NOT_PRESENT;
            } catch (IOException e) {
                present = false;
            }

            if (present != cardPresent) {
                cardPresent = present;

                if (callback != null) {
                    if (present) {
                        callback.inserted();
                    } else {
                        callback.removed();
                    }
                }
            }

            // Reposts itself only while the connection is open; close also removes any post still
            // pending.
            if (isOpen()) {
                handler.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    public CCID(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public void setCallback(CardCallback value) {
        callback = value;
    }

    public synchronized boolean isOpen() {
        return connection != null;
    }

    public synchronized void open() throws IOException {
        if (usbDevice == null) {
            throw new IOException("No smart card reader attached");
        }

        // If more than one interface has the CCID class, the last one found is kept.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                usbInterface = usbDevice.getInterface(i);
            }
        }

        if (usbInterface == null) {
            throw new IOException("The USB device is not a smart card reader");
        }

        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);

            // Only bulk endpoints are taken, and for each direction the last one found wins.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = endpoint;
                } else {
                    bulkOut = endpoint;
                }
            }
        }

        UsbDeviceConnection opened = usbManager.openDevice(usbDevice);

        // The checks short-circuit, so claimInterface is tried only when everything else was
        // found; any failure closes the connection opened here and leaves isOpen false.
        if (opened == null || bulkIn == null || bulkOut == null || !opened.claimInterface(usbInterface, true)) {
            if (opened != null) {
                opened.close();
            }
            throw new IOException("Failed to open the smart card reader");
        }

        connection = opened;
        cardPresent = false;
        handler.postDelayed(poll, POLL_INTERVAL);
    }

    public synchronized void close() {
        handler.removeCallbacks(poll);

        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    // Returns the card's answer to reset
    public byte[] powerOn() throws IOException {
        return command(PC_TO_RDR_ICC_POWER_ON, new byte[0]);
    }

    public void powerOff() throws IOException {
        command(PC_TO_RDR_ICC_POWER_OFF, new byte[0]);
    }

    // Returns the card's whole response: data, then the status word
    public byte[] transmitApdu(byte[] apdu) throws IOException {
        return command(PC_TO_RDR_XFR_BLOCK, apdu);
    }

    private byte[] command(byte type, byte[] data) throws IOException {
        byte[] answer = exchange(type, data);

        // Bit 6 set means the reader rejected the command; the message carries the error byte and
        // the ICC status bits.
        if ((answer[7] & COMMAND_FAILED) != 0) {
            throw new IOException("Reader error " + (answer[8] & 0xFF) + ", card status " + (answer[7] & 0x03));
        }

        // Drops the header, so a 12-byte answer to an APDU becomes the 2-byte status word.
        return Arrays.copyOfRange(answer, HEADER_LENGTH, answer.length);
    }

    // Sends one message and returns the reader's whole answer, header included
    private synchronized byte[] exchange(byte type, byte[] data) throws IOException {
        if (connection == null) {
            throw new IOException("Reader is not open");
        }

        // For example, a 5-byte APDU gives a 15-byte message with length bytes 05 00; only bytes
        // 1-2 carry the length, so the other header bytes, slot included, stay zero.
        byte[] message = new byte[HEADER_LENGTH + data.length];
        message[0] = type;
        message[1] = (byte) (data.length & 0xFF);
        message[2] = (byte) ((data.length >> 8) & 0xFF);
        message[6] = ++sequence;
        System.arraycopy(data, 0, message, HEADER_LENGTH, data.length);

        // A short write counts as a failure, just like a negative return.
        if (connection.bulkTransfer(bulkOut, message, message.length, TIMEOUT) != message.length) {
            throw new IOException("Failed to send to the reader");
        }

        byte[] answer;
        // Time-extension answers are skipped until the real answer arrives.
        do {
            answer = receive();
        } while ((answer[7] & 0xC0) == TIME_EXTENSION);

        return answer;
    }

    /**
     * Puts together an answer that may span several packets. For example, with 64-byte packets and
     * 100 data bytes, 110 bytes are needed, so two transfers are made. The length stays 0 until
     * the 10 header bytes are in, which keeps the loop going.
     */
    private byte[] receive() throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[bulkIn.getMaxPacketSize()];
        int length = 0;

        do {
            int count = connection.bulkTransfer(bulkIn, buffer, buffer.length, TIMEOUT);

            // A negative count is a timeout or a transfer error.
            if (count < 0) {
                Log.d(Constants.getApplicationName(), "No answer from the reader");
                throw new IOException("No answer from the reader");
            }

            answer.write(buffer, 0, count);

            if (answer.size() >= HEADER_LENGTH) {
                byte[] header = answer.toByteArray();
                // The 3-byte little-endian length; byte 4 of the header is not read.
                length = (header[1] & 0xFF) | (header[2] & 0xFF) << 8 | (header[3] & 0xFF) << 16;
            }
        } while (answer.size() < HEADER_LENGTH + length);

        return answer.toByteArray();
    }
}
