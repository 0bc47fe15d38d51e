package pdf.writer;

/**
 * Builds and holds the %PDF-x.y header string 
 * 
 * 
 *
 */
public class PdfHeader extends PdfPart {
	private String version,
					headerText;

	public PdfHeader() {
		reset();
	}

	private void buildHeader() {
	    // The second comment line contains characters above 128
	    headerText = "%PDF-"+version+"\n%©»ªµ\n";
	}

	/**
	 * Rebuilds the header text at once; reset uses version 1.4.
	 */
	public void setVersion(int major, int minor) {
		version = Integer.toString(major)+"."+Integer.toString(minor);
		buildHeader();
	}
	
	/**
	 * Length in characters; each non-ASCII character on the second line counts as one here.
	 */
	public int getLength() {
		return headerText.length();
	}
	
	public String getHeaderText() {
		return headerText;
	}
	
	public void reset() {
		setVersion(1,4);		
	}
}
