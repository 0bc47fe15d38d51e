package pdf.writer;

/**
 * Assembles a PDF document from its header, object table, xref section
 * and trailer.
 */
public class PdfDocument extends PdfPart {

	private PdfHeader header;
	private ObjectTable objectTable;
	private XrefSection xrefSection;
	private PdfTrailer trailer;
	
	public PdfDocument() {
		header = new PdfHeader();
		objectTable = new ObjectTable();
		// Objects start right after the header, so its length is the first offset.
		objectTable.setOffset(header.getLength());
		objectTable.setBaseNumber(0);
		xrefSection = new XrefSection();
		trailer = new PdfTrailer();
		
		// The trailer file id is set to the MD5 hex of the creation date text.
		setFileId(PdfUtils.currentDateMd5());
	}
	
	/**
	 * The object is numbered but not added; pass it to addObject to include it in the build.
	 */
	public PdfObject createNextObject() {
		return objectTable.createNextObject();
	}
	
	public String build() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(header.getHeaderText()); // Tell which pdf version is used
		// The body must be built before the xref loop, because building it sets each object's
		// offset.
		sb.append(objectTable.getBody()); // Add object table and objects
		
		xrefSection.setFirstNumber(objectTable.getBaseNumber()); // Build xref content based on object table 
		int counter = 0;
		while (counter < objectTable.getObjectCount()) {
			// Incremented first, so numbers 1 through the count are looked up.
			counter++;
			PdfObject object = objectTable.findObject(counter);
			if (object != null) {
				xrefSection.addEntry(object.getOffset(), object.getGeneration(), object.isInUse());
			}
		}
		
		trailer.setObjectCount(objectTable.getObjectCount()); // Number of entries of object table
		// Taken after the body is appended, so it is the character position where the xref text
		// begins.
		trailer.setStartXref(sb.length()); // Start of the xref section
		
		return sb.toString()+
			   xrefSection.getXref()+ // xref content of the object tables
			   trailer.getTrailer(); // trailer of this pdf document
	}

	public void addObject(PdfObject object) {
		objectTable.addEntry(object);
	}

	void setFileId(String text) {
		trailer.setFileId(text);
	}
}
