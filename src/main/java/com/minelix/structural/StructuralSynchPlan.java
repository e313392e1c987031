/*
 * SAX handler that reads an XML synchronization plan into one SynchPlan. Text inside each known
 * element is collected in a buffer between its start and end tags. When the element closes, that
 * text is copied into the matching SynchPlan field. Any tag name outside the six it knows stops
 * parsing with a SAXException, from both the start and the end callback. The Parent element must
 * open before Child, Relation, ChildRelation or SmallChild close, because sp is only created when
 * Parent starts.
 */
package com.minelix.structural;

import java.security.KeyStore;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructuralSynchPlan extends DefaultHandler {

	/**
	 * Parse result: null until a Parent tag starts, and replaced by a new instance at each Parent
	 * start.
	 */
	public SynchPlan sp;
	private boolean inSynchPlan;
	private boolean inParent;
	private boolean inChild;
	private boolean inRelation;
	private boolean inChildRelation;
	private boolean inSmallChild;
	private KeyStore.Entry currentFeed;
	/**
	 * Text of the open element: reset at every start tag and set to null once a field has been
	 * copied, so text after a closing tag is dropped.
	 */
	private StringBuffer buffer;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A fresh buffer per element keeps the text of an earlier sibling out of this element's
		// value.
		buffer = new StringBuffer();

		if (qName.equals("SynchPlan"))
		{
			this.inSynchPlan = true;

		} else if (qName.equals("Parent")) {
			this.sp = new SynchPlan();
			this.inParent = true;
		} else if (qName.equals("Child"))
		{
			this.inChild = true;
		} else if (qName.equals("Relation"))
		{
			this.inRelation = true;
		} else if (qName.equals("ChildRelation"))
		{
			this.inChildRelation = true;
		} else if (qName.equals("SmallChild"))
		{
			this.inSmallChild = true;

		}else {
			throw new SAXException("Balise " + qName + " inconnue.");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equals("SynchPlan")) {
			this.inSynchPlan = false;

		} else if (qName.equals("Parent")) {
			// The buffer holds only the text since the latest start tag, so a field gets its own
			// element's text.
			this.sp.Parent = buffer.toString();
			this.buffer = null;
			this.inParent = false;
		} else if (qName.equals("Child")) {
			this.sp.Child = buffer.toString();
			this.buffer = null;
			this.inChild = false;
		} else if (qName.equals("Relation")) {
			this.sp.Relation = buffer.toString();
			this.buffer = null;
			this.inRelation = false;
		}else if (qName.equals("ChildRelation")) {
			this.sp.ChildRelation = buffer.toString();
			this.buffer = null;
			this.inChildRelation = false;
		}else if (qName.equals("SmallChild")) {
			this.sp.SmallChild = buffer.toString();
			this.buffer = null;
			this.inSmallChild = false;
		} else {
			throw new SAXException("Balise " + qName + " inconnue.");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		String lecture = new String(ch, start, length);
		// SAX may deliver one text node in several chunks, so chunks are appended rather than
		// assigned; with no open field element the text is ignored.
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
