package com.minelix.structural;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects SearchField objects, one per ItemFormat, from an SSField document;
 * unknown element names raise a SAXException.
 */
public class StructuralSearchField extends DefaultHandler {

    private SearchField sf;

    public List<SearchField> lSF;

    private StringBuffer buffer;

    //Flags qui nous permettrons de savoir entre quelles balises on se trouve
    private boolean		inSSField			= false;
    private boolean     inItemFormat		= false;

    private boolean     inDataRequest		= false;
    private boolean     inLabel			    = false;
    private boolean     inOnlineRequest		    = false;

    @Override
    public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException
    {
        //Le buffer est utilisé pour nous aider à récupérer le caractères des différents élements
        //que nous trouverons entre les balise ouvrante et la balise fermante.
        buffer = new StringBuffer();
        //On compare les eléments que nous trouvons pour déterminer s'ils sont pour nous important
        if (qName.equals("SSField")) {
            //Balise racine : on initialise la liste des champs de recherche
            inSSField = true;
            // The list is made when the root opens, so an ItemFormat closing before SSField would
            // hit a null lSF.
            lSF = new LinkedList<SearchField>();

        } else {

            //On initialise à nouveau le buffer de lecture des eléments lus
            buffer = new StringBuffer();

            // Each ItemFormat start makes a new SearchField, so the child values go into the
            // object added at its closing tag.
            if (qName.equals("ItemFormat")) {
                //Nous entrons dans les items. On créé une nouvelle instance d'item
                sf = new SearchField();
                inItemFormat = true; // Nous entrons dans les items


            } else if (qName.equals("DataRequest")) {
                inDataRequest = true;

            } else if (qName.equals("Label")) {
                inLabel = true;

            } else if (qName.equals("OnlineRequest")) {
                inOnlineRequest = true;

            } else {
                throw new SAXException("Balise " + qName + " inconnue.");
            }

        }
    }

    /**
     * No closing tag nulls the buffer here, so the text after one element keeps gathering until
     * the next start tag replaces the buffer.
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        if (qName.equals("SSField")) {
            inSSField = false;

        } else if (qName.equals("ItemFormat")) {
            // The same object is added once per ItemFormat; children closed after it would write
            // into an object already in the list.
            lSF.add(sf);
            inItemFormat = false;

        } else if (qName.equals("DataRequest")) {
            // Récupération de la valeur contenue dans le buffer

            sf.Attribute = buffer.toString();
            // Réinit
            inDataRequest = false;

        } else if (qName.equals("Label")) {

            sf.Label = buffer.toString();
            // Réinit
            inLabel = false;

        } else if (qName.equals("OnlineRequest")) {
            sf.OnlineRequest = buffer.toString();
            // Réinit
            inOnlineRequest = false;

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
