package usb.probe.sdk.control.firmware;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;

import app.files.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Utility class responsible for downloading embedded firmware images
 * to EZ-USB (Cypress FX2) devices via USB control transfers.
 *
 * <p>This loader supports firmware stored in either Intel HEX format or
 * raw binary (BIN) format. The firmware is written to the FX2 internal
 * RAM using vendor-specific control transfers.</p>
 */
public class FirmwareLoader {

    private final static String TAG = FirmwareLoader.class.getName();
    private Context context;

    /**
     * Constructs a FirmwareLoader using the provided Android context.
     *
     * @param context Android context used to access raw firmware resources.
     */
    public FirmwareLoader(Context context) {
        this.context = context;
    }

    /**
     * Enumeration representing the format of a firmware image.
     */
    public enum FirmwareFormat {
        /**
         * The int argument is discarded by the constructor. The constants differ only by identity,
         * which is all the comparisons below use.
         */
        FW_FORMAT_INVALID(0),
        FW_FORMAT_HEX(0),
        FW_FORMAT_BIN(1);

        FirmwareFormat(int value) {}
    }

    /**
     * Downloads the specified firmware resource to the EZ-USB device addressed
     * by the provided {@link UsbDeviceConnection}.
     *
     * <p>This method:</p>
     * <ul>
     *   <li>Detects whether the firmware is HEX or BIN</li>
     *   <li>Parses and loads the firmware into a local buffer</li>
     *   <li>Places the FX2 CPU into reset</li>
     *   <li>Uploads the firmware via control transfers</li>
     *   <li>Releases the FX2 CPU from reset</li>
     * </ul>
     *
     * @param usbDeviceConnection Open USB connection to an EZ-USB device.
     * @param firmwareId          Raw firmware resource ID (HEX or BIN).
     * @param enableFlag          Flag passed on to {@link #setCpuReset}, which does not use it.
     * @return {@code true} if firmware upload and CPU reset release succeeded,
     * {@code false} otherwise, also when the connection is {@code null}.
     */
    public boolean uploadFirmware(
            UsbDeviceConnection usbDeviceConnection,
            int firmwareId,
            boolean enableFlag
    ) {

        if (usbDeviceConnection == null)
            return false;

        // Buffer holding up to 64 KB of firmware image data
        byte[] firmwareImageBuffer = new byte[0x10000];

        // The function returns the size of the firmware
        int firmwareLength = readFirmwareImage(firmwareId, firmwareImageBuffer);

        // If return value is 0 , an error happened
        if (firmwareLength == 0) {
            // Zero means nothing usable was read. This covers an exception while reading and
            // an empty BIN resource. It is checked before the negative parse codes.
            Logger.logErrorMessage(TAG, "Error: Reading Firmware failed\n");
            return false;
        }

        // If firmwareLength greater than 0x4000 then the firmware does
        // not fit inside the internal 16k RAM of the FX2 and is discarded
        if (firmwareLength > 0x4000) {
            // The limit is 0x4000 = 16384 bytes. For HEX the length is the highest address
            // written, so a single record ending at 0x4001 is rejected however little data it
            // holds.
            Logger.logErrorMessage(TAG, "Error: Firmware too big to fit in internal RAM\n");
            return false;
        }

        // Negative values are error codes returned for an invalid file format
        if (firmwareLength < 0) {
            // The codes are -1 for a non-hex character, -2 for a short record header, -3 for a
            // line not ending in LF, and -4 for short record data.
            Logger.logErrorMessage(TAG,
                    "Error " + firmwareLength + "processing Firmware\n");
            return false;
        }

        Logger.logDebug(TAG,
                "Force FX2 CPU into reset");

        // Downloading the firmware requires the FX2 CPU to be in reset
        if (!setCpuReset(usbDeviceConnection, true, enableFlag)) {
            Logger.logDebug(TAG,
                    "Failed to force FX2 into reset\n");
            return false;
        }

        try {
            // A 200 ms pause separates the reset write from the first RAM write. An interrupt only
            // prints, and the upload continues.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Inner loop which iterates until all firmware has been downloaded
        for (int i = 0; i < firmwareLength; i += 1024) {
            // Write in chunks of 1024
            int transfered;
            // Each pass sends min(1024, remaining) bytes. For example, 2500 bytes go as 1024 at 0,
            // 1024 at 1024 and 452 at 2048.
            int length = firmwareLength - i;

            if (length > 1024) {
                length = 1024;
            }

            // Use tranfer method of USB host to download current chunck into RAM of FX2
            transfered = usbDeviceConnection.controlTransfer(
                    0x40, 0xA0, i,
                    0,
                    Arrays.copyOfRange(
                            firmwareImageBuffer,
                            i,
                            i + length
                    ),
                    length, 5000
            );

            // The offset i is also sent as the value field, the RAM address the chunk is written
            // to. A short or negative transfer count aborts with the CPU still held in reset.
            if (transfered != length) {
                Logger.logErrorMessage(TAG,
                        "Vendor Request: Write to RAM, failed\n");
                return false;
            } else {
                Logger.logDebug(TAG,
                        transfered + " byte(s) of data successfully exchanged\n");
            }

        }

        // Release FX2 out of reset
        Logger.logDebug(TAG,
                "Releasing FX2 CPU from reset\n");
        // Release happens only after every chunk was written in full.
        if (!setCpuReset(usbDeviceConnection, false, enableFlag))  {
            Logger.logDebug(TAG,
                    "Failed to release FX2 from reset\n");
            return false;
        }

        return true;
    }

    /**
     * Controls the reset state of the EZ-USB FX2 CPU.
     *
     * @param usbDeviceConnection Open USB connection to the device.
     * @param enabled             {@code true} to enter reset, {@code false} to release reset.
     * @param flag                Not used.
     * @return {@code true} if the reset control transfer succeeded.
     */
    private boolean setCpuReset(
            UsbDeviceConnection usbDeviceConnection,
            boolean enabled,
            boolean flag
    ) {

        if (usbDeviceConnection == null)
            return false;

        int transfered;

        // Request FX2 new configuration
        byte data[] = {(byte) (enabled ? 0x01 : 0x00)};

        // 0x40 is a host-to-device vendor request to the device. The reset uses the same 0xA0
        // request as the RAM writes, aimed at 0xE600, with one byte: 1 to hold and 0 to release.
        // The timeout is 5000 ms.
        transfered = usbDeviceConnection.controlTransfer(
                0x40,
                0xA0,
                0xE600,
                0,
                data, 1, 5000
        );

        if (transfered == 1) {
            Logger.logDebug(TAG,
                    transfered + " byte(s) of data successfully exchanged\n");
            return true;
        } else {
            Logger.logDebug(TAG,
                    "FX2 reset command failed\n");
            return false;
        }
    }

    /**
     * Reads and parses the firmware image from a raw resource.
     *
     * <p>If the firmware is in HEX format, it is parsed and converted
     * into a binary image stored in {@code buffer}. If it is already
     * in BIN format, it is copied directly.</p>
     *
     * @param fwRawResourceId Raw firmware resource ID.
     * @param buffer          Byte array to receive the binary firmware image.
     * @return Size of the image (highest address written for HEX, number of
     * bytes for BIN), {@code 0} when an
     * exception occurs, or a negative error code for an invalid HEX file.
     */
    private int readFirmwareImage(
            int fwRawResourceId,
            byte buffer[]
    ) {

        byte byteCount[] = new byte[2];
        InputStream inputStream = null;
        InputStream fwHexInputStream = null;
        byte address[] = new byte[4];
        byte recordType[] = new byte[2];
        byte binData[] = new byte[256];
        byte binValue;
        int lineNo = 0;
        int dataStartIdx;
        int dataEndIdx;
        int addr;
        int readBytes;
        int recordLength;
        int maxAddress = 0;
        FirmwareFormat fwFormat = FirmwareFormat.FW_FORMAT_INVALID;
        int totalBytes = 0;

        try {
            //first we need to find if the firmware is HEX or BIN format
            fwHexInputStream = context.getResources().openRawResource(fwRawResourceId);

            // Only the first byte decides the format. A leading ':' means HEX, and any other byte
            // means BIN.
            byte firstChar = (byte) fwHexInputStream.read();

            if (firstChar != ':') {
                fwFormat = FirmwareFormat.FW_FORMAT_BIN;
                Logger.logDebug(TAG,
                        "Firmware already in BIN format");
            } else {
                fwFormat = FirmwareFormat.FW_FORMAT_HEX;

                byte reader;

                // This first pass checks the whole file before anything is parsed. Only hex
                // digits, LF and ':' are accepted, so a CR or a space returns -1.
                while ((reader = (byte) fwHexInputStream.read()) != (byte) -1) {
                    if (!isHexDigit(reader) && reader != (byte) '\n' && reader != (byte) ':') {
                        Logger.logErrorMessage(TAG,
                                "Error: non Hex character detected. Reading Stopped\n");
                        return -1;
                    }
                }
            }

            // A second stream is opened because the first has been consumed. Parsing restarts from
            // byte 0.
            inputStream = context.getResources().openRawResource(fwRawResourceId);

            if (fwFormat == FirmwareFormat.FW_FORMAT_HEX) {
                // Each read consumes the ':' that starts a line. End of stream at a line start
                // ends the loop normally.
                while ((inputStream.read()) != (byte) -1) {
                    lineNo++;

                    //processing line
                    // First 2 chars are the bytecount. Then 4 for the address, then 2 for the record type, then up to 256 bytes of data
                    readBytes = inputStream.read(byteCount, 0, 2);
                    readBytes += inputStream.read(address, 0, 4);
                    readBytes += inputStream.read(recordType, 0, 2);

                    // Each read may return -1 at end of stream, so any header shorter than 8
                    // characters gives -2.
                    if (readBytes != 8) {
                        Logger.logErrorMessage(TAG,
                                "Unrecognized line in file, at line " + lineNo);
                        return -2;
                    }

                    recordLength = Integer.parseInt(new String(byteCount), 16);
                    addr = Integer.parseInt(new String(address), 16);
                    int tprec = Integer.parseInt(new String(recordType), 16);

                    // read data (2 hex digits equals 1 byte)
                    dataStartIdx = 0;
                    // Two hex characters make one byte. For example, a byte count of "10" means 16
                    // bytes, so 32 characters are read.
                    dataEndIdx = dataStartIdx + recordLength * 2;

                    readBytes = inputStream.read(binData, dataStartIdx, dataEndIdx - dataStartIdx);

                    if (readBytes != (dataEndIdx - dataStartIdx)) {
                        Logger.logErrorMessage(TAG,
                                "Error: Actual data length on line " + lineNo + " is too little\n");
                        return -4;
                    }

                    // The two checksum characters that end the record come before its LF
                    inputStream.skip(2);

                    // An end-of-file record stops parsing before the LF check. Anything after it
                    // is ignored.
                    if (tprec == 1) {
                        Logger.logDebug(TAG,
                                "\nEnd of file\n"
                        );
                        break; // Exit encountered,
                    } else if (inputStream.read() != (byte) '\n') {
                        // after reading the data, next char should be LF
                        Logger.logErrorMessage(TAG,
                                "Error: Actual data length on line "
                                        + lineNo + " is too big\n");
                        Logger.logErrorMessage(TAG,
                                "Error: Stopping firmware reading\n");
                        return -3;
                    }
                    // Track the highest address (address + length of the record) written so far
                    totalBytes = addr + recordLength;
                    // Records may come in any order, so the maximum is kept. For example, address
                    // 0x0100 with 0x10 bytes gives 0x0110 = 272.
                    if (totalBytes > maxAddress) {
                        maxAddress = totalBytes;
                    }

                    // Convert ASCII-Hex values of the data to BIN
                    for (int i = 0; i < recordLength; i++) {
                        // each data element is 2 HEX characters long
                        byte temp[] = Arrays.copyOfRange(binData, (2 * i), (2 * i + 2));
                        binValue = (byte) Integer.parseInt(new String(temp), 16);
                        // Bytes land at their absolute address. Gaps between records stay zero
                        // from the freshly allocated buffer.
                        buffer[addr + i] = binValue; // copy parsed value to buffer
                    }
                }
            }
            if (fwFormat == FirmwareFormat.FW_FORMAT_BIN) {
                // The whole stream is copied from its first byte, including the byte already
                // checked on the other stream. A resource over 65536 bytes throws, and the method
                // then returns 0.
                int readContent = inputStream.read();
                totalBytes = 0;
                while (readContent != -1) {
                    buffer[totalBytes ++] = (byte) readContent;
                    readContent = inputStream.read();
                }
                return totalBytes;
            }

            // For HEX the image size is the highest address written
            return maxAddress;

        } catch (Exception e) {
            // A parseInt failure also lands here. Zero is returned, so nothing read so far is
            // uploaded.
            e.printStackTrace();
            maxAddress = 0;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    fwHexInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return maxAddress;
    }

    /**
     * Determines whether the given byte is a valid hexadecimal ASCII character.
     *
     * @param ch ASCII character.
     * @return {@code true} if the character represents a hex digit.
     */
    private boolean isHexDigit(byte ch) {
        // Both upper and lower case hex letters are accepted.
        return ((ch >= (byte) '0' && ch <= (byte) '9') ||
                (ch >= (byte) 'a' && ch <= (byte) 'f') ||
                (ch >= (byte) 'A' && ch <= (byte) 'F'));
    }

}
