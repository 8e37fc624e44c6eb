/*
 * Loads an XML file fully into memory as a list of byte values and scans it with a pull parser for
 * include tags. Each include tag is rewritten in place into a comment, and the named file is
 * opened as a nested XmlInputStream. read() then streams the main bytes, and at each recorded
 * position just after a rewritten tag it drains the nested stream before continuing. Consumers
 * therefore see one document with includes expanded recursively, each wrapped in an
 * addedFromInclude element. All scanning happens in the constructor; read() only walks the
 * prepared list and nested streams in order.
 */
package eg.xml;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reading XML files that can be:
 * - encrypted AND/OR compressed,
 * - large, with include files.
 * 
 * Reads data to memory, includes other XML files.
 * Encrypted file must have ".crp", zipped *.zip.
 */
public class XmlInputStream extends InputStream {
	/** Key for decrypting ".crp" files */
	public static final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER";
	/**
	 * Index in data of the next byte that read() returns.
	 */
	private int pointer = 0;
	/**
	 * Index into includeList of the next include to splice; read() advances it as each nested
	 * stream ends.
	 */
	private int nextInclude = -1;	// -1: no include pending
	/**
	 * Holds one byte value (0-255) per element. The list is shared with the parser's
	 * ListInputStream and patched in place when include tags become comments.
	 */
	private final ArrayList<Integer> data = new ArrayList<>();
	/**
	 * Built in document order, so locations ascend and read() can serve them one after another.
	 */
	private final ArrayList<IncludeFile> includeList = new ArrayList<>();
	/**
	 * Create XML data input stream reader for file.
	 * Full XML data is read into memory,
	 * and zip/crypt keywords recognized from filename.
	 * 
	 * @param xmlFile XML file with/without crypt ("XXX.xml.crp")/zip ("XXX.xml.zip") keywords in filename
	 * @throws Exception
	 */
	public XmlInputStream(File xmlFile) throws Exception {
		// A top-level file gets no addedFromInclude wrapper.
		this(xmlFile, null);
	}
	
	/**
	 * Create XML data input stream reader for file with includes.
	 * Each &lt;include name="..."/&gt; tag is turned into a comment
	 * and the content of the named file is read after it.
	 * 
	 * @param xmlFile XML file with/without crypt ("XXX.xml.crp")/zip ("XXX.xml.zip") keywords in filename
	 * @param startIncludeName if this is included file, its name (can have zip/crypted name)
	 * @throws Exception
	 */
	public XmlInputStream(File xmlFile, String startIncludeName) throws Exception {
		InputStream xmlData = null;
		// A nested file is found through the main file passed down, not through the including
		// file, so every level resolves names against the same directory or zip.
		if (startIncludeName != null) xmlData = getInputStream(xmlFile, startIncludeName);
		else xmlData = getInputStream(xmlFile, xmlFile.getName());	// simplest case
		if (startIncludeName != null) {
			String tmp = "\n<addedFromInclude>\n";
			for (int i = 0; i < tmp.length(); i ++) {
				data.add((int) tmp.charAt(i));
			}
		}
		int dataIn = 0;
		// Reads one byte per call until end of stream, so the whole file is held in memory.
		while ((dataIn = xmlData.read()) >= 0) {
			data.add(dataIn);
		}
		xmlData.close();
		if (startIncludeName != null) {
			String tmp = "\n</addedFromInclude>";
			for (int i = 0; i < tmp.length(); i ++) {
				data.add((int) tmp.charAt(i));
			}
		}
		
		XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
		XmlPullParser xmlReader = xmlFactoryObject.newPullParser();
		// Reads the same list object, so getIndex tells how many bytes the parser has consumed.
		ListInputStream listStream = new ListInputStream(data);
		xmlReader.setInput(listStream, "UTF-8");
		try {
			while (xmlReader.getEventType() != XmlPullParser.END_DOCUMENT) {
				// find includes
				if (xmlReader.getEventType() == XmlPullParser.START_TAG) {
					String nameString = xmlReader.getName();
					if (nameString.equals("include")) {
						for (int i = 0; i < xmlReader.getAttributeCount(); i ++) {
							String key = xmlReader.getAttributeName(i);
							String val = xmlReader.getAttributeValue(i);
							if (key.equals("name")) {
								// get tag beginning/end
								int oldListIndex = listStream.getIndex();
								Bounds bounds = new Bounds();
								verifyTag(oldListIndex, bounds, val);
								// turn the include tag into a comment: <!-- ... -->
								data.set(bounds.end - 2, (int) '-');
								data.set(bounds.end - 3, (int) '-');
								data.set(bounds.begin + 1, (int) '!');
								data.set(bounds.begin + 2, (int) '-');
								data.set(bounds.begin + 3, (int) '-');
								// ... load XML from file (val)
								try {
									// inserted just after the include tag's own '>'
									includeList.add(new IncludeFile(bounds.end, new XmlInputStream(xmlFile, val)));
								} catch (Exception e) {
									// A failed include is logged and skipped; its tag stays a
									// comment and nothing is inserted.
									e.printStackTrace();
								}
							}
						}
					}
				}
				xmlReader.next();
			}
		} catch (Exception e) {
			// Any parse error ends the include scan. Includes found so far are kept, and the
			// remaining data is served unchanged.
			int lineNr = xmlReader.getLineNumber();
			if (startIncludeName != null) lineNr -= 2;
			Log.d("XmlInputStream.init", String.format("XML (%s - %s) line: %d\n", xmlFile.getName(), startIncludeName, lineNr));
			e.printStackTrace();
		}
		// Turns on splicing in read() only when at least one include was found.
		if (includeList.isEmpty() == false) nextInclude = 0;
		pointer = 0;
	}
	
	/**
	 * Check if tag returned by parser is correct
	 * @param tagIndex start index
	 * @param bounds {@link Bounds} of tag
	 * @param includeName name to be included in tag
	 * @return true when tag includes this name
	 */
	private boolean verifyTag(int tagIndex, Bounds bounds, String includeName) {
		// Scans left from tagIndex to the nearest '<' and right to the following '>', leaving end
		// one past '>' for subList. If that text lacks "include" or the name, the parser's index
		// was past the tag. The method then retries from the character before this tag's '<',
		// moving one tag to the left per call.
		bounds.begin = tagIndex;
		while (data.size() > bounds.begin && data.get(bounds.begin) != '<') {
			bounds.begin --;
		}
		bounds.end = bounds.begin;
		while (data.size() > bounds.end && data.get(bounds.end) != '>') {
			bounds.end ++;
		}
		bounds.end++;	// bounds at begin/end +1 when "subList" called on data
		StringBuilder logMe = new StringBuilder();
		for (int jj : data.subList(bounds.begin, bounds.end)) {
			logMe.append((char) jj);
		}
		boolean verify = logMe.toString().contains("include") &&
				logMe.toString().contains(includeName);
		if (!verify) {
			Log.w("XmlInputStream.verifyTag", "Tag: \"" + logMe.toString().replace('\n', 'n') +
					"\"; incorrect: " + includeName
					);
			if (bounds.begin > 0) {
				verify = verifyTag(bounds.begin - 1, bounds, includeName);
			}
		}
		return verify;
	}
	
	/**
	 * Serves data in order. When pointer reaches the next include's location, bytes come from that
	 * nested stream until it returns -1; the next include then becomes current and the byte at
	 * pointer is served. Example: data "AB" with an include "xy" at location 1 yields A, x, y, B.
	 */
	@Override
	public int read() throws IOException {
		int out = -1;
		if (pointer >= data.size()) return out;
		if (nextInclude != -1 && includeList.get(nextInclude).location == pointer) {
			out = includeList.get(nextInclude).stream.read();
			if (out < 0) {
				nextInclude ++;
				if (nextInclude >= includeList.size()) {
					nextInclude = -1;
				}
			}
		}
		if (out < 0) out = data.get(pointer ++);
		return out;
	}
	
	/**
	 * Open inputStream for:
	 * 
	 * - encrypted data (file name ends with ".crp"),
	 * 
	 * - zip entry (file name contains ".zip"), entry name with ".crp"/".zip" ending removed,
	 * 
	 * - plain text XML in the directory of the file (filename only)
	 * 
	 * @param file main XML file
	 * @param entryName file name in the same directory, or zip entry name
	 * @return inputstream for reading rest of data
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	private InputStream getInputStream(File file, String entryName) throws FileNotFoundException, Exception {
		// Whether to decrypt or unzip is decided from the main file's name, while entryName only
		// picks what to open. Suffixes are stripped .crp first, then .zip. For a main file
		// "ui.xml.zip.crp", both flags are set, the main file is decrypted and unzipped, and the
		// entry "ui.xml" is read. A plain main file opens the stripped name beside it, while an
		// encrypted, unzipped main file opens the unstripped name beside it.
		InputStream zipOrCrypt = null;
		File named = new File(file.getAbsoluteFile().getParent(), entryName);
		if (entryName.endsWith(".crp")) entryName = entryName.substring(0, entryName.length() - 4);
		/**
		 * true when the file is encrypted (name ends with ".crp")
		 */
		boolean encrypted = file.getName().endsWith(".crp");

		if (entryName.endsWith(".zip")) entryName = entryName.substring(0, entryName.length() - 4);
		boolean zip = file.getName().contains(".zip");
		
		if (!(zip || encrypted)) {
			// simplest case: read std inputstream
			return new FileInputStream(file.getAbsoluteFile().getParent() + "/" + entryName);
		}

		// a zip holds the entry; an encrypted file is the named one beside the main file
		zipOrCrypt = new FileInputStream(zip ? file : named);

		if (encrypted) {
			zipOrCrypt = new CryptInputStream(zipOrCrypt, CRYPT_KEY);
		}
		// inputStream now crypt, or zip..., or text

		if (zip) {
			// Walks entries until one's name equals the stripped entryName; the returned stream
			// then yields only that entry's bytes. Reaching the end instead closes the zip and
			// throws.
			ZipInputStream zi = new ZipInputStream(zipOrCrypt);
			ZipEntry ze;
			do {
				ze = zi.getNextEntry();
				if (ze == null) {
					zi.close();
					throw new Exception(String.format("Zip entry: %s not found in file: %s",
							entryName, file.getName()));
				}
			} while (ze.getName().equals(entryName) == false);
			// ze is correct, construct inputStream
			return zi;
		}
		return zipOrCrypt;
	}

	/**
	 * Tag span in data: begin is at '<', and end is one past '>' (exclusive).
	 */
	private static class Bounds {
		public int begin = 0;
		private int end = 0;
	}
	
	/**
	 * location is the data index just after the rewritten tag, where the stream's bytes are
	 * inserted.
	 */
	private static class IncludeFile {
		int location;
		InputStream stream;
		IncludeFile(int loc, InputStream inputStream) {
			location = loc;
			stream = inputStream;
		}
	}

	/**
	 * Input stream capable of reading ArrayList.
	 */
	private static class ListInputStream extends InputStream {
		/**
		 * The same list as the outer data, read live.
		 */
		private final ArrayList<Integer> streamData;
		private int index = 0;
		ListInputStream(ArrayList<Integer> data) {
			streamData = data;
		}
		@Override
		public int read() throws IOException {
			if (index >= streamData.size()) return -1;
			return streamData.get(index ++);
		}
		/** One byte a call, so the parser reads no further than the tag it reports and getIndex is just past it */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			int out = read();
			if (out < 0) return -1;
			b[off] = (byte) out;
			return 1;
		}
		/**
		 * Number of bytes handed to the parser so far.
		 */
		int getIndex() {
			return index;
		}
	}
}
