/*
 * Builds a PDF scan report for one patient record and writes it under the external storage reports
 * folder. generateReport derives the path from the patient ID and the file record's creation time.
 * buildPages lays out the header fields and up to four saved images per page, then adds a page
 * footer. writeText stores the rendered string as single-byte text.
 */
package app.files;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import lib.pdf.writer.PdfDocument;

import com.brilator.app.R;
import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.persistence.entity.ScanRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportPdf {

    /**
     * The path is the reports root, then the folder, then a name with the time to the minute on a
     * 12-hour clock with an AM/PM marker. Two reports for the same folder in the same minute get
     * the same path, and the later write replaces the earlier file.
     */
    public static String buildReportPath(String folder, Date date) {
        String RPT_DIR = Environment.getExternalStorageDirectory() + "/ExampleImaging/reports/";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh.mm aa");
        return RPT_DIR + folder + "/Report " + format.format(date) + ".pdf";
    }

    public static String generateReport(final FileRecord fileRecord, final ScanRecord record, final String organizationName,
                                      final List<String> savedImages, final Resources resources){

        String filePath = buildReportPath(record.getIdNumber(), fileRecord.getCreatedAt());
        Logger.logErrorMessage("ReportPDF", "File path: " + filePath);

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String scanDate = sdf.format(fileRecord.getCreatedAt());

        String pages = buildPages(record, organizationName, savedImages, scanDate, resources);
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the rendered string is
        // stored byte for byte.
        writeText(filePath, pages, "ISO-8859-1");

        // After a failed write no file exists at this path, which is how callers see the failure.
        return filePath;
    }

    private static String buildPages(final ScanRecord record, final String organizationName,
                                     final List<String> savedImages, final String scanDate,
                                     final Resources resources) {
        // The layout uses a 595 by 842 page with y counting up from the bottom, so each new row
        // moves down by subtracting from currY.
        PdfDocument doc = new PdfDocument(595, 842);


        BitmapFactory.decodeResource(resources, R.drawable.brilator_logo_jpg);
        Bitmap emagineLogo = BitmapFactory.decodeResource(resources, R.drawable.emagine_logo_jpg);

        // count is the index of the next image to place; each pass of the loop fills one page and
        // advances count by up to four. An empty list draws no header and no image.
        int count = 0;
        while (count < savedImages.size()) {
            int currY = 842 - 50;

            doc.setFont("Type1","Helvetica-Bold");
            doc.drawText(90, currY, 12, "Patient Name:");

            doc.setFont("Type1","Helvetica");
            doc.drawText(200, currY, 12, record.getFirstName() + " " + record.getLastName());

            currY -= 20;
            doc.setFont("Type1","Helvetica-Bold");
            doc.drawText(90, currY, 12, "Patient ID:");

            doc.setFont("Type1","Helvetica");
            doc.drawText(200, currY, 12, record.getIdNumber());

            currY -= 20;
            doc.setFont("Type1","Helvetica-Bold");
            doc.drawText(90, currY, 12, "Scan Date:");

            doc.setFont("Type1","Helvetica");
            doc.drawText(200, currY, 12, scanDate);

            // Only the first page carries the six extra rows, so its images sit lower: the header
            // ends at y 632 there and at 752 on later pages.
            if(count == 0){
                currY -= 20;
                doc.setFont("Type1","Helvetica-Bold");
                doc.drawText(90, currY, 12, "Cardiac Activity:");

                doc.setFont("Type1","Helvetica");
                doc.drawText(200, currY, 12, "Observed | Absent");

                currY -= 20;
                doc.setFont("Type1","Helvetica-Bold");
                doc.drawText(90, currY, 12, "Presentation:");

                currY -= 20;
                doc.setFont("Type1","Helvetica-Bold");
                doc.drawText(90, currY, 12, "Amniotic fluid Volume:");

                doc.setFont("Type1","Helvetica");
                doc.drawText(240, currY, 12, "DVP     cm");

                currY -= 20;
                doc.setFont("Type1","Helvetica-Bold");
                doc.drawText(90, currY, 12, "Sonographer:");

                currY -= 20;
                doc.setFont("Type1","Helvetica-Bold");
                doc.drawText(90, currY, 12, "Attending MD:");

                currY -= 20;
                doc.setFont("Type1","Helvetica-Bold");
                doc.drawText(90, currY, 12, "Facility:");

                doc.setFont("Type1","Helvetica");
                doc.drawText(200, currY, 12, organizationName);
            }
            // Images are 216-point squares at x 88 and 308, leaving a 4-point gap. The first row
            // sits at y 386 on page one and 506 after that; the second row is 220 lower, at 166 or
            // 286.
            currY -= 246;

            if(count < savedImages.size()) {
                doc.drawImage(88, currY, 216, 216, BitmapFactory.decodeFile(savedImages.get(count)));
                ++count;
            }
            if(count < savedImages.size()) {
                doc.drawImage(308, currY, 216, 216, BitmapFactory.decodeFile(savedImages.get(count)));
                ++count;
            }
            currY -= 220;

            if(count < savedImages.size()) {
                doc.drawImage(88, currY, 216, 216, BitmapFactory.decodeFile(savedImages.get(count)));
                ++count;
            }
            if(count < savedImages.size()) {
                doc.drawImage(308, currY, 216, 216, BitmapFactory.decodeFile(savedImages.get(count)));
                ++count;
            }

            // The logo is drawn at the bottom left of every page.
            doc.drawImage(50, 30, 93, 25, emagineLogo);

            // A new page is started only while images remain, so no blank page follows the last
            // image.
            if(count < savedImages.size()) {
                if ((count % 4) < savedImages.size()) {
                    doc.newPage();
                }
            }
        }

        // Footers are added after layout because the total page count is known only then. Width is
        // estimated at 4 points per character: "Page 1 of 3" has 11 characters, so sw is 44 and x
        // is (595-44)/2 = 275.
        int pageCount = doc.getPageCount();
        for(int i = 0; i < pageCount; ++i) {
            doc.selectPage(i);
            String page = "Page " + (i + 1) + " of " + pageCount;
            int sw = page.length() * 4;
            doc.drawText((595 - sw) / 2, 20, 8, page);
        }

        return doc.render();
    }

    /**
     * Creates any missing parent folders and the file, then overwrites its contents. Any
     * IOException, including an unsupported encoding name, is printed and ends with the file
     * deleted.
     */
    private static void writeText(String path, String data, String encoding) {
        File file = new File(path);
        try {

            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                try {
                    out.write(data.getBytes(encoding));
                } finally {
                    out.close();
                }
            } catch (FileNotFoundException ex) {
                // A file that cannot be opened is handled below like any other failed write.
                throw ex;
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            // Nothing, not even an empty or partial file, is left at the path.
            file.delete();
        }
    }
}
