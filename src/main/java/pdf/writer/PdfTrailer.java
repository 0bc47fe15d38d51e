/*
 * Keeps three values that the setters fill in any order, and getTrailer renders them into the
 * trailer text, with the same identifier written twice in the ID array.
 */
package pdf.writer;

/**
 * Builds the trailer of the document: the size of the xref table, the catalog as
 * object 1, the file identifier and the offset of the xref section.
 */
public class PdfTrailer extends PdfPart {
	private int objectCount;
	private int startXref;
	private String fileId;
	
	public PdfTrailer() {
		objectCount = 0;
		startXref = 0;
		fileId = "";
	}
	
	public void setObjectCount(int objectCount) {
		this.objectCount = objectCount;
	}
	
	public void setStartXref(int startXref) {
		this.startXref = startXref;
	}
	
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	
	/**
	 * The size counts the free entry 0 too, so it is one more than the object count.
	 */
	public String getTrailer() {
		// With objectCount 5 the size line reads /Size 6, and startXref is printed exactly as set.
		return "trailer\n" +
				"<<\n" +
				"/Size " + (objectCount + 1) + "\n" +
				"/Root 1 0 R\n" +
				"/ID [<" + fileId + "> <" + fileId + ">]\n" +
				">>\n" +
				"startxref\n" +
				startXref + "\n" +
				"%%EOF\n";
	}
}
