package pdf.writer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ascii85OutputStreamTest {
    @Test
    public void encodesGroupsZerosAndTail() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Ascii85OutputStream a85 = new Ascii85OutputStream(out);
        a85.write("Man ".getBytes("ISO-8859-1"));
        a85.write(new byte[4]);
        a85.write('s');
        a85.close();
        assertEquals("9jqo^zEr~>", out.toString("ISO-8859-1").replace("\n", ""));
    }
}
