package pdf.writer;

/**
 * This class describes an array element within PDF.
 * 
 * 
 * @see DelimitedBlock
 * 
 */
public class ArrayBlock extends DelimitedBlock {
	public ArrayBlock () {
		super("[ ","]");
	}
	
	public void addStrings(String[] strings) {
		int i=0;
		int len = strings.length;
	    while (i < len) {
	        addString(strings[i]);
	        i++;
	    }
	}
	
	public void addString(String s) {
		append(s);
		appendSpace();
	}
}
