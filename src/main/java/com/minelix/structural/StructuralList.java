/*
 * Reads a list-layout XML document through SAX callbacks into list-level settings held in public
 * fields and a LinkedList of ListItemFormat entries. ListDefinition creates the list. Each
 * ItemFormat creates an entry sized from its attributes, its DataRequest child sets the entry's
 * Tag, and the entry is added when ItemFormat closes. Type, Direction, GroupTag, GroupOrder and
 * Group set the matching fields from element text. Any other element name throws SAXException and
 * stops parsing.
 */
package com.minelix.structural;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructuralList extends DefaultHandler {


	public LinkedList<ListItemFormat> lDV;
	private ListItemFormat dV;
    private boolean inListDefinition = false;
      
    private boolean inType = false;
    private boolean inItemFormat = false;
    private boolean inDataRequest = false;
    private boolean inDirection = false;
    private boolean inGroupTag = false;
    private boolean inGroupOrder = false;
    private boolean inGroup = false;
    /**
     * Type stays "0" and Group stays false unless their elements appear; Direction and GroupTag
     * stay null, and GroupOrder stays 0.
     */
    public String Type = "0";
    public String Direction;
    public String GroupTag;
    public int GroupOrder;
    public Boolean Group = false;
    
  private StringBuffer buffer;
    
    public void startDocument()
    	      throws SAXException
    	  {
    	    System.out.println("D\u00E9but du parsing");
    	  }
  
    
  public void endDocument()
      throws SAXException
  {
    System.out.println("Fin du parsing");
    
    System.out.println("Resultats du parsing");
  }
    public void startElement(String namespaceURI,
            String localName,
            String qName, 
            Attributes attrs)
    	 throws SAXException
    
     {
    // Each element start clears the buffer, so text read at an end comes only from the latest
    // start tag.
    buffer = new StringBuffer();
    if ( qName.equals("ListDefinition") ) {
        lDV = new LinkedList<ListItemFormat>();
        inListDefinition = true;
    }
    else if ( qName.equals("Type") ) {
        inType = true;
    }
    else if ( qName.equals("Direction") ) {
        inDirection = true;
    }
    else if ( qName.equals("GroupTag") ) {
    	inGroupTag = true;
    }
    else if ( qName.equals("GroupOrder") ) {
    	inGroupOrder = true;
    }
    else if ( qName.equals("Group") ) {
    	inGroup = true;
    }
    else {
    	buffer = new StringBuffer();
    	if ( qName.equals("ItemFormat") ) {
    		dV = new ListItemFormat();
            inItemFormat = true;
            // A missing or non-numeric size attribute keeps its default; the others are still read.
            try {
                // Each call passes the entry's current value as the second argument, so a new
                // ListItemFormat's own initial sizes serve as the defaults.
                dV.LabelHeight = StructuralReport.parseInt(attrs.getValue("LabelHeight"), dV.LabelHeight);
                dV.LabelWidth = StructuralReport.parseInt(attrs.getValue("LabelWidth"), dV.LabelWidth);
                dV.ValueHeight = StructuralReport.parseInt(attrs.getValue("ValueHeight"), dV.ValueHeight);
                dV.ValueWidth = StructuralReport.parseInt(attrs.getValue("ValueWidth"), dV.ValueWidth);
                dV.Column = StructuralReport.parseInt(attrs.getValue("Column"), dV.Column);
                dV.TextSize = StructuralReport.parseInt(attrs.getValue("TextSize"), dV.TextSize);
                dV.Gravity = StructuralReport.parseInt(attrs.getValue("Gravity"), dV.Gravity);
                dV.Width = StructuralReport.parseInt(attrs.getValue("Width"), dV.Width);
                dV.Row = StructuralReport.parseInt(attrs.getValue("Row"), dV.Row);
            } catch (Exception ex) {}
        }
        else if ( qName.equals("DataRequest") ) {
            inDataRequest = true;
        }
        else {
            throw new SAXException("Balise "+ qName +" inconnue.");
            }
    }
    }

    public void endElement(String namespaceURI, String localName, String qName)
    	    throws SAXException
    {
    	
       
    	if ( qName.equals("ListDefinition") ) {
            inListDefinition = false;
        }
    	else if ( qName.equals("Type") ) {
            // The buffer is left in place here; the next startElement replaces it before any new
            // element's text is read.
            Type =   buffer.toString();
            inType = false;
        }
    	else if ( qName.equals("Direction") ) {
            Direction =   buffer.toString();
            inDirection = false;
        }
    	else if ( qName.equals("GroupTag") ) {
    		GroupTag =   buffer.toString();
            inGroupTag = false;
        }
    	else if ( qName.equals("GroupOrder") ) {
    		// Integer.parseInt throws NumberFormatException for non-numeric text such as an empty
    		// GroupOrder, and that ends the parse.
    		GroupOrder = Integer.parseInt(buffer.toString());
            inGroupOrder = false;
        }
    	else if ( qName.equals("Group") ) {
    		// Boolean.valueOf gives true only for "true" in any case; any other text gives false.
    		Group = Boolean.valueOf(buffer.toString());
            inGroup = false;
        }
    	else if ( qName.equals("ItemFormat") ) {
        	// Entries are added in document order as each ItemFormat closes.
        	lDV.add(dV);
            inItemFormat = false;
        }
        else if ( qName.equals("DataRequest") ) {
            // DataRequest writes into the ItemFormat opened last, so it must sit inside an
            // ItemFormat.
            dV.Tag =  buffer.toString();
            inDataRequest = false;
        }
        else {
            throw new SAXException("Balise "+ qName +" inconnue.");
        }
    }

    
     public void characters(char[] ch, int start, int length)
       throws SAXException
   	   {

    String lecture = new String(ch, start, length);
    if(null != buffer) {
        buffer.append(lecture);
    }
    }
    

  

}
