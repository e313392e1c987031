/*
 * Builds one Elmt from recipe XML as a SAX parser reports events. Each Recipe start tag creates a
 * fresh Elmt of the given type and fills NAME, CATEGORY, PREPTIME, COOKTIME and YIELD from its
 * attributes. Each RecipeIngredient adds one line to INGREDIENT. The text gathered inside each
 * ProcedureText is added to DIRECTION when that tag closes. Ingredient and procedure tags must sit
 * inside a Recipe, since they write into the Elmt that the Recipe start created.
 */
package com.minelix.handlers;

import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.SearchField;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructuralFDX extends DefaultHandler {

    /**
     * Result of parsing. Each Recipe start tag replaces it, so after a document with several
     * recipes it holds only the last one.
     */
    public Elmt e;
    public List<SearchField> lSF;

    private boolean inRecipe, inRecipeIngredients, inRecipeIngredient, inProcedureText, inSourceImage, inCategory;
    private SearchField sf;
    /**
     * Collects character data. It is replaced by a new buffer on every start tag, so at a
     * ProcedureText close it holds only the text after the last start tag inside it.
     */
    private StringBuffer buffer;
    /**
     * Type given to every Elmt created here. It must define the tags this handler writes.
     */
    private ElmtType eT;

    public StructuralFDX(ElmtType inputeT) {
        super();
        eT = inputeT;

    }

    /*****************************************
     * BEGINNING OF THE XML
     */
    @Override
    public void startDocument() throws SAXException {
        System.out.println("D\u00e9but du parsing");
    }

    /*****************************************
     * END OF THE XML
     */
    @Override
    public void endDocument() throws SAXException {
        System.out.println("Fin du parsing");
        System.out.println("Resultats du parsing");
    }

    /*****************************************
     * When an element is open
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Starts fresh text collection for the element being opened, whatever its name.
        buffer = new StringBuffer();

        if (qName.equals("Recipe")) {
            this.e = new Elmt(eT);
            this.e.getDataValueofElement("NAME").Value = attributes.getValue("Name");

            String recipeType = attributes.getValue("RecipeTypes");

            // Checks run in order, so "Main Dish, Soup" gives "2" and never reaches the "1"
            // branch. A missing RecipeTypes attribute gives "0".
            if (recipeType != null && recipeType.contains("Main Dish"))
                this.e.getDataValueofElement("CATEGORY").Value = "2";
            else if (recipeType != null && (recipeType.contains("Appetizer") || recipeType.contains("Soup")))
                this.e.getDataValueofElement("CATEGORY").Value = "1";
            else if (recipeType != null && recipeType.contains("Dessert"))
                this.e.getDataValueofElement("CATEGORY").Value = "3";
            else
                this.e.getDataValueofElement("CATEGORY").Value = "0";

            // SAX returns null for an absent attribute, so a missing time or serving count is
            // stored as a null Value.
            this.e.getDataValueofElement("PREPTIME").Value = attributes.getValue("PreparationTime");
            this.e.getDataValueofElement("COOKTIME").Value = attributes.getValue("CookingTime");
            this.e.getDataValueofElement("YIELD").Value = attributes.getValue("Servings");
            inRecipe = true;
        } else if (qName.equals("RecipeIngredients")) {
            inRecipeIngredients = true;
        } else {
            buffer = new StringBuffer();
            if (qName.equals("RecipeIngredient")) {
                // Starts from an empty string on the first ingredient so the text does not begin
                // with "null".
                if (this.e.getDataValueofElement("INGREDIENT").Value == null)
                    this.e.getDataValueofElement("INGREDIENT").Value = "";

                // Each ingredient adds a line that begins with a newline, e.g. Quantity 2, Unit
                // cups, IngredientName flour adds "\n2 cups flour". An absent attribute shows up
                // as the word null.
                this.e.getDataValueofElement("INGREDIENT").Value = this.e.getDataValueofElement("INGREDIENT").Value
                        + "\n" + attributes.getValue("Quantity") + " "
                        + attributes.getValue("Unit") + " "
                        + attributes.getValue("IngredientName");

                inRecipeIngredient = true;
            } else if (qName.equals("ProcedureText")) {
                inProcedureText = true;

            } else if (qName.equals("SourceImage")) {
                inSourceImage = true;
            }
        }
    }

    /*****************************************
     * When an element is close
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("Recipe")) {
            inRecipe = false;

        } else if (qName.equals("RecipeIngredients")) {
            inRecipeIngredients = false;
        } else if (qName.equals("RecipeIngredient")) {
            inRecipeIngredient = false;
        } else if (qName.equals("ProcedureText")) {
            // Same null-to-empty start as for INGREDIENT, so each procedure block is added after a
            // newline.
            if (this.e.getDataValueofElement("DIRECTION").Value == null)
                this.e.getDataValueofElement("DIRECTION").Value = "";

            this.e.getDataValueofElement("DIRECTION").Value = this.e.getDataValueofElement("DIRECTION").Value
                    + "\n" + buffer.toString();


            inProcedureText = false;
        } else if (qName.equals("SourceImage")) {

            inSourceImage = false;
        }
    }

    /*****************************************
     * When read the data inside the element
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // A parser may deliver one text node in several calls, so the pieces are appended rather
        // than assigned.
        String lecture = new String(ch, start, length);

        // The buffer is null until the first start tag, so text before the root element is
        // dropped.
        if (this.buffer != null) {
            this.buffer.append(lecture);
        }
    }

}
