/*
 * Only passes two keyword strings, each ending in a newline, to the DelimitedBlock constructor.
 */
package pdf.writer;

/**
 * The stream part of a PDF object, written between "stream" and "endstream".
 * 
 * @see DelimitedBlock
 */
public class PdfText extends DelimitedBlock {
	public PdfText() {
		super("stream\n","endstream\n");
	}
}
