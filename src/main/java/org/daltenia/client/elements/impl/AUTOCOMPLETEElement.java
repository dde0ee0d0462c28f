/*
 * Binds a server-driven page element to an AutoComplete text control whose proposal list is
 * fetched over HTTP. Property setters decode string values and raise a change flag for each
 * property. applyComponentData pushes only the flagged properties into the control and clears
 * their flags, so each change is applied once. While the user types, the control asks
 * MyAutoCompleteProvider for proposals, which queries m_valuesurl and parses the returned XML.
 * When the control reports a new value, the listener stores value and id, and processChangeByUser
 * compares them with the snapshot taken at focus gain, registering dirty information only for a
 * real change.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.SAXParser;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.controls.impl.AutoComplete;
import org.daltenia.client.controls.impl.IAutoCompleteProvider;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Autocomplete
 * 
 */
public class AUTOCOMPLETEElement extends PageElementColumn
{
    // =============================================================================================
    // PARSER FOR THE PROPOSALS XML RETURNED BY THE VALUES URL
    // =============================================================================================
    public class ProposalsParser extends DefaultHandler
    {
        /**
         * Collects one TextId per "proposal" element in document order; an absent attribute
         * arrives as null, because SAX Attributes.getValue returns null for names it does not
         * know.
         */
        List<IAutoCompleteProvider.TextId> i_proposals = new ArrayList<IAutoCompleteProvider.TextId>();

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, name, attributes);
            // Matches on the qualified name only, so elements of any other name, including the
            // enclosing root, add nothing.
            if (name.equals("proposal")) {
                i_proposals.add(new IAutoCompleteProvider.TextId(attributes.getValue("text"), attributes.getValue("id"), attributes.getValue("comment")));
            }
        }
    }

    // =============================================================================================
    // LISTENER THAT THE AUTO COMPLETE CLASS WILL CALL WHEN THE VALUE HAS CHANGED.
    // =============================================================================================
    public class MyAutoCompleteListener implements AutoComplete.IAutoCompleteListener
    {
        public void autoCompleteValueChanged(String value, String id)
        {
            // The pair is stored before processChangeByUser runs, since that method compares these
            // fields with the focus-time snapshot.
            m_value = value;
            m_valueid = id;
            processChangeByUser();
        }
    }

    // =============================================================================================
    // PROVIDER THAT THE AUTO COMPLETE CLASS WILL CALL TO READ THE PROPOSAL LIST.
    // =============================================================================================
    public class MyAutoCompleteProvider implements IAutoCompleteProvider
    {
        public List<IAutoCompleteProvider.TextId> readProposals(String currentContent)
        {
            // The search string comes from the control's current text, not from the currentContent
            // argument; with m_valuesurl "/x" and text "a b" the URL is "/x?SEARCHSTRING=a+b", and
            // "&REFERENCE=..." is appended only when a reference is set.
            try {
                // add search string + reference
                String url = "" + m_valuesurl + "?SEARCHSTRING=" + URLEncoder.encode(m_combo.getTextContent(), "UTF-8");
                if (getReference() != null) {
                    String reference = "REFERENCE=" + URLEncoder.encode(getReference(), "UTF-8");
                    url = url + "&" + reference;
                }
                // The page turns the webapp-relative reference into a full URL before the request
                // is made.
                url = getPage().convertWebappReferenceToURL(url);
                // execute call
                DataTransfer dt = new DataTransfer(null, getPage().getJSessionId(), getPage().getCcSessionCheckId());
                dt.readXMLFromURL(url);
                // A transfer failure is rethrown so it lands in the catch below, which logs it
                // instead of letting it propagate to the control.
                if (dt.getDataTransferException() != null) {
                    throw dt.getDataTransferException();
                }
                String xml = dt.getResponse();
                // parse xml
                SAXParser parser = SAXParserCreator.createSAXParser();
                InputSource is = new InputSource(new StringReader(xml));
                ProposalsParser pp = new ProposalsParser();
                parser.parse(is, pp);
                // return proposals found
                return pp.i_proposals;
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Problems when calling URL " + m_valuesurl, t);
            }
            // Reached only after a failure at any step, from URL encoding to XML parsing; the
            // caller then gets an empty list, never null.
            return new ArrayList<IAutoCompleteProvider.TextId>();
        }
    }

    // =============================================================================================
    // FOCUS LISTENER
    // =============================================================================================
    public class MyFocusListener extends DefaultFocusListener
    {
        @Override
        public void focusGained(FocusEvent e)
        {
            // The element sits in the page's notified-by-call-server list only while it holds
            // focus; focusLost removes it again.
            if (getPage() != null) {
                // m_this is needed because inside this inner class this would be the listener, not
                // the element.
                getPage().addNotifiedByCallServerElements(m_this);
            }
            // Snapshot of value and id at focus gain; processChangeByUser compares against it and
            // advances it after each registered change.
            m_focusGainedValue = m_value;
            m_focusGainedValueid = m_valueid;
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            if (getPage() != null) {
                getPage().removeNotifiedByCallServerElements(m_this);
            }
        }
    }

    class MyActionListener extends DefaultActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
        }
    }

    //
    // ATTRIBUTES
    //
    AUTOCOMPLETEElement m_this = this;

    //
    // COMPONENTS
    //
    AutoComplete        m_combo;

    //
    // VALUES
    //
    String              m_value;
    String              m_valueid;
    String              m_valuesurl;
    int                 m_autocompletetimer   = 1000;
    int                 m_popupwidth          = 200;
    int                 m_popupheight         = 200;
    boolean             m_drawoddevenrows     = false;
    String              m_itemborder;

    //
    // PRECONFIGURED PROPERTIES
    //
    boolean             m_withvaluecomment    = false;

    //
    // TEXT IMAGE
    //
    String              m_textimage           = null;

    //
    // VARIABLES
    //
    int                 m_maxrowcount         = 0;
    boolean             m_changeMaxrowcount   = false;
    boolean             m_changeValue         = false;
    boolean             m_changeAutocompletetimer   = false;
    boolean             m_changePopupwidth    = false;
    boolean             m_changePopupheight   = false;
    boolean             m_changeDrawoddevenrows   = false;
    boolean             m_changeItemborder   = false;
    boolean             m_changeTextimage     = false;
    boolean             m_justBlocked         = false;
    /**
     * Focus-time snapshot of m_value and m_valueid, the baseline that decides whether a user
     * selection counts as a change.
     */
    String              m_focusGainedValue    = null;
    String              m_focusGainedValueid  = null;
    boolean             m_popupIsOpen         = false;
    boolean             m_processChangeDuringPopupIsOpen  = false;

    public AUTOCOMPLETEElement()
    {
        setBackground("#FFFFFF");
    }

    public void setMaxrowcount(String value)
    {
        // Undecodable input falls back to 0, which applyComponentData turns into a popup of 8
        // rows.
        m_maxrowcount = ValueManager.decodeInt(value, 0);
        m_changeMaxrowcount = true;
    }

    public String getMaxrowcount()
    {
        return "" + m_maxrowcount;
    }

    public void setWithvaluecomment(String value)
    {
        m_withvaluecomment = ValueManager.decodeBoolean(value, false);
    }

    public String getWithvaluecomment()
    {
        return "" + m_withvaluecomment;
    }

    /**
     * Only the value raises a change flag; a new value id is stored but not pushed into the
     * control by applyComponentData.
     */
    public void setValue(String value)
    {
        m_value = value;
        m_changeValue = true;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setValueid(String value)
    {
        m_valueid = value;
    }

    public String getValueid()
    {
        return m_valueid;
    }

    public void setValuesurl(String value)
    {
        m_valuesurl = value;
    }

    public String getValuesurl()
    {
        return m_valuesurl;
    }

    public void setAutocompletetimer(String value)
    {
        m_autocompletetimer = ValueManager.decodeInt(value, 1000);
        m_changeAutocompletetimer = true;
    }

    public String getAutocompletetimer()
    {
        return "" + m_autocompletetimer;
    }

    public void setPopupwidth(String value)
    {
        m_popupwidth = ValueManager.decodeSize(value, 200);
        m_changePopupwidth = true;
    }

    public String getPopupwidth()
    {
        return "" + m_popupwidth;
    }

    public void setPopupheight(String value)
    {
        m_popupheight = ValueManager.decodeSize(value, 200);
        m_changePopupheight = true;
    }

    public String getPopupheight()
    {
        return "" + m_popupheight;
    }

    public void setDrawoddevenrows(String value)
    {
        m_drawoddevenrows = ValueManager.decodeBoolean(value, false);
        m_changeDrawoddevenrows = true;
    }

    public String getDrawoddevenrows()
    {
        return "" + m_drawoddevenrows;
    }

    public void setItemborder(String value)
    {
        m_itemborder = value;
        m_changeItemborder = true;
    }

    public String getItemborder()
    {
        return m_itemborder;
    }

    public void setTextimage(String value)
    {
        m_textimage = value;
        m_changeTextimage = true;
    }

    public String getTextimage()
    {
        return m_textimage;
    }

    @Override
    public void createComponent()
    {
        // create JAVA auto complete function
        m_combo = new AutoComplete(new MyAutoCompleteListener(), new MyAutoCompleteProvider(), getPage());
        // Focus events of the combo itself drive the page registration and the value snapshot.
        m_combo.addFocusListener(new MyFocusListener());
        // set invisible background
        ((JComponent)m_combo.getEditor().getEditorComponent()).setOpaque(false);
        ((JComponent)m_combo.getEditor().getEditorComponent()).setBackground(ValueManager.decodeColor("#FFFFFF00"));
    }

    @Override
    public Component getComponent()
    {
        return m_combo;
    }

    @Override
    public JTextComponent getTextComponent()
    {
        return (JTextComponent)m_combo.getEditor().getEditorComponent();
    }

    @Override
    public void applyComponentData()
    {
        // apply BASE functions
        super.applyComponentData();
        // and now the AUTOCOMPLETE specific functions
        m_combo.setWithValueComment(m_withvaluecomment);
        // The value-comment setting just above has no flag and is reapplied on every call. Row
        // count is applied only when changed, and a non-positive count, such as the default 0,
        // sets 8 rows.
        if (m_changeMaxrowcount) {
            m_changeMaxrowcount = false;
            if (m_maxrowcount > 0) {
                m_combo.setMaximumRowCount(m_maxrowcount);
            }
            else
            {
                m_combo.setMaximumRowCount(8);
            }
        }
        if (m_changeValue) {
            m_changeValue = false;
            CLog.L.log(CLog.LL_INF, "Value changed to " + m_value + "(" + getId() + ")");
            // The server-supplied value replaces the control's selection; the value id is not
            // passed along here.
            m_combo.setSelectedItem(m_value);
        }
        if (m_changeAutocompletetimer) {
            m_changeAutocompletetimer = false;
            m_combo.setAutocompleteTimer(m_autocompletetimer);
        }
        if (m_changePopupwidth) {
            m_changePopupwidth = false;
            m_combo.setPopupWidth(m_popupwidth);
        }
        if (m_changePopupheight) {
            m_changePopupheight = false;
            m_combo.setPopupHeight(m_popupheight);
        }
        if (m_changeDrawoddevenrows) {
            m_changeDrawoddevenrows = false;
            m_combo.drawOddEvenRows(m_drawoddevenrows);
        }
        if (m_changeItemborder) {
            m_changeItemborder = false;
            // The stored text is decoded into a Swing Border on each change, so the control always
            // gets a Border object.
            Border b = ValueManager.decodeBorder(m_itemborder);
            m_combo.setItemBorder(b);
        }
        if (m_changeTextimage) {
            m_changeTextimage = false;
            // The image reference is resolved through the page's own image loading before it
            // reaches the control.
            ImageIcon ii = getPage().loadImageIcon(m_textimage);
            m_combo.setTextImageIcon(ii);
        }
    }

    @Override
    public boolean notifyCallServer()
    {
        // Before a server call, whatever text is in the editor, even one matching no proposal, is
        // committed as the selected item; a disabled control is left untouched and the result is
        // always true.
        super.notifyCallServer();
        if (m_combo.isEnabled()) {
            Object o = m_combo.getEditor().getItem();
            m_combo.setSelectedItem(o);
        }
        return true;
    }

    @Override
    protected boolean checkIfShadedWhenDisabled()
    {
        return true;
    }

    @Override
    protected boolean checkIfToIgnoreHotkey(KeyEvent event)
    {
        // Enter while the proposal popup is open belongs to the popup, so it is kept from firing a
        // page hotkey.
        if (m_combo.isPopupVisible() == true && event.getKeyCode() == KeyEvent.VK_ENTER) {
            return true;
        }
        return super.checkIfToIgnoreHotkey(event);
    }

    private void processChangeByUser()
    {
        // Reference comparison: returns when both are null or are the same String object, as when
        // nothing changed since focus gain.
        if (m_focusGainedValue == m_value) {
            return;
        }
        // When an id was known at focus time, equal ids count as no change even if the text
        // differs, e.g. id "7" before and after.
        if (m_focusGainedValueid != null && m_focusGainedValueid.equals(m_valueid) == true) {
            return;
        }
        // Without a focus-time id, equal text counts as no change.
        if (m_focusGainedValueid == null && m_focusGainedValue != null && m_focusGainedValue.equals(m_value) == true) {
            return;
        }
        // Example: focus gained on "Berlin" with id "7", user picks "Bern" with id "8"; the ids
        // differ, so the value and the ".valueid" entry are both registered under the element id.
        registerDirtyInformation(getId(), m_value);
        registerDirtyInformation(getId() + ".valueid", m_valueid);
        // Advancing the snapshot keeps a later callback with the same selection from registering
        // the change again before focus moves.
        m_focusGainedValue = m_value;
        m_focusGainedValueid = m_valueid;
    }
    
    @Override
    protected void requestFocusForComponentAfterClick() {
        // An enabled control gets no extra focus request after a click; only a disabled one uses
        // the base behaviour.
        if ( m_combo.isEnabled() == false) {
            super.requestFocusForComponentAfterClick();
        }
    }
    
    @Override
    protected boolean checkIfKeyboardEventIsOccupiedByComponent(KeyEvent e)
    {
        // A disabled control defers to the base rule; an enabled one claims only the Up and Down
        // keys and reports every other key as free.
        if ( m_combo.isEnabled() == false) {
            return super.checkIfKeyboardEventIsOccupiedByComponent(e);
        }
        if ( e.getKeyCode() != KeyEvent.VK_UP && e.getKeyCode() != KeyEvent.VK_DOWN) {
            return false;
        }
        else
        {
            return true;
        }
    }




}
