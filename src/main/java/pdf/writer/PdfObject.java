package pdf.writer;

/**
 * This class represents a Pdf object containing at maximum one dictionary and one payload.<br>
 * The payload is only written when the object has a dictionary.
 * 
 * @see PdfPart
 * 
 */
	
public class PdfObject extends PdfPart {
	private boolean inUse;
	private ObjectId id;
	private DelimitedBlock objectBlock;
	private DictionaryBlock dictBlock;
	private PdfText payload;
	// Administrative
	private int offset;
	
	public PdfObject() {
		reset();
	}
	
	// Administration
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public void setGeneration(int generation) {
		id.setGeneration(generation);	
	}
	
	public void setObjectNumber(int objectNumber) {
		id.setObjectNumber(objectNumber);
	}
	
	// Getters
	public boolean isInUse() {
		return inUse;
	}
	
	public String getPayload() {
		return payload.getContent();
	}
	
	public String getReference() {
		return id.toReference()+" R";
	}
	
	/**
	 * Set by ObjectTable while the body is built; zero until then.
	 */
	public int getOffset() {
		return offset;
	}
	
	public int getGeneration() {
		return id.getGeneration();
	}
	
	public int getObjectNumber() {
		return id.getObjectNumber();
	}
	
	// Helpers
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
	
	// Handling of block content
	
	/**
	 * Sets the dictionary data of the object.
	 * Old data is replaced by the new one.
	 * 
	 * 
	 * @param s dictionary data
	 */
	
	public void setDictionary(String s) {
		dictBlock.setContent(s);
	}
	
	/**
	 * Sets the payload of the object.
	 * Old data is replaced by the new one.
	 * 
	 * 
	 * @param s payload data
	 */
	public void setPayload(String s) {
		payload.setContent(s);
	}
	
	/**
	 * Adds some dictionary data to the object.
	 * 
	 * 
	 * @param s dictionary data
	 */
	
	public void appendDictionary(String s) {
		dictBlock.append(s);
	}
	
	/**
	 * Adds some payload to the object.
	 * 
	 * 
	 * @param s payload data
	 */
	public void appendPayload(String s) {
		payload.append(s);	
	}
	
	/**
	 * Builds the object string constructed from the different parts.
	 * 
	 * @return object string
	 */
	protected String buildContent() {
		// Output is "n g " then "obj\n", the dictionary, the payload and "endobj\n", for example
		// "5 0 obj\n<<\n...>>\nendobj\n". Without dictionary content the payload is dropped and
		// the object is empty.
		StringBuilder content = new StringBuilder();
		content.append(id.toReference());
		content.append(" ");
		if (dictBlock.hasContent()) {
			// Replaces any earlier block content, so repeated calls give the same text.
			objectBlock.setContent(dictBlock.toFullString());
			if (payload.hasContent()) {
				objectBlock.append(payload.toFullString());
			}
		}
		content.append(objectBlock.toFullString());
		return content.toString();
	}
	
	public String toPdfString() {
		return buildContent();
	}
	
	// Reset
	
	/**
	 * Resets the PdfObject and all its parts so it may be reused..
	 * 
	 */
	public void reset() {
		// Parts are replaced with new instances, so the old parts no longer affect this object.
		id = new ObjectId();
		offset = 0;
		inUse = false;
		objectBlock = new DelimitedBlock("obj\n","endobj\n");
		dictBlock = new DictionaryBlock();
		payload = new PdfText();
	}
}
