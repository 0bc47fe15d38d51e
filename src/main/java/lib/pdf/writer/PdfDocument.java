/*
 * Builds a PDF in memory on top of pdf.writer.PdfDocument, with every page sharing one media box
 * of width by height. Objects are numbered in creation order, so the catalog and pages tree come
 * before the default font and the first page's page and content objects. drawText and drawImage
 * append content-stream operators to the current page and record the fonts and images it uses.
 * render then writes the catalog, page, content and pages-tree dictionaries from that state and
 * returns the built document, so it must come after all drawing.
 */
package lib.pdf.writer;

import android.graphics.Bitmap;

import pdf.writer.ArrayBlock;
import pdf.writer.Ascii85OutputStream;
import pdf.writer.DictionaryBlock;
import pdf.writer.PdfObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes pages of text and images as a PDF document. Coordinates are in points with
 * the origin at the bottom left of the page; images are placed by their bottom left
 * corner. The catalog is object 1 and the pages tree object 2.
 */
public class PdfDocument {

	private final pdf.writer.PdfDocument document;
	private final PdfObject catalog;
	private final PdfObject pagesTree;
	private final int width;
	private final int height;
	private final List<Page> pages = new ArrayList<Page>();
	private final Map<String, Font> fonts = new LinkedHashMap<String, Font>();
	private Page currentPage;
	private Font currentFont;
	private int imageCount;

	public PdfDocument(int width, int height) {
		this.width = width;
		this.height = height;
		document = new pdf.writer.PdfDocument();
		catalog = addObject();
		pagesTree = addObject();
		setFont("Type1", "Helvetica");
		newPage();
	}

	private PdfObject addObject() {
		PdfObject object = document.createNextObject();
		document.addObject(object);
		return object;
	}

	public void setFont(String subtype, String baseFont) {
		String key = subtype + "/" + baseFont;
		Font font = fonts.get(key);
		if (font == null) {
			// Font resource names follow creation order: F1 is the default Helvetica and F2 the
			// next distinct pair of subtype and base font. Asking again for a known pair reuses
			// its object and name.
			font = new Font("F" + (fonts.size() + 1), addObject());
			font.object.setDictionary("/Type /Font\n/Subtype /" + subtype + "\n/BaseFont /" + baseFont
					+ "\n/Encoding /WinAnsiEncoding\n");
			fonts.put(key, font);
		}
		currentFont = font;
	}

	public void newPage() {
		currentPage = new Page(addObject(), addObject());
		pages.add(currentPage);
	}

	public int getPageCount() {
		return pages.size();
	}

	public void selectPage(int index) {
		currentPage = pages.get(index);
	}

	public void drawText(int x, int y, int size, String text) {
		// A font joins a page's resources only when text is drawn with it, so a page without text
		// gets an empty /Font dictionary.
		currentPage.fonts.put(currentFont.name, currentFont.object);
		currentPage.content.append("BT\n/" + currentFont.name + " " + size + " Tf\n" + x + " " + y + " Td\n("
				+ escape(text) + ") Tj\nET\n");
	}

	public void drawImage(int x, int y, int w, int h, Bitmap bitmap) {
		// Image names are counted across the whole document (Im1, Im2 and so on), so they stay
		// unique even when selectPage returns to an earlier page.
		String name = "Im" + (++imageCount);
		PdfObject image = addObject();
		String data = encodeImage(bitmap);
		ArrayBlock filter = new ArrayBlock();
		// PDF applies decode filters in array order, so ASCII85 decoding comes first, undoing
		// encodeImage, which deflates first and Ascii85-encodes last.
		filter.addStrings(new String[] {"/ASCII85Decode", "/FlateDecode"});
		image.appendDictionary("/Type /XObject\n/Subtype /Image\n/Width " + bitmap.getWidth() + "\n/Height "
				+ bitmap.getHeight() + "\n/ColorSpace /DeviceRGB\n/BitsPerComponent 8\n");
		image.appendDictionary("/Filter " + filter.toFullString() + "\n/Length " + data.length() + "\n");
		image.appendPayload(data + "\n");
		currentPage.images.put(name, image);
		// The cm matrix scales the unit image square to w by h and moves it to (x,y), so
		// drawImage(50,100,200,150,...) covers 50 to 250 across and 100 to 250 up.
		currentPage.content.append("q\n" + w + " 0 0 " + h + " " + x + " " + y + " cm\n/" + name + " Do\nQ\n");
	}

	public String render() {
		catalog.setDictionary("/Type /Catalog\n/Pages " + pagesTree.getReference() + "\n");
		ArrayBlock kids = new ArrayBlock();
		ArrayBlock mediaBox = new ArrayBlock();
		// The media box is set only on the pages tree, so every page inherits the same size.
		mediaBox.addStrings(new String[] {"0", "0", Integer.toString(width), Integer.toString(height)});
		for (Page page : pages) {
			kids.addString(page.object.getReference());
			DictionaryBlock resources = new DictionaryBlock();
			resources.append("/Font " + namedReferences(page.fonts));
			if (!page.images.isEmpty()) {
				resources.append("/XObject " + namedReferences(page.images));
			}
			page.object.setDictionary("/Type /Page\n/Parent " + pagesTree.getReference() + "\n/Resources "
					+ resources.toFullString() + "/Contents " + page.contentObject.getReference() + "\n");
			String content = page.content.toString();
			page.contentObject.setDictionary("/Length " + content.length() + "\n");
			page.contentObject.setPayload(content + "\n");
		}
		pagesTree.setDictionary("/Type /Pages\n/Kids " + kids.toFullString() + "\n/Count " + pages.size()
				+ "\n/MediaBox " + mediaBox.toFullString() + "\n");
		return document.build();
	}

	private static String namedReferences(Map<String, PdfObject> objects) {
		DictionaryBlock dictionary = new DictionaryBlock();
		for (Map.Entry<String, PdfObject> entry : objects.entrySet()) {
			dictionary.append("/" + entry.getKey() + " " + entry.getValue().getReference() + "\n");
		}
		return dictionary.toFullString();
	}

	private static String escape(String text) {
		// Backslashes are doubled first, so the backslashes added before parentheses are not
		// doubled again; the text a(b) becomes a\(b\).
		return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	/**
	 * The pixels as 8-bit RGB rows from the top, deflated and then Ascii85-encoded.
	 */
	private static String encodeImage(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] rgb = new byte[pixels.length * 3];
		for (int i = 0; i < pixels.length; i++) {
			// Each int is ARGB, and the shift plus byte cast keeps red, green and blue and drops
			// alpha; 0xFF102030 gives 0x10, 0x20, 0x30.
			rgb[i * 3] = (byte) (pixels[i] >> 16);
			rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
			rgb[i * 3 + 2] = (byte) pixels[i];
		}
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		try {
			DeflaterOutputStream out = new DeflaterOutputStream(new Ascii85OutputStream(encoded));
			out.write(rgb);
			out.close();
			// ISO-8859-1 maps each byte to one char, so data.length() in drawImage equals the
			// encoded byte count.
			return encoded.toString("ISO-8859-1");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static class Font {
		final String name;
		final PdfObject object;

		Font(String name, PdfObject object) {
			this.name = name;
			this.object = object;
		}
	}

	private static class Page {
		final PdfObject object;
		final PdfObject contentObject;
		final StringBuilder content = new StringBuilder();
		final Map<String, PdfObject> fonts = new LinkedHashMap<String, PdfObject>();
		final Map<String, PdfObject> images = new LinkedHashMap<String, PdfObject>();

		Page(PdfObject object, PdfObject contentObject) {
			this.object = object;
			this.contentObject = contentObject;
		}
	}
}
