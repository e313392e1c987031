/*
 * Parses a field-description XML document through SAX callbacks into table-level settings held in
 * public fields and a list of DataValue objects, one per FWField element. startElement resets a
 * shared text buffer and, for FWDescription or FWField, creates the list or the current DataValue.
 * characters appends text to that buffer, and endElement converts the buffered text and stores it
 * on the handler or on the current DataValue. Element names outside the fixed set are matched
 * against the provider and content-provider templates given to the constructor and attached to the
 * current DataValue. A FWDescription must open before any FWField closes, because the close of
 * FWField adds to lDV.
 */
package com.minelix.structural;

import com.minelix.structural.datavalue.DataValue;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructuralDataValue extends DefaultHandler {
	
	/**
	 * Template providers whose Tag values name extra per-field elements; null turns that matching
	 * off.
	 */
	private List<Provider> lProviders;
	/**
	 * Content-provider templates, used the same way as lProviders; the constructor replaces the
	 * initial empty list with its argument.
	 */
	private List<FWContentProvider> lContentProvider = new ArrayList<FWContentProvider>();
	public String tblName;
	public String pKey;
	public String prefix;
	/**
	 * Stays true when no DefaultSearch element appears; otherwise it is true only for the text
	 * "true" in any letter case.
	 */
	public Boolean DefaultSearch = true;
	/**
	 * Stored as raw text, and stays "0" unless a Type element overrides it.
	 */
	public String Type = "0";
	public boolean CanCreateNew = true;
	public boolean HasToBeSynch = false;
	/**
	 * These four strings stay empty unless their element appears, so callers test for "" rather
	 * than null.
	 */
	public String BulkScanDV = "";
	public String GoogleImageDV = "";
	public String IdentificationMask = "";
	public String DefaultExportReport = "";
	/**
	 * Rebuilt as a new LinkedList at each FWDescription start, so a second FWDescription discards
	 * the fields collected before it.
	 */
	public List<DataValue> lDV;
	private KeyStore.Entry currentFeed;
	/**
	 * The DataValue being filled between an FWField start and end; field-level elements and
	 * provider tags write into it.
	 */
	private DataValue dV;
    /**
     * Text collected for the element currently open; it is null after a leaf element closes, so
     * whitespace between elements is dropped until the next start resets it.
     */
    private StringBuffer sbData;

    private boolean inFWDescription = false;
    private boolean inFWField = false;
    private boolean inTag = false;
    private boolean inColumnName = false;
    private boolean inTableName = false;
    private boolean inLabelToken = false;
    private boolean inHint = false;
    private boolean inDataType = false;
    private boolean inAllowOwnData = false;
    private boolean inAutoDropDown = false;
    private boolean inExport = false;
    private boolean inIsStructural = false;
    private boolean inMandatory = false;
    private boolean inValueListToken = false;
    private boolean inPrimaryKey = false;
    private boolean inPrefix = false;
    private boolean inDefaultSearch = false;
    private boolean inType = false;
    private boolean inCanCreateNew = false;
    private boolean inHasToBeSynch = false;
    private boolean inContentProvider = false;
    private boolean inProvider = false;
    private boolean inBulkScanDV = false;
    private boolean inGoogleImageDV = false;
    private boolean inFormula = false;
    private boolean inIdentificationMask = false;
    private boolean inDefaultExportReport = false;
    
  /**
   * Holds the caller's lists directly, so later changes to them affect which tags are matched
   * during parsing.
   */
  public StructuralDataValue(List<Provider> m_lProviders,List<FWContentProvider> m_lContentProvider)
  {
	  lProviders=m_lProviders;
	  this.lContentProvider = m_lContentProvider;
  }
    public void startDocument()
    	      throws SAXException
    	  {
    	  }
  
    
  public void endDocument()
      throws SAXException
  {
    
  }
    public void startElement(String namespaceURI,
            String localName,
            String qName, 
            Attributes attrs)
    	 throws SAXException
    
     {
    // Every element start clears the buffer, so only text after the most recent start tag reaches
    // endElement; for nested elements that is the innermost child's text.
    sbData = new StringBuffer();
    if ( qName.equals("FWDescription") ) {
        lDV = new LinkedList<DataValue>();
        inFWDescription = true;
    }
    else if ( qName.equals("FWField") ) {
        dV =  new DataValue(); 
        inFWField = true;
    }
    else if ( qName.equals("TableName") ) {
        inTableName = true;
    }
    else if ( qName.equals("PrimaryKey") ) {
        inPrimaryKey = true;
    }
    else if ( qName.equals("Prefix") ) {
        inPrefix = true;
    }
    else if ( qName.equals("DefaultSearch") ) {
        inDefaultSearch = true;
    }
    else if ( qName.equals("Type") ) {
    	inType = true;
    }
    else if ( qName.equals("CanCreateNew") ) {
    	inCanCreateNew = true;
    }
    else if ( qName.equals("HasToBeSynch") ) {
    	inHasToBeSynch = true;
    }
    else if ( qName.equals("GoogleImageDV") ) {
    	inGoogleImageDV = true;
    }
    else if ( qName.equals("BulkScanDV") ) {
    	inBulkScanDV = true;
    }
    else if ( qName.equals("IdentificationMask") ) {
    	inIdentificationMask = true;
    }
    else if ( qName.equals("DefaultExportReport") ) {
    	inDefaultExportReport = true;
    }
    else {
    	// Field-level and provider elements land here. A tag that matches a provider template
    	// still reaches the final branch and prints the message, but endElement handles it.
    	sbData = new StringBuffer();
    	if ( qName.equals("Tag") ) {
            inTag = true;
        }
        else if ( qName.equals("ColumnName") ) {
            inColumnName = true;
        }
        else if ( qName.equals("LabelToken") ) {
            inLabelToken = true;
        }
        else if ( qName.equals("Hint") ) {
            inHint = true;
        }
        else if ( qName.equals("DataType") ) {
            inDataType = true;
        }
        else if ( qName.equals("AllowOwnData") ) {
            inAllowOwnData = true;
        }
        else if ( qName.equals("AutoDropDown") ) {
            inAutoDropDown = true;
        }
        else if ( qName.equals("Export") ) {
            inExport = true;
        }
        else if ( qName.equals("IsStructural") ) {
            inIsStructural = true;
        }
        else if ( qName.equals("Mandatory") ) {
            inMandatory = true;
        }
        else if ( qName.equals("ValueListToken") ) {
            inValueListToken = true;
        }
        else if ( qName.equals("Formula") ) {
        	inFormula = true;
        }
        else if ( qName.equals("Provider") ) {
            inProvider = true;
        }
        else if ( qName.equals("ContentProvider") ) {
            inContentProvider = true;
        }
        else {
            // Unknown tags only print a console message and parsing goes on, because endElement
            // may still match them against provider templates.
            System.out.println("Balise "+ qName +" inconnue.");
            }
    }
    }

    public void endElement(String namespaceURI, String localName, String qName)
    	    throws SAXException
    {
    	
       
    	if ( qName.equals("FWDescription") ) {
            inFWDescription = false;
        }
    	else if ( qName.equals("TableName") ) {
            tblName = sbData.toString();
            // Clearing the buffer keeps text outside elements from building up until the next
            // startElement.
            sbData = null;
            inTableName = false;
        }
    	else if ( qName.equals("PrimaryKey") ) {
            pKey = sbData.toString();
            sbData = null;
            inPrimaryKey = false;
        }
    	else if ( qName.equals("Prefix") ) {
            prefix = sbData.toString();
            sbData = null;
            inPrefix = false;
        }
    	else if ( qName.equals("DefaultSearch") ) {
            // Boolean.valueOf yields true only for "true" ignoring case, so "yes" or "1" becomes
            // false.
            DefaultSearch = Boolean.valueOf(sbData.toString());
            sbData = null;
            inDefaultSearch = false;
        }
    	else if ( qName.equals("Type") ) {
            Type = sbData.toString();
            sbData = null;
            inType = false;
        }
    	else if ( qName.equals("CanCreateNew") ) {
            CanCreateNew = Boolean.valueOf(sbData.toString());
            sbData = null;
            inCanCreateNew = false;
        }
    	else if ( qName.equals("HasToBeSynch") ) {
            HasToBeSynch = Boolean.valueOf(sbData.toString());
            sbData = null;
            inHasToBeSynch = false;
        }
    	else if ( qName.equals("GoogleImageDV") ) {
            GoogleImageDV = sbData.toString();
            sbData = null;
            inGoogleImageDV = false;
        }
    	else if ( qName.equals("BulkScanDV") ) {
            BulkScanDV = sbData.toString();
            sbData = null;
            inBulkScanDV = false;
        }
    	else if ( qName.equals("IdentificationMask") ) {
            IdentificationMask = sbData.toString();
            sbData = null;
            inIdentificationMask = false;
        }
    	else if ( qName.equals("DefaultExportReport") ) {
            DefaultExportReport = sbData.toString();
            sbData = null;
            inDefaultExportReport = false;
        }
    	else if ( qName.equals("FWField") ) {
        	// The DataValue is added only when its FWField closes, after all its child elements
        	// have filled it.
        	lDV.add(dV);
            inFWField = false;
        }
    	else if ( qName.equals("Tag") ) {
            dV.Tag =  sbData.toString();
            sbData = null;
            inTag = false;
        } else if ( qName.equals("LabelToken") ) {
            dV.Label = sbData.toString();
            sbData = null;
            inLabelToken = false;
        }
    	else if ( qName.equals("Hint") ) {
            dV.Hint = sbData.toString();
            sbData = null;
            inHint = false;
        }
    	else if ( qName.equals("DataType") ) {
    		// Integer.valueOf throws NumberFormatException for non-numeric text such as an empty
    		// DataType, and that ends the parse.
    		dV.Type = Integer.valueOf((sbData.toString()));
            sbData = null;
            inDataType = false;
        }
    	else if ( qName.equals("AllowOwnData") ) {
    		dV.AllowOwnData = Boolean.valueOf(sbData.toString());
            sbData = null;
            inAllowOwnData = false;
        }
    	else if ( qName.equals("AutoDropDown") ) {
    		dV.AutoDropDown = Boolean.valueOf(sbData.toString());
            sbData = null;
            inAutoDropDown = false;
        }
    	else if ( qName.equals("Export") ) {
    		// The literal text "null" means exportable; any other text goes through
    		// Boolean.valueOf, so an empty Export element gives false.
    		if (sbData.toString().equals("null")) {
    			dV.Exportable =  true;	
    		} else {
    			dV.Exportable =  Boolean.valueOf(sbData.toString());
    		}
            sbData = null;
            inExport = false;
        }
    	else if ( qName.equals("IsStructural") ) {
    		dV.IsStructural = Boolean.valueOf(sbData.toString());
            sbData = null;
            inIsStructural = false;
        }
    	else if ( qName.equals("Mandatory") ) {
    		dV.Mandatory = Boolean.valueOf(sbData.toString());
            sbData = null;
            inMandatory = false;
        } 
        else if ( qName.equals("ColumnName") ) {
    		dV.ColumnName = sbData.toString();
            sbData = null;
            inColumnName = false;
        }else if ( qName.equals("ValueListToken") ) {
    		dV.DropDown = sbData.toString();
            sbData = null;
            inValueListToken = false;
        }
        else if ( qName.equals("Formula") ) {
        	dV.Formula = sbData.toString();
            sbData = null;
            inFormula = false;
        }
        else if ( qName.equals("Provider") ) {
            // The Provider and ContentProvider wrapper elements store nothing; their children are
            // matched in the final branch.
            sbData = null;
            inProvider = false;
        }
        else if ( qName.equals("ContentProvider") ) {
            sbData = null;
            inContentProvider = false;
        } 
        else {
        	// Each template whose Tag equals the element name adds one Provider to the current
        	// field, so two templates with the same Tag add two entries. Example: with templates A
        	// and B, the element <B>x</B> adds one Provider with Tag B and Value x.
        	if (lProviders!=null) {
        		for (Provider pp : lProviders) {
        			if (qName.equals(pp.Tag)) {
        				Provider newPP= new Provider();
        				newPP.Tag=pp.Tag;
        				// Text "null" or empty leaves Value as a new Provider starts it.
        				if (!sbData.toString().equals("null") && !sbData.toString().equals("")) {
        					newPP.Value=sbData.toString();
        				}  
        				// The per-field list is created on first use, so fields without provider
        				// tags keep lProviders null.
        				if (dV.lProviders==null) {
        					dV.lProviders=new ArrayList<Provider>();
        				}
        				dV.lProviders.add(newPP);
        			}
        		}
        	}
        	// Content-provider tags follow the same rule and store the element text as MappingTag
        	// on a new FWContentProviderTag.
        	if (lContentProvider!=null) {
        		for (FWContentProvider cp : lContentProvider) {
        			if (qName.equals(cp.Tag)) {
        				FWContentProviderTag newCP = new FWContentProviderTag();
        				newCP.Tag=cp.Tag;
        				if (!sbData.toString().equals("null") && !sbData.toString().equals("")) {
        					newCP.MappingTag=sbData.toString();
        				}
        				if (dV.lContentProviderTags==null) {
        					dV.lContentProviderTags=new ArrayList<FWContentProviderTag>();
        				}
        				dV.lContentProviderTags.add(newCP);
        			}
        		}
        	}
           
	          
        }
    }

    
     public void characters(char[] ch, int start, int length)
       throws SAXException
   	   {

    // SAX may deliver one element's text in several calls; appending keeps all the pieces.
    String lecture = new String(ch, start, length);
    if(null != sbData) {
        sbData.append(lecture);
    }
    }
    

  

}
