/*
 * Produces uppercase hex MD5 digests of strings, including one of the current time written as a
 * PDF date, which PdfDocument uses as the trailer file id.
 */
package pdf.writer;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PdfUtils {
    private static char hexDigits[] = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Each digest byte becomes two hex characters, high nibble first, so MD5's 16 bytes give 32
     * characters. For example, byte 0xAB (signed -85) gives 'A' then 'B', because the 0x0f mask
     * drops the sign bits. If MD5 fails, the error is printed and an empty string returned.
     */
    private static final String toHexMd5(String s) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update (s.getBytes());
            byte[] digest = md.digest();
            for (byte b : digest) {
                sb.append(hexDigits[(b >> 4) & 0x0f]);
                sb.append(hexDigits[(b >> 0) & 0x0f]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    
    public static String md5(String s) {
        return toHexMd5(s);
    }

    private static String formatPdfDate(Date date) {
    	Calendar cal = GregorianCalendar.getInstance();
    	cal.setTime(date);

    	int year = cal.get(Calendar.YEAR);
    	int month = cal.get(Calendar.MONTH) + 1;
    	int day = cal.get(Calendar.DATE);
    	int hours = cal.get(Calendar.HOUR);
    	int mins = cal.get(Calendar.MINUTE);
    	int dstoffs = cal.get(Calendar.DST_OFFSET);
    	// DST_OFFSET is in milliseconds: 3600000 gives 60 minutes, hours 1, remainder 0, sign '+',
    	// written +01'00'; zero gets sign '-'.
    	int offsmin = dstoffs / 60000;
    	int offshours = offsmin / 60;
    	int offsminrem = offsmin % 60;
    	String offsign = (offsmin > 0) ? "+" : "-";

    	return String.format("(D:%04d%02d%02d%02d%02d%s%02d'%02d')",
    				year, month, day, hours, mins,
    				offsign, offshours, offsminrem);
        	
    }

    public static String currentDateMd5() {
        return toHexMd5(formatPdfDate(new Date()));
    }
    
}
