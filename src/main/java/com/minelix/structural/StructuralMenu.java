/*
 * Builds a MenuDefault from a menu XML document through SAX callbacks. The root FWMenu element
 * creates the result in md, and ShortCutET and EnableAddNew set single values. Each ExpertSearch
 * element appends its text to md.ListExpertSearch. Each Field element creates a SearchField; its
 * ElmtType, Attribute, Condition and Direction children fill it, and it is appended to
 * md.ListSearchField when it closes. Any other element name throws SAXException and stops the
 * parse.
 */
package com.minelix.structural;

import java.security.KeyStore;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructuralMenu extends DefaultHandler {


	public MenuDefault md;
	private SearchField sf;
	private KeyStore.Entry currentFeed;
    private boolean inFWMenu = false;
      
    private boolean inShortCutET = false;
    private boolean inExpertSearch = false;
    private boolean inEnableAddNew = false;
    private boolean inField = false;
    private boolean inElmtType = false;
    private boolean inAttribute = false;
    private boolean inCondition = false;
    private boolean inDirection = false;
     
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
    // The buffer restarts at every element start, so the text read at an end belongs to the most
    // recent start tag.
    buffer = new StringBuffer();
    if ( qName.equals("FWMenu") ) {
    	md = new MenuDefault();
        inFWMenu = true;
    }
    else if ( qName.equals("ShortCutET") ) {
        inShortCutET = true;
    }
    else if ( qName.equals("EnableAddNew") ) {
        inEnableAddNew = true;
    }
    else if ( qName.equals("ExpertSearch") ) {
        inExpertSearch = true;
    }
    else if ( qName.equals("Field") ) {
        sf = new SearchField();
        inField = true;
    }
    else {
    	buffer = new StringBuffer();
    	if ( qName.equals("ElmtType") ) {
            inElmtType = true;
        }

        else if ( qName.equals("Attribute") ) {
            inAttribute = true;
        }
        else if ( qName.equals("Condition") ) {
            inCondition = true;
        }
        else if ( qName.equals("Direction") ) {
            inDirection = true;
        }
        else {
            // Unknown names abort parsing rather than being ignored.
            throw new SAXException("Balise "+ qName +" inconnue.");
            }
    }
    }

    public void endElement(String namespaceURI, String localName, String qName)
    	    throws SAXException
    {
    	
       
    	if ( qName.equals("FWMenu") ) {
            inFWMenu = false;
        }
    	else if ( qName.equals("ShortCutET") ) {
            md.ShortCutET = buffer.toString();
            // Nulling the buffer after a leaf element drops whitespace until the next start.
            buffer = null;
            inShortCutET = false;
        }
    	else if ( qName.equals("EnableAddNew") ) {
    		// Boolean.valueOf gives true only for "true" in any case, so "1" turns the option off.
    		md.EnableAddNew =   Boolean.valueOf(buffer.toString());
            buffer = null;
            inEnableAddNew = false;
        }
    	else if ( qName.equals("ExpertSearch") ) {
    		// ExpertSearch may repeat; each occurrence adds one entry in document order.
    		md.ListExpertSearch.add(buffer.toString());
            buffer = null;
            inExpertSearch = false;
        }
    	else if ( qName.equals("Field") ) {
    		// The SearchField is added when its Field closes, after its children have filled it.
    		md.ListSearchField.add(sf);
            inField = false;
        }
    	else if ( qName.equals("ElmtType") ) {
        	// ElmtType, Attribute, Condition and Direction write into the SearchField created by
        	// the enclosing Field, so they must appear inside one.
        	sf.ElmtType =   buffer.toString();
            buffer = null;
            inElmtType = false;
        }
        
       
        
        else if ( qName.equals("Attribute") ) {
        	sf.Attribute =   buffer.toString();
            buffer = null;
            inAttribute = false;
        }
        else if ( qName.equals("Condition") ) {
        	sf.Condition =   buffer.toString();
            buffer = null;
            inCondition = false;
        }
        else if ( qName.equals("Direction") ) {
        	sf.Direction =   buffer.toString();
            buffer = null;
            inDirection = false;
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
