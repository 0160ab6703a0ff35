/*
 * Host stand-in (not app code) for the native expat parser behind android.util.Xml.parse(InputStream,
 * Encoding, ContentHandler), which Robolectric cannot load: the same SAX events (namespace-aware) come
 * from the JDK's SAX parser. Alerts reads its RSS feed through it.
 */
package stubs.host;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader;
		try {
			reader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		reader.setContentHandler(contentHandler);
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(source);
	}
}
