package com.dallalix.host;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * STAND-IN for a USB CCID smart card reader (a device), as the far end of Robolectric's
 * UsbDeviceConnection: it takes PC_to_RDR messages on bulk-out and queues the RDR_to_PC answer
 * for bulk-in. IccPowerOn gives the card's ATR, XfrBlock hands the APDU to the card, and
 * GetSlotStatus tells whether a card is in. A card can be inserted or taken out, and the reader
 * unplugged, at any time.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowSmartCardReader {
    private static final int CARD_ACTIVE = 0;
    private static final int CARD_INACTIVE = 1;
    private static final int NO_CARD = 2;
    private static final int FAILED = 0x40;
    private static final byte ICC_MUTE = (byte) 0xFE;

    private static MyKadCard card;
    private static boolean powered;
    private static boolean plugged;
    private static byte[] answer;
    private static int answered;

    // A new reader, empty, as the USB host sees it: one CCID interface with bulk-out, bulk-in and interrupt-in
    public static UsbDevice device() {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 24)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CCID", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {ccid});
        remove();
        plugged = true;
        answer = null;
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0B81, 0x0200, 0, 0, 0, "Stand-in", "Smart card reader",
                "1.0", new UsbConfiguration[] {configuration}, "0", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0";
                    }
                });
    }

    public static void insert(MyKadCard value) {
        card = value;
        powered = false;
    }

    public static void remove() {
        card = null;
        powered = false;
    }

    public static void unplug() {
        plugged = false;
    }

    public static boolean hasCard() {
        return card != null;
    }


    /**
     * Claiming succeeds just while the reader is plugged in, whatever interface and force are
     * given; Android's claimInterface actually claims the given interface.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return plugged;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return plugged;
    }

    @Implementation
    protected void close() {
    }

    /**
     * The timeout is ignored: a read with no answer queued fails at once with -1, where Android's
     * bulkTransfer waits up to the timeout.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (ShadowSmartCardReader.class) {
            if (!plugged) {
                return -1;
            }

            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                answer = handle(Arrays.copyOf(buffer, length));
                answered = 0;
                return length;
            }

            if (answer == null) {
                return -1;
            }

            int count = Math.min(length, answer.length - answered);
            System.arraycopy(answer, answered, buffer, 0, count);
            answered += count;
            if (answered == answer.length) {
                answer = null;
            }
            return count;
        }
    }

    private static byte[] handle(byte[] message) {
        byte sequence = message[6];
        int cardStatus = card == null ? NO_CARD : powered ? CARD_ACTIVE : CARD_INACTIVE;

        switch (message[0]) {
            case 0x62: // PC_to_RDR_IccPowerOn
                if (card == null) {
                    return reply(0x81, sequence, FAILED | NO_CARD, ICC_MUTE, new byte[0]);
                }
                powered = true;
                return reply(0x80, sequence, CARD_ACTIVE, 0, MyKadCard.ATR);
            case 0x63: // PC_to_RDR_IccPowerOff
                powered = false;
                return reply(0x81, sequence, card == null ? NO_CARD : CARD_INACTIVE, 0, new byte[0]);
            case 0x65: // PC_to_RDR_GetSlotStatus
                return reply(0x81, sequence, cardStatus, 0, new byte[0]);
            case 0x6F: // PC_to_RDR_XfrBlock
                if (cardStatus != CARD_ACTIVE) {
                    return reply(0x80, sequence, FAILED | cardStatus, ICC_MUTE, new byte[0]);
                }
                return reply(0x80, sequence, CARD_ACTIVE, 0, card.transmit(Arrays.copyOfRange(message, 10, message.length)));
            default: // command not supported
                return reply(0x81, sequence, FAILED | cardStatus, 0, new byte[0]);
        }
    }

    private static byte[] reply(int type, byte sequence, int status, int error, byte[] data) {
        byte[] reply = new byte[10 + data.length];
        reply[0] = (byte) type;
        reply[1] = (byte) data.length;
        reply[2] = (byte) (data.length >> 8);
        reply[6] = sequence;
        reply[7] = (byte) status;
        reply[8] = (byte) error;
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }
}
