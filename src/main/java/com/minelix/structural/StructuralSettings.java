package com.minelix.structural;

import com.minelix.structural.datavalue.DataValue;

import java.security.KeyStore;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills a single AppSettings object from a Settings document; unknown element
 * names raise a SAXException.
 */
public class StructuralSettings extends DefaultHandler {

	private KeyStore.Entry			currentFeed;

	//Objets que nous utiliserons pour mémoriser les paramètres lus
	public AppSettings	appSettings;

	public MenuDefault	md;

	private StringBuffer buffer;

	//Flags qui nous permettrons de savoir entre quelles balises on se trouve
	private boolean		inSettings				= false;
	private boolean		inLanguage				= false;
	private boolean		inTheme					= false;
	private boolean		inGoogleImage	  	    = false;
	private boolean		inDeleteAfterSend  	    = false;

	public StructuralSettings() {

	}

	@Override
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
	{
		//Le buffer est utilisé pour nous aider à récupérer le caractères des différents élements
		//que nous trouverons entre les balise ouvrante et la balise fermante.
		buffer = new StringBuffer();
		//On compare les eléments que nous trouvons pour déterminer s'ils sont pour nous important
		if (qName.equals("Settings")) {
			//Nous sommes entre les balises Settings : on crée l'objet des paramètres
			inSettings = true;
			// A new AppSettings is made only at the Settings start; a child closing before it
			// would hit a null appSettings.
			appSettings = new AppSettings();
		} else if (qName.equals("Language")) {
			inLanguage = true;

		} else if (qName.equals("Theme")) {
			inTheme = true;

		} else if (qName.equals("GoogleImage")) {
			inGoogleImage = true;
		}  else if (qName.equals("DeleteAfterSend")) {
			inDeleteAfterSend = true;
		} else {



			throw new SAXException("Balise " + qName + " inconnue.");
		}
	}

	@Override
	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		// Si on ferme la balise </Settings>, on met le drapeau inSettings à false
		//car nous ne serons plus dans le module settings.
		if (qName.equals("Settings")) {
			inSettings = false;
		} else if (qName.equals("Language")) {
			// Empty text keeps the AppSettings default language instead of storing an empty
			// string.
			if (!buffer.toString().equals("")){
				appSettings.userLanguage = buffer.toString();
			}
			// Réinit
			buffer = null;
			inLanguage = false;
		} else if (qName.equals("Theme")) {
			if (!buffer.toString().equals("")) {
				// Non-empty but non-numeric Theme text makes Integer.valueOf throw, ending the
				// parse; unlike GoogleImage and DeleteAfterSend, it is not checked first.
				appSettings.Theme = Integer.valueOf(buffer.toString());
			}
			// Réinit
			buffer = null;
			inLanguage = false;

		} else if (qName.equals("GoogleImage")) {
			// Values failing the integer check are skipped, leaving the default rather than
			// failing the parse.
			if (DataValue.isInteger(buffer.toString())){
				appSettings.googleImage = Integer.valueOf(buffer.toString());
			}
			// Réinit
			buffer = null;
			inGoogleImage = false;

		} else if (qName.equals("DeleteAfterSend")) {
			if (DataValue.isInteger(buffer.toString())){
				appSettings.deleteAfterSend  = Integer.valueOf(buffer.toString());
			}

			// Réinit
			buffer = null;
			inDeleteAfterSend = false;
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
