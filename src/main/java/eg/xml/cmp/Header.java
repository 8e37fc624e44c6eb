/*
 * Walks a header element's children on the shared XML reader and creates a DefineMemory, with the
 * ReadManager given at construction, for each memory element.
 */
package eg.xml.cmp;

import eg.protocol.ReadManager;
import eg.xml.AttributeXmlInterface;
import eg.xml.AttributeXmlStandard;

import org.xmlpull.v1.XmlPullParser;

public class Header implements AttributeXmlInterface {
    public static final String XML_NAME = "header";

    private final ReadManager readManager;

    public Header(ReadManager rm) {
        readManager = rm;
    }

    @Override
    public void setFromXmlAttribute(AttributeXmlStandard std) {
        // Returns on the header end tag or at the end of the document, leaving the reader there;
        // any exception prints the XML line to standard error and ends the walk.
        try {
            for (; ; ) {
                int ev = std.xmlReader.getEventType();

                if (ev == XmlPullParser.END_DOCUMENT)
                    return;

                if (ev == XmlPullParser.START_TAG) {
                    String xmlName = std.xmlReader.getName();
                    AttributeXmlStandard a = new AttributeXmlStandard(std);

                    if (xmlName.equals(DefineMemory.getXmlName())) {
                        // The DefineMemory constructor does the registering; getMem only logs the
                        // result.
                        new DefineMemory(a, readManager).getMem();
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    if (std.xmlReader.getName().equals(XML_NAME)) {
                        return;
                    }
                }

                std.xmlReader.next();
            }
        } catch (Exception e) {
            System.err.printf("XML line: %d\n", std.xmlReader.getLineNumber());
            e.printStackTrace();
        }
    }
}
