package pdf.writer;

/**
 * This class describe a dictionary structure within PDF files.
 * 
 * 
 * @see DelimitedBlock
 * 
 */
public class DictionaryBlock extends DelimitedBlock {
	/**
	 * toFullString wraps the content in "<<\n" and ">>\n".
	 */
	public DictionaryBlock () {
		super("<<\n",">>\n");		
	}
}
