package pdf.writer;

/**
 * Contains the parts that describe and identify an object within a PDF document.
 * 
 * 
 *
 */
public class ObjectId extends PdfPart {
	private int objectNumber,
				generation;
	
	public ObjectId() {
		reset();
	}
	
	public void setGeneration(int generation) {
		this.generation = generation;
	}
	
	public void setObjectNumber(int objectNumber) {
		this.objectNumber = objectNumber;
	}
	
	public int getObjectNumber() {
		return objectNumber;
	}
		
	/**
	 * Gives "number generation", for example "5 0"; PdfObject adds " R" for a reference.
	 */
	public String toReference() {
		return Integer.toString(objectNumber)+" "+Integer.toString(generation);
	}
	
	public void reset() {
		objectNumber = 0;
		generation = 0;
	}

	public int getGeneration() {
		return generation;
	}
}
