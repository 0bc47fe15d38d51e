package pdf.writer;

/**
 * Common base of the parts a PDF document is built from.
 */
public abstract class PdfPart {
}
