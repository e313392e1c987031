package com.minelix.structural;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds Relation objects into lR from a RelationDefinition document; unknown
 * element names stop the parse with a SAXException.
 */
public class StructuralRelation extends DefaultHandler {

	//Objets que nous utiliserons pour mémoriser les relations lues
	public LinkedList<Relation> lR;
	private Relation	r;

	private StringBuffer buffer;

	//Flags qui nous permettrons de savoir entre quelles balises on se trouve
	private boolean		inRelationDefinition	= false;
	private boolean		inRelation				= false;
	private boolean		inRelationType			= false;
	private boolean		inRelationTag			= false;
	private boolean		inName					= false;
	private boolean		inElementTypeSource		= false;
	private boolean		inInheritFromSource		= false;
	private boolean		inElementTypeTarget		= false;
	private boolean		inInheritFromTarget		= false;
	private boolean		inColumnSource			= false;
	private boolean		inColumnTarget			= false;

	public StructuralRelation() {
	}

	@Override
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
	{
		//Le buffer est utilisé pour nous aider à récupérer le caractères des différents élements
		//que nous trouverons entre les balise ouvrante et la balise fermante.
		buffer = new StringBuffer();
		//On compare les eléments que nous trouvons pour déterminer s'ils sont pour nous important
		if (qName.equals("RelationDefinition")) {
			//Balise racine : on initialise la liste des relations
			inRelationDefinition = true;
			// lR exists only after the root opens; a Relation closing before it would throw a
			// NullPointerException.
			lR = new LinkedList<Relation>();
		} else {
			//On initialise à nouveau le buffer de lecture des eléments lus
			buffer = new StringBuffer();
			if (qName.equals("Relation")) {
				//Nous entrons dans les items. On créé une nouvelle instance d'item
				r = new Relation();
				// A fresh Relation per Relation start means each added object holds only its own
				// children's values.
				inRelation = true; // Nous entrons dans les items
			} else if (qName.equals("RelationType")) {
				inRelationType = true;
			} else if (qName.equals("RelationTag")) {
				inRelationTag = true;
			} else if (qName.equals("Name")) {
				inName = true;
			} else if (qName.equals("ElementTypeSource")) {
				inElementTypeSource = true;
			} else if (qName.equals("InheritFromSource")) {
				inInheritFromSource = true;
			} else if (qName.equals("ElementTypeTarget")) {
				inElementTypeTarget = true;
			} else if (qName.equals("InheritFromTarget")) {
				inInheritFromTarget = true;
			} else if (qName.equals("ColumnSource")) {
				inColumnSource = true;
			} else if (qName.equals("ColumnTarget")) {
				inColumnTarget = true;
			} else {
				throw new SAXException("Balise " + qName + " inconnue.");
			}
		}
	}

	@Override
	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		// Closing tags here never null the buffer, so the buffer created by the latest start tag
		// keeps gathering text until another start tag replaces it.
		if (qName.equals("RelationDefinition")) {
			inRelationDefinition = false;

		} else if (qName.equals("Relation")) {
			lR.add(r);
			// Réinitialisation des variables
			inRelation = false;

		} else if (qName.equals("RelationType")) {
			// Récupération de la valeur contenue dans le buffer
			r.Type = Integer.parseInt(buffer.toString());
			// Réinit
			inRelationType = false;
		} else if (qName.equals("RelationTag")) {

			r.Tag = buffer.toString();
			// Réinit
			inRelationTag = false;
		} else if (qName.equals("Name")) {
			r.Name = buffer.toString();
			// Réinit
			inName = false;

		} else if (qName.equals("ElementTypeSource")) {
			r.ElmtTypeTagSource = buffer.toString();
			// Réinit
			inElementTypeSource = false;

		} else if (qName.equals("InheritFromSource")) {
			// Only "true", ignoring case, becomes true; anything else, including missing text,
			// becomes false.
			r.InheritCopyDeleteFromSource = Boolean.valueOf(buffer.toString());
			// Réinit
			inInheritFromSource = false;

		} else if (qName.equals("ElementTypeTarget")) {
			r.ElmtTypeTagTarget = buffer.toString();
			// Réinit
			inElementTypeTarget = false;
		} else if (qName.equals("InheritFromTarget")) {
			r.InheritCopyDeleteFromTarget = Boolean.valueOf(buffer.toString());
			// Réinit
			inInheritFromTarget = false;
		} else if (qName.equals("ColumnSource")) {
			r.ColumnSource = buffer.toString();
			// Réinit
			inColumnSource = false;
		} else if (qName.equals("ColumnTarget")) {
			r.ColumnTarget = buffer.toString();
			// Réinit
			inColumnTarget = false;
		} else {
			throw new SAXException("Balise " + qName + " inconnue.");
		}
	}

	@Override
	public void characters( char[] ch, int start, int length ) throws SAXException
	{
		// On remplit le buffer. La méthode characters étant susceptible d'être appelée
		//plusieurs fois de suite pour une seule et même balise
		String lecture = new String(ch, start, length);
		// The buffer is never null in this handler once an element has started, but the check
		// protects calls made before any start tag.
		if ( buffer != null){
			buffer.append( lecture);
		}
	}

	@Override
	public void startDocument() throws SAXException
	{
		System.out.println( "Début du parsing" );

	}

	@Override
	public void endDocument() throws SAXException
	{
		System.out.println( "Fin du parsing" );
		System.out.println( "Resultats du parsing" );

	}

}
