/*
 * Fills a Buffer from an XML string with SAX. Nested type elements become nested sub-types, and
 * instance elements become instances of the innermost open type. A stack of ObjectTypes tracks the
 * nesting with the buffer at the bottom: startElement pushes on each type and endElement pops on
 * its close.
 */
package org.daltenia.client.buffer;

import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.daltenia.client.util.parse.SAXParserCreator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BufferParser extends DefaultHandler {

	Buffer m_buffer;

	Stack<ObjectType> m_objectTypeStack = new Stack<ObjectType>();

	public void fillBuffer(Buffer buffer, String xml) {
		m_buffer = buffer;
		// Clearing and reseeding the stack lets one parser fill several buffers in turn.
		m_objectTypeStack.clear();
		m_objectTypeStack.push(m_buffer);
		try {
			SAXParser saxParser = SAXParserCreator.createSAXParser();
			InputSource is = new InputSource(new StringReader(xml));
			saxParser.parse(is, this);
		} catch (Throwable t) {
			// Any setup or parse failure, including SAXException, reaches the caller as an
			// unchecked RuntimeException.
			throw new RuntimeException(t);
		}
	}

	//
	//  events
	//

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Elements other than type never push, so their children attach to the enclosing type.
		ObjectType currentTopObjectType = m_objectTypeStack.lastElement();
		if (qName.equals("type")) {
			String id = attributes.getValue("id");
			ObjectType ot = currentTopObjectType.createNewSubType(id);
			m_objectTypeStack.push(ot);
		} else if (qName.equals("instance")) {
			String id = attributes.getValue("id");
			ObjectInstance oi = currentTopObjectType.createNewInstance(id);
			// Every attribute except id is copied as it stands; for example, instance with id "a"
			// and x "1" gives instance a with attribute x set to "1".
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getQName(i);
				String value = attributes.getValue(i);
				if (name.equals("id")) {
					continue;
				}
				oi.setAttribute(name, value);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals("type")) {
			m_objectTypeStack.pop();
		}
	}

}
