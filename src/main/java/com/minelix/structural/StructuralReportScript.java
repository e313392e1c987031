package com.minelix.structural;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads a ReportScript document into a list of ReportCondition objects, one per
 * Control element.
 */
public class StructuralReportScript extends DefaultHandler {


    public LinkedList<ReportCondition> lRC;
    private ReportCondition rC;

    private StringBuffer buffer;

    //Flags qui nous permettrons de savoir entre quelles balises on se trouve
    private boolean		inReportScript	        = false;
    private boolean     inControl	            = false;
    private boolean     inType	                = false;
    private boolean     inSelectedField	        = false;
    private boolean		inCondition				= false;
    private boolean		inValue					= false;
    private boolean		inFieldEventOwner  	    = false;


    /**
     * Unknown names are ignored when they open, but they still replace the buffer, and endElement
     * rejects them when they close.
     */
    @Override
    public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException
    {
        //Le buffer est utilisé pour nous aider à récupérer le caractères des différents élements
        //que nous trouverons entre les balise ouvrante et la balise fermante.
        buffer = new StringBuffer();
        //On compare les eléments que nous trouvons pour déterminer s'ils sont pour nous important
        //Les balises inconnues sont ignorées à l'ouverture
        if (qName.equals("ReportScript")) {
            //Balise racine : on initialise la liste des conditions
            inReportScript = true;
            // lRC exists only once the root opens; a Control closing before it would throw.
            lRC = new LinkedList<ReportCondition>();

        }  else if (qName.equals("Control")) {
            //Nous entrons dans les items. On créé une nouvelle instance d'item
            rC = new ReportCondition();
            inControl = true; // Nous entrons dans les items

        } else if (qName.equals("Type")) {
            inType = true;
        } else if (qName.equals("SelectedField")) {
            inSelectedField = true;
        } else if (qName.equals("Condition")) {
            inCondition = true;
        } else if (qName.equals("Value")) {
            inValue = true;
        } else if (qName.equals("FieldEventOwner")) {
            inFieldEventOwner = true;
        }
    }

    /**
     * Every recognised closing tag writes into the current rC, so a child closing before any
     * Control start hits a null rC.
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        if (qName.equals("ReportScript")) {
            inReportScript = false;
        } else if (qName.equals("Control")) {
            lRC.add(rC);
            // Réinitialisation des variables
            inControl = false;
        } else if (qName.equals("Type")) {
            // parseInt throws on empty or space-padded Type text, which aborts the parse.
            rC.Type = Integer.parseInt(buffer.toString());
            inType= false;

        } else if (qName.equals("SelectedField")) {
            rC.SelectedField = buffer.toString();
            inSelectedField = false;

        } else if (qName.equals("Condition")) {
            rC.Condition = buffer.toString();
            // Réinit
            inCondition = false;

        } else if (qName.equals("Value")) {
            rC.Value = buffer.toString();
            inValue = false;

        } else if (qName.equals("FieldEventOwner")) {
            rC.FieldEventOwner = buffer.toString();
            inFieldEventOwner = false;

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


    }

    @Override
    public void endDocument() throws SAXException
    {


    }
}
