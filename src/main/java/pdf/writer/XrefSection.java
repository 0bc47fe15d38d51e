package pdf.writer;

/**
 * This class represents one xref table. Currently only one xref section is created.<br>
 * 
 * @see PdfDocument
 * @see PdfBlock
 * @see PdfPart
 *
 */
public class XrefSection extends PdfBlock {
	private int firstNumber;
	
	public XrefSection() {
		super();
		reset();
	}
	
	// Handling xref
	private String getBody() {
		return joinLines();
	}
	
	private String buildXref() {
		// The header line gives the starting number and the entry count, which includes the
		// initial free entry.
		return "xref\r\n" + 
				firstNumber+" " +(lines.size())+"\r\n" +
				getBody();
	}
	// Getters & Setters
	public void setFirstNumber(int firstNumber) {
		this.firstNumber = firstNumber;
	}
	
	public String getXref() {
		return buildXref();
	}
	
	/**
	 * Each entry is a fixed-width line: for example, 17, 0, true gives "0000000017 00000 n "
	 * followed by LF, 20 bytes in all.
	 */
	public void addEntry(int offset, int generation, boolean inUse) {
		StringBuilder newItem = new StringBuilder();
		newItem.append(String.format("%010d", offset)); 	
		newItem.append(" ");
		newItem.append(String.format("%05d",generation));
		if (inUse) {
			newItem.append(" n ");
		} else {
			newItem.append(" f ");
		}
		newItem.append("\n");
		lines.add(newItem.toString());
	}
	
	/**
	 *  Reset the Xref Section to avoid accumulating data
	 */
	
	@Override
	public void reset() {
		super.reset();
		// Every section begins with this free entry, so the count in the header includes it.
		addEntry(0,65535,false);
		firstNumber = 0;
	}
}
