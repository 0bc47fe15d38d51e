package pdf.writer;

/**
 * This class describes a PDF block, the block has a prefix and suffix 
 * 
 * 
 */
public class DelimitedBlock extends PdfPart {
	protected StringBuilder buffer; //Content of the block
	private final String prefix;
	private final String suffix;
	
	/**
	 * Prefix and suffix are fixed; only the content between them changes.
	 */
	public DelimitedBlock (String prefix, String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
		clear();
	}
	
	/**
	 * Appends a string to the current content of the block
	 * 
	 * @param s the string to be appended to the block
	 */
	public void append(String s) {
		buffer.append(s);
	}
	
	/**
	 * Sets the content of the block, previous content is lost
	 * 
	 */
	public void setContent(String s) {
		clear();
		buffer.append(s);
	}
	
	/**
	 * Clears the content of the block
	 * 
	 */
	public void clear() {
		// Replaces the builder rather than truncating it, so the content starts empty.
		buffer = new StringBuilder();
	}
	
	/**
	 * Fetches the content of the block to a string
	 * 
	 * @return the content of the block as a string
	 */
	public String getContent() {
		return buffer.toString();
	}
	
	/**
	 * Looks if the block contains data 
	 * 
	 * @return true if the block contains data otherwise false
	 */
	public boolean hasContent() {
		// The prefix and suffix do not count, so a block holding only its delimiters reports no
		// content.
		return (buffer.length()>0);
	}
	
	/**
	 * Fetches the delimited content of the block.
	 * 
	 * @return the content of the block including the prefix and suffix of the block
	 */
	public String toFullString() {
		// Returned even when the content is empty, giving just the delimiters.
		return prefix + buffer.toString() + suffix;
	}
	
	/**
	 * Appends a newline to the content of the block
	 * 
	 */
	public void appendNewline() {
		buffer.append("\n");		
	}
	
	/**
	 * Appends a space to the content of the block
	 * 
	 */
	public void appendSpace() {
		buffer.append(" ");		
	}
}
