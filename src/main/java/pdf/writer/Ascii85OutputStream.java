package pdf.writer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that encodes the written bytes in groups into printable
 * characters in the range 33 to 117, writes 'z' for an all-zero group and
 * terminates the data with '~&gt;' on close.<br>
 * When a maximum line length is set, the output lines are wrapped with a
 * prefix and a suffix.
 */
public class Ascii85OutputStream extends FilterOutputStream {

    private int maxLineLength = -1;

    private int lineCount;

    private byte prefix[];
    private byte suffix[];

    /**
     * Stays -1 until the first byte is written; after that it is reset to 0 per group and used as
     * the highest base-85 digit.
     */
    private int accum5 = -1;

    /**
     * Number of bytes already in the current group, 1 to 4; starts at 4 so the first byte opens a
     * new group.
     */
    private int pendingBytes = 4;
    /**
     * Partial sums for the group's digits, carried upward in base 85 before each digit is output.
     */
    private int accum1;
    private int accum2;
    private int accum3;
    private int accum4;



    /**
     * Creates a new Ascii85 output stream.
     */
    public Ascii85OutputStream(OutputStream out) {
        super(out);
    }


    /**
     * Writes one encoded character. If a maximum line length is set, the
     * prefix starts a line and the suffix ends it; otherwise the character
     * is written directly to the output stream.
     */
    private void writeEncoded(final int encodedValue) throws IOException {
        // A negative maximum line length, the default, turns wrapping off.
        if (maxLineLength >= 0) {
            if (lineCount == 0 && prefix != null) {
                out.write(prefix, 0, prefix.length);
                // The prefix counts toward the line length.
                lineCount = prefix.length;
            }

            out.write(encodedValue);
            lineCount++;
            if (lineCount >= maxLineLength) {
                // Requires a non-null suffix whenever wrapping is on.
                out.write(suffix, 0, suffix.length);
                lineCount = 0;
            }
        }
        else {
            out.write(encodedValue);
        }
    }


    /**
     * Writes the pending group and the end-of-data characters, if any data
     * was written, and closes the underlying stream.
     */
    @Override
    public void close() throws IOException {
        // While accum5 is still -1 nothing was written, so neither a group nor the end marker
        // is output.
        if (accum5 >= 0) {
            // Carries move from the lowest partial sum upward before digits are taken mod 85.
            accum2 += accum1/85;
            accum3 += accum2/85;
            accum4 += accum3/85;
            accum5 += accum4/85;

            writeEncoded(accum5 + 33);
            writeEncoded(accum4%85 + 33);
            // A partial group of n bytes yields n+1 characters: 1 byte gives 2, and 3 bytes give
            // 4.
            if (pendingBytes > 1) {
                writeEncoded(accum3%85 + 33);
                if (pendingBytes > 2) {
                    writeEncoded(accum2%85 + 33);
                    if (pendingBytes > 3) {
                        writeEncoded(accum1%85 + 33);
                    }
                }
            }

            // End-of-data marker "~>"
            writeEncoded(126);
            writeEncoded(62);
        }

        // Ends an unfinished wrapped line with the suffix before closing.
        if (lineCount != 0) {
            out.write(suffix, 0, suffix.length);
        }
        out.close();
    }


    /**
     * Adds the next data byte to the current group; the previous group is
     * encoded and written when a new group starts.
     */
    @Override
    public void write(final int value) throws IOException {
        // Only the low 8 bits of the argument are used; for example, 0x1FF is taken as 255.
        final int data = value & 0xFF;

        // A full group is written only when the next byte arrives, so close must write the last
        // one.
        switch (pendingBytes) {
            case 1:
                accum3 += data*9;
                accum2 += data*6;
                accum1 += data;
                pendingBytes = 2;
                break;
            case 2:
                accum2 += data*3;
                accum1 += data;
                pendingBytes = 3;
                break;
            case 3:
                accum1 += data;
                pendingBytes = 4;
                break;
            default:
                if (accum5 >= 0) {
                    // Only full groups of zero bytes become 'z'; a zero partial group at close is
                    // written out in full.
                    if (accum5 != 0 || accum4 != 0 || accum3 != 0 || accum2 != 0 || accum1 != 0) {
                        accum2 += accum1/85;
                        accum3 += accum2/85;
                        accum4 += accum3/85;
                        accum5 += accum4/85;

                        writeEncoded(accum5 + 33);
                        writeEncoded(accum4%85 + 33);
                        writeEncoded(accum3%85 + 33);
                        writeEncoded(accum2%85 + 33);
                        writeEncoded(accum1%85 + 33);
                    }
                    else {
                        // 'z' for an all-zero group
                        writeEncoded(122);
                    }
                }
                // Starts a new group with this byte as its first.
                accum5 = 0;
                accum4 = data*27;
                accum3 = data*27;
                accum2 = data*9;
                accum1 = data;
                pendingBytes = 1;
        }
    }
}
