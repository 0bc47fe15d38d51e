package pdf.writer;

import java.util.ArrayList;

/**
 * This class represents the object / referenced object table which is
 * the main part of the pdf document.<br>
 * It handles the lookups and direct access to objects.<br>
 * Before strings are provided it handles the correct order and returns only existing
 * objects into the resulting string.
 * 
 * @see PdfDocument
 * @see PdfPart

 */
public class ObjectTable extends PdfBlock {
	
	/**
	 * Objects are kept in insertion order; lookups search by object number, not by position.
	 */
	private ArrayList<PdfObject> entries;
	
	private int offset;
	private int baseNumber;
	private int counter;
	
	public ObjectTable() {
		super();
		reset();
	}
	
	/**
	 * Numbers start at baseNumber + 1 and rise by one per call; reset restarts them.
	 */
	private int nextObjectNumber() {
		counter++;
		return counter+baseNumber;
	}
		
	/**
	 * Walks object numbers 1 through the entry count, so objects numbered above the count are left
	 * out, and a missing number adds an empty line. Offsets start at offset and count Java
	 * characters, not encoded bytes.
	 */
	private String buildBody() {
		int localOffset = offset;
		String objString;
		PdfObject object;
		int number=1;
		while (number<=entries.size()) {
			object = findObject(number);
			if (object != null) {
				objString = object.toPdfString()+"\n";
				object.setOffset(localOffset);
			} else { 
				objString = "";
			}
			lines.add(objString);
			localOffset += objString.length(); 
			
			number++;
		}
		return joinLines();
	}
	
	/**
	 * Builds an object but does not add it to the table; addEntry does that.
	 */
	public PdfObject newObject(int objectNumber, int generation, boolean inUse) {
		PdfObject newObject = new PdfObject();
		newObject.setObjectNumber(objectNumber);
		newObject.setGeneration(generation);
		newObject.setInUse(inUse);
		return newObject;
	}
	
	// Object access
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public void setBaseNumber (int baseNumber) {
		this.baseNumber = baseNumber;
	}
	
	// Getters
	
	public int getBaseNumber () {
		return baseNumber;
	}
	
	public int getObjectCount() {
		return entries.size();
	}
	
	public String getBody() {
		return buildBody();
	}
	
	/**
	 * Like newObject, the result is not added to the table.
	 */
	public PdfObject createNextObject() {
		return newObject(nextObjectNumber(),0, true);
	}
	
	/**
	 * Linear search; returns the first match, or null when no object has this number.
	 */
	public PdfObject findObject(int objectNumber) {
		PdfObject object;
		int i=0;
		int len = entries.size();
	    while (i < len) {
	    	object = entries.get(i);
	    	if (object.getObjectNumber() == objectNumber) {
	    		return object;
	    	}
	        i++;
	    }
		return null;
	}
	
	/**
	 * Adds an object to the object table
	 * 
	 * @param newObject the object to be added to the object table
	 */
	public void addEntry(PdfObject newObject) {
		entries.add(newObject);
	}	
	
	/**
	 * Resets / clears the object table
	 */
	
	@Override
	public void reset() {
		super.reset();
		offset = 0;
		baseNumber = 0;
		counter = 0;
		entries = new ArrayList<PdfObject>();
	}
}
