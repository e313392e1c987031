package com.minelix.structural;

import com.minelix.structural.datavalue.DataValue;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a ReportFormat document: a list of SectionFormat, each holding LayoutFormat
 * entries, each holding ItemFormat entries, plus report-wide Editable, LabelToken and BackImg
 * values.
 */
public class StructuralReport extends DefaultHandler {

    private LayoutDefinition	layoutDefinition;

    private ItemFormat dv;

    private StringBuffer buffer;

    /**
     * Section definitions in document order; each idPosition is its index in this list.
     */
    public LinkedList<SectionDefinition> lSD;
    public SectionDefinition sectionDefinition;
    public String BackImg;
    public String Label;
    public Boolean editable;

    //Flags qui nous permettrons de savoir entre quelles balises on se trouve
    private boolean		inReportFormat	    = false;
    private boolean     inSectionLabelToken	= false;
    private boolean     inSectionType	    = false;
    private boolean inBackImg			= false;
    private boolean		inEditable			= false;

    private boolean		inSectionFormat	    = false;
    private boolean     inLabelToken	    = false;
    private boolean     inAutoOpen	        = false;
    private boolean     inAddNew	        = false;
    private boolean     inAddExisting	    = false;
    private boolean     inListFormatTag	    = false;

    private boolean     inReportTag	        = false;

    private boolean		inLayoutFormat		= false;
    private boolean		inOrientation		= false;

    private boolean		inItemFormat		= false;

    private boolean		inDataRequest		= false;
    private boolean		inButtonType		= false;
    private boolean		inFormula			= false;
    private boolean		inAction			= false;
    private boolean		inImage			    = false;

    /**
     * Holder of a report's sections, label and tag; this handler never fills it.
     */
    public class ReportDefinition {
        public List<SectionDefinition> lSD;
        public String Label;
        public String Tag;
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException
    {
        //Le buffer est utilisé pour nous aider à récupérer le caractères des différents élements
        //que nous trouverons entre les balise ouvrante et la balise fermante.
        buffer = new StringBuffer();
        //On compare les eléments que nous trouvons pour déterminer s'ils sont pour nous important
        if (qName.equals("ReportFormat")) {
            //Balise racine : on initialise la liste des sections
            inReportFormat = true;
            // Sections are only collectable after the root opens; a SectionFormat closing earlier
            // would hit a null lSD.
            lSD = new LinkedList<>();

        } else if (qName.equals("Editable")) {
            inEditable = true;
        } else if (qName.equals("LabelToken")) {
                // LabelToken is matched as a report-level label; an ItemFormat label comes instead
                // from its LabelToken attribute.
                inLabelToken = true;
        } else if (qName.equals("BackImg")) {
                inBackImg = true;

        } else {
            //On initialise à nouveau le buffer de lecture des eléments lus
            buffer = new StringBuffer();
            if (qName.equals("SectionFormat")) {
                //Nous entrons dans les items. On créé une nouvelle instance d'item
                inSectionFormat = true;
                // Each section starts with an empty layout list so closing LayoutFormat elements
                // can add to it directly.
                sectionDefinition = new SectionDefinition();
                sectionDefinition.lLD = new LinkedList<LayoutDefinition>();

            } else if (qName.equals("SectionLabelToken")) {
                inSectionLabelToken = true;
            } else if (qName.equals("SectionType")) {
                inSectionType = true;
            } else if (qName.equals("AutoOpen")) {
                inAutoOpen = true;
            } else if (qName.equals("AddNew")) {
                inAddNew = true;
                } else if (qName.equals("AddExisting")) {
                inAddExisting = true;
                } else if (qName.equals("ListFormatTag")) {
                inListFormatTag = true;
                } else if (qName.equals("ReportTag")) {
                inReportTag = true;
            } else {
                //On initialise à nouveau le buffer de lecture des eléments lus
                buffer = new StringBuffer();
                if (qName.equals("LayoutFormat")) {
                    //Nous entrons dans les items. On créé une nouvelle instance d'item
                    layoutDefinition = new LayoutDefinition();
                    // Each layout starts with an empty item list for the ItemFormat elements
                    // closed inside it.
                    layoutDefinition.lDV = new LinkedList<ItemFormat>();
                    inLayoutFormat = true; // Nous entrons dans les items

                } else if (qName.equals("Orientation")) {
                    inOrientation = true;
                } else {
                    //On initialise à nouveau le buffer de lecture des eléments lus
                    buffer = new StringBuffer();
                    if (qName.equals("ItemFormat")) {
                        //Nous entrons dans les items. On créé une nouvelle instance d'item
                        dv = new ItemFormat();
                        inItemFormat = true; // Nous entrons dans les items
                        // A missing or non-numeric attribute keeps its default; the others are
                        // still read.
                        try {
                            dv.LabelToken = atts.getValue( "LabelToken" );
                            dv.LabelHeight = parseInt(atts.getValue( "LabelHeight" ), dv.LabelHeight);
                            dv.LabelWidth = parseInt(atts.getValue( "LabelWidth" ), dv.LabelWidth);
                            dv.ValueHeight = parseInt(atts.getValue( "ValueHeight" ), dv.ValueHeight);
                            dv.ValueWidth = parseInt(atts.getValue( "ValueWidth" ), dv.ValueWidth);
                            dv.Column = parseInt(atts.getValue( "Column" ), dv.Column);
                            dv.BackColor = atts.getValue( "BackColor" );
                            dv.TextColor = atts.getValue( "TextColor" );
                            dv.Gravity = parseInt(atts.getValue( "Gravity" ), dv.Gravity);

                        } catch (Exception e) {
                        }
                    } else if (qName.equals("DataRequest")) {
                        inDataRequest = true;

                    } else if (qName.equals("ButtonType")) {
                        inButtonType = true;

                    } else if (qName.equals("Formula")) {
                        inFormula = true;

                    } else if (qName.equals("Action")) {
                        inAction = true;
                    } else if (qName.equals("Image")) {
                        inImage = true;
                    } else {
                        throw new SAXException("Balise " + qName + " inconnue.");
                    }
                }
            }

        }
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        if (qName.equals("ReportFormat")) {
            inReportFormat = false;
        } else if (qName.equals("Editable")) {
            // parseBoolean is true only for "true", ignoring case; padded or empty text gives
            // false.
            editable = Boolean.parseBoolean(buffer.toString());
            inEditable = false;
        } else if (qName.equals("LabelToken")) {
            Label = buffer.toString();
            inLabelToken = false;
        } else if (qName.equals("BackImg")) {
            BackImg = buffer.toString();
            inBackImg = false;

        } else if (qName.equals("SectionFormat")) {
            lSD.add(sectionDefinition);
            // indexOf finds the first equal element, so idPosition is the list index as long as no
            // earlier section is equal to this one.
            sectionDefinition.idPosition = lSD.indexOf(sectionDefinition);
            inSectionFormat = false;

        } else if (qName.equals("SectionLabelToken")) {
            sectionDefinition.Label = buffer.toString();
            inSectionLabelToken = false;

        } else if (qName.equals("SectionType")) {
            sectionDefinition.Type = buffer.toString();
            inSectionType = false;

        } else if (qName.equals("AutoOpen")) {
            sectionDefinition.AutoOpen = Boolean.parseBoolean(buffer.toString());
            inAutoOpen = false;

        } else if (qName.equals("AddNew")) {
            sectionDefinition.AddNew = Boolean.parseBoolean(buffer.toString());
            inAddNew = false;

        } else if (qName.equals("AddExisting")) {
            sectionDefinition.AddExisting = Boolean.parseBoolean(buffer.toString());
            inAddExisting = false;

        } else if (qName.equals("ListFormatTag")) {
            sectionDefinition.ListFormatTag = buffer.toString();
            inListFormatTag = false;

        } else if (qName.equals("ReportTag")) {
            sectionDefinition.ReportTag = buffer.toString();
            inReportTag = false;

        } else if (qName.equals("LayoutFormat")) {
            // Adds to whichever section is current, so a LayoutFormat outside a SectionFormat is
            // put into the previous section, or throws if there is none.
            sectionDefinition.lLD.add(layoutDefinition);
            // Same rule for layouts: the position is the index within the current section's list.
            layoutDefinition.idPosition = sectionDefinition.lLD.indexOf(layoutDefinition);
            inLayoutFormat = false;

        } else if (qName.equals("Orientation")) {
            layoutDefinition.Orientation = buffer.toString();
            inOrientation = false;

        } else if (qName.equals("ItemFormat")) {
            layoutDefinition.lDV.add(dv);
            inItemFormat = false;

        } else if (qName.equals("DataRequest")) {
            // Récupération de la valeur contenue dans le buffer

            dv.Tag = buffer.toString();
            // Réinit
            buffer = null;
            inDataRequest = false;
        } else if (qName.equals("ButtonType")) {

            // The value is parsed only when it passes the integer check, so a non-numeric
            // ButtonType keeps the item's previous value instead of failing the parse.
            if (DataValue.isInteger(buffer.toString())){
                dv.ButtonType = Integer.parseInt(buffer.toString());
            }
            // Réinit
            buffer = null;
            inButtonType = false;
        } else if (qName.equals("Formula")) {
            dv.Formula = buffer.toString();
            // Réinit
            buffer = null;
            inFormula = false;
        } else if (qName.equals("Action")) {
            dv.ButtonAction = buffer.toString();
            // Réinit
            buffer = null;
            inAction = false;

        } else if (qName.equals("Image")) {
            dv.Image = buffer.toString();
            // Réinit
            buffer = null;
            inImage = false;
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
        // Text after a closing tag that nulled the buffer is dropped; other closings leave the
        // buffer collecting until the next start tag.
        if ( buffer != null){
            buffer.append( lecture);
        }
    }

    /**
     * The attribute's number, or the default when it is missing or not a number.
     */
    static int parseInt(String value, int defaultValue) {
        return DataValue.isInteger(value) ? Integer.parseInt(value) : defaultValue;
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
