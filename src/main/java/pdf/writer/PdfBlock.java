/*
 * Collects text lines that joinLines concatenates in list order with no separator, so each line
 * carries its own line ending.
 */
package pdf.writer;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of the document made of text lines that are joined in order.
 */
public class PdfBlock extends PdfPart {
	protected List<String> lines;
	
	public PdfBlock() {
		lines = new ArrayList<String>();
	}
	
	protected String joinLines() {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line);
		}
		return sb.toString();
	}
	
	public void reset() {
		lines = new ArrayList<String>();
	}
}
