package com.minelix.structural;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns a FWProvider document into Provider objects collected in lProviders; any
 * element name not listed below makes the parse fail with a SAXException.
 */
public class StructuralProvider extends DefaultHandler {

	private KeyStore.Entry		currentFeed;

	//Objets que nous utiliserons pour mémoriser les fournisseurs lus
	public List<Provider> lProviders;

	private Provider pp;

	private StringBuffer buffer;

	//Flags qui nous permettrons de savoir entre quelles balises on se trouve
	private boolean		inFWProvider		= false;
	private boolean		inProvider			= false;
	private boolean		inTag				= false;
	private boolean		inName				= false;
	private boolean		inUrl				= false;
	private boolean		inType				= false;
	private boolean		inPreferred			= false;
	private boolean		inStructure			= false;

	public StructuralProvider() {
	}

	@Override
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
	{
		//Le buffer est utilisé pour nous aider à récupérer le caractères des différents élements
		//que nous trouverons entre les balise ouvrante et la balise fermante.
		buffer = new StringBuffer();
		//On compare les eléments que nous trouvons pour déterminer s'ils sont pour nous important
		if (qName.equals("FWProvider")) {
			//Balise racine : on initialise la liste des fournisseurs
			inFWProvider = true;
			// The list is created only when the root opens, so a document without a FWProvider
			// root leaves lProviders null and the first closing Provider throws.
			lProviders = new ArrayList<Provider>();
		} else if (qName.equals("Provider")) {
			//Nous entrons dans les items. On créé une nouvelle instance d'item
			pp = new Provider();
			// pp is replaced at each Provider start, so child values read before the first
			// Provider start would hit a null pp.
			inProvider = true; // Nous entrons dans les items
		} else {
			//On initialise à nouveau le buffer de lecture des eléments lus
			buffer = new StringBuffer();
			if (qName.equals("Tag")) {
				inTag = true;
			} else if (qName.equals("Name")) {
				inName = true;
			} else if (qName.equals("Url")) {
				inUrl = true;
			} else if (qName.equals("Preferred")) {
				inPreferred = true;
			} else if (qName.equals("Structure")) {
				inStructure = true;
			} else if (qName.equals("Type")) {
				inType = true;
			} else {
				throw new SAXException("Balise " + qName + " inconnue.");
			}
		}
	}

	@Override
	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		if (qName.equals("FWProvider")) {
			inFWProvider = false;
		} else if (qName.equals("Provider")) {
			// Réinitialisation des variables
			lProviders.add(pp);
			// Setting the buffer to null makes characters() drop text between elements until the
			// next start tag makes a new buffer.
			buffer = null;
			inProvider = false;

		} else if (qName.equals("Tag")) {
			// Récupération de la valeur contenue dans le buffer
			pp.Tag = buffer.toString();
			// Réinit
			buffer = null;
			inTag = false;
		} else if (qName.equals("Name")) {

			// Unlike the other fields, the buffer is not nulled here, so whitespace after the Name
			// closing tag keeps being appended until the next start tag replaces it.
			pp.Name = buffer.toString();
			// Réinit
			inName = false;
		} else if (qName.equals("Url")) {
			pp.Url = buffer.toString();
			// Réinit
			buffer = null;
			inUrl = false;
		} else if (qName.equals("Preferred")) {
			// Boolean.valueOf gives true only for "true" in any case; any other text, including
			// surrounding whitespace, gives false.
			pp.Preferred = Boolean.valueOf(buffer.toString());
			// Réinit
			buffer = null;
			inPreferred = false;
		} else if (qName.equals("Structure")) {
			pp.Structure = buffer.toString();
			// Réinit
			buffer = null;
			inPreferred = false;
		} else if (qName.equals("Type")) {
			// Integer.parseInt throws NumberFormatException on empty or padded text such as " 3",
			// which ends the whole parse.
			pp.Type = Integer.parseInt(buffer.toString());
			// Réinit
			buffer = null;
			inType = false;

		} else {
			throw new SAXException("Balise " + qName + " inconnue.");
		}
	}

	/**
	 * SAX may split one text node over several calls, so the text is appended rather than
	 * assigned.
	 */
	@Override
	public void characters( char[] ch, int start, int length ) throws SAXException
	{
		// On remplit le buffer. La méthode characters étant susceptible d'être appelée
		//plusieurs fois de suite pour une seule et même balise
		String lecture = new String(ch, start, length);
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
