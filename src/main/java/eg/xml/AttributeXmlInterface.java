/*
 * Implementers configure themselves from attributes already parsed into an AttributeXmlStandard.
 */
package eg.xml;

public interface AttributeXmlInterface {
	public void setFromXmlAttribute(AttributeXmlStandard inputElement);
}
