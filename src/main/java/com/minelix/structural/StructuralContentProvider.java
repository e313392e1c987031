/*
 * Parses an XML description of content providers with SAX into lContentProvider. The root
 * FWContentProvider element starts a new list, and each Provider element starts an entry that is
 * appended when it closes. The text of its Tag, Name, ElmtType and Uri children is gathered in a
 * buffer and copied into that entry. Any other element name raises a SAXException, on opening or
 * closing.
 */
package com.minelix.structural;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructuralContentProvider extends DefaultHandler {

	public List<FWContentProvider> lContentProvider;

	private FWContentProvider cp;

	private KeyStore.Entry currentFeed;

	private boolean inFWContentProvider;
	private boolean inProvider;
	private boolean inTag;
	private boolean inName;
	private boolean inElmtType;
	private boolean inUri;

	private StringBuffer buffer;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// A fresh buffer at every start keeps text from earlier elements out of the current field.
		buffer = new StringBuffer();
		if (qName.equals("FWContentProvider")) {

			lContentProvider = new ArrayList<FWContentProvider>();
			inFWContentProvider = true;

		} else if (qName.equals("Provider")) {
			// Tag, Name, ElmtType and Uri must sit inside a Provider, since cp is only assigned
			// here.
			cp = new FWContentProvider();
			inProvider = true;
		} else {
			buffer = new StringBuffer();
			if (qName.equals("Tag")) {
				inTag = true;
			} else if (qName.equals("Name")) {
				inName = true;
			} else if (qName.equals("ElmtType")) {
				inElmtType = true;
			} else if (qName.equals("Uri")) {
				inUri = true;
			} else {
				throw new SAXException("Balise " + qName + " inconnue.");
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equals("FWContentProvider")) {
			inFWContentProvider = false;
		} else if (qName.equals("Provider")) {
			lContentProvider.add(cp);
			buffer = null;
			inProvider = false;
		} else if (qName.equals("Tag")) {
			cp.Tag = buffer.toString();
			buffer = null;
			inTag = false;
		} else if (qName.equals("Name")) {
			cp.Name = buffer.toString();
			inName = false;
		} else if (qName.equals("ElmtType")) {
			cp.ElmtType = buffer.toString();
			inElmtType = false;
		} else if (qName.equals("Uri")) {
			cp.Uri = buffer.toString();
			buffer = null;
			inUri = false;
		} else {
			throw new SAXException("Balise " + qName + " inconnue.");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String lecture = new String(ch, start, length);
		// SAX may deliver an element's text in several chunks, so they are appended rather than
		// assigned.
		if (buffer != null)
			buffer.append(lecture);
	}

	@Override
	public void startDocument() throws SAXException {
		System.out.println("Début du parsing");
	}

	@Override
	public void endDocument() throws SAXException {
		System.out.println("Fin du parsing");
		System.out.println("Resultats du parsing");
	}
}
