/*
 * Keeps a combo box page element in step with string properties set by page processing and with
 * what the user selects, and reports changed values back to the page. Setters store each value and
 * raise an m_change* flag. applyComponentData later applies and clears those flags, rebuilds items
 * (valid-values CSV, load-on-demand placeholders, a temporary item for an unmatched value) and
 * selects the item matching m_value. MyComboBoxModel keeps items both in a display list and in a
 * map keyed by value. The action, focus and popup listeners update m_value and lead into
 * processChangeByUser, which registers a value only when it differs from the one captured on focus
 * gain, and defers while the popup is open. createComponent must run before setWithnullitem or
 * applyComponentData, because both use m_comboModel.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.controls.impl.CCComboBox;
import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.TouchFieldGeneric;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultDocumentListener;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.elements.IComponentWithSubComponents;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Combo box with label (see super class PageElementColumn for further details)
 */
public class COMBOBOXElement extends PageElementColumn implements ElementConstans {

    /**
     * Outer instance, which the focus listener passes to the page when it registers or unregisters
     * this element for call-server notification.
     */
    COMBOBOXElement m_this = this;

    /**
     * Created in createComponent before m_combo, which receives it as both data model and
     * value-comment provider.
     */
    MyComboBoxModel m_comboModel;

    MyComboBox m_combo;

    /**
     * Current value, meaning an item's value rather than its displayed text; null means nothing is
     * selected. An editable combo may hold typed text that matches no item.
     */
    String m_value;

    /**
     * CSV-encoded item list that applyComponentData parses when m_changeValidvaluesbinding is set.
     */
    String m_validvaluesbinding;

    private String m_align = null;

    /**
     * Like the other m_change* flags, this is raised by the setter and cleared by
     * applyComponentData once the property has been applied.
     */
    private boolean m_changeAlign = false;

    String m_bufferobjecttype;

    boolean m_editable; // if true editable combo

    /**
     * For example, with the pattern "TEXT (VALUE)" an item with value "7" and text "Seven" is
     * shown as "Seven (7)".
     */
    String m_valuetextmode; // pattern for the displayed item text, "VALUE" and "TEXT" are replaced

    /**
     * Scaled from a base size of 150 and handed to the combo on every applyComponentData.
     */
    int m_combopopupwidth = ValueManager.calculateScaledSize(150);

    /**
     * Used only when m_value is still null at applyComponentData.
     */
    String m_defaultvalue; // the default value of the combo box

    /**
     * When true, the model keeps an item with a null value and empty text at index 0.
     */
    boolean m_withnullitem;

    boolean m_drawoddevenrows = false;

    String m_itemborder;

    boolean m_withvaluecomment = false;

    String m_textimage;

    String m_itemfont;

    /**
     * A value of 0 or less gives a popup row count of 8 when it is applied.
     */
    int m_maxrowcount = 0;
    boolean m_changeMaxrowcount = false;

    /**
     * Maximum text length of an editable combo, enforced by MyDocumentListener; 0 or less switches
     * the check off.
     */
    int m_maxlength = 0;

    /**
     * When true, items are fetched from the server the first time the model is asked for its size
     * or an element; until then placeholder entries stand in.
     */
    boolean m_loadondemand;

    boolean m_changeValue = false;

    boolean m_changeValidvaluesbinding = false;

    boolean m_changeEditable = false;

    boolean m_changeBufferobjecttype = false;

    boolean m_changeLoadondemand = false;

    boolean m_changeValuetextmode = false;

    boolean m_changeDrawoddevenrows = false;

    boolean m_changeItemborder = false;

    boolean m_changeTextimage = false;

    boolean m_changeItemfont = false;

    /**
     * When true, a mouse press on the editor of an enabled editable combo opens the touch keyboard
     * popup.
     */
    boolean m_touchsupport = false;

    /**
     * Layout name passed to TouchFieldGeneric.displayLayout.
     */
    protected String m_touchlayout = "qwert";

    /**
     * While true, MyActionListener returns at once, so selections made by code are not treated as
     * user changes.
     */
    boolean m_justBlocked = false; // just blocked is used to prevent change listeners

    /**
     * Stays true until updateComponentAfterCreation; until then loadElements does not call the
     * server.
     */
    boolean m_notyetFullyCreated = true;

    /**
     * Stops fillComboWithDummyItems from adding a second batch; the delayed remover in
     * loadItemsFromServer clears it.
     */
    boolean m_filledWithDummyItems = false;

    String m_previouBufferobjecttype = "inittini";

    /**
     * Set when the server load starts so that it runs at most once; reset whenever placeholders
     * are put back.
     */
    boolean m_loaded = false;

    MyActionListener m_actionListener = new MyActionListener();

    /**
     * Value captured when focus is gained or the popup opens, which processChangeByUser compares
     * with m_value. While the combo is not focused it holds the literal "inittini", so any other
     * value counts as a change.
     */
    String m_focusGainedValue = "inittini";

    /**
     * Set by MyPopupMenuListener; while true, processChangeByUser only records that a change
     * happened.
     */
    boolean m_popupIsOpen = false;

    /**
     * Raised by every call to processChangeByUser and cleared when the popup opens; when the popup
     * closes, a raised flag makes the listener call processChangeByUser again, so a choice made
     * while the popup was open is registered then.
     */
    boolean m_processChangeDuringPopupIsOpen = false;

    boolean m_currentlyFocussed = false;

    /**
     * Items created from m_validvaluesbinding, kept so they can be removed when the binding
     * changes.
     */
    List<CBXItem> m_validvaluesItems = new ArrayList<CBXItem>();

    JPopupMenu m_popupMenu;

    TouchFieldGeneric m_touchField;

    /**
     * One-shot flags: set around the touch popup so that the focus moves it causes neither
     * register a change nor reset m_focusGainedValue.
     */
    boolean m_ignoreNextFocusLost;

    boolean m_ignoreNextFocusGained;

    /**
     * The white background is set through the superclass property, which can later be overridden
     * like any other.
     */
    public COMBOBOXElement() {
        setBackground("#FFFFFF");
    }

    /**
     * Applied later to the list cell renderer, not to the combo itself.
     */
    @Override
    public void setAlign(String value) {
        m_align = value;
        m_changeAlign = true;
    }

    public String getAlign() {
        return m_align;
    }

    public void setTouchsupport(String value) {
        m_touchsupport = ValueManager.decodeBoolean(value, false);
    }

    public String getTouchsupport() {
        return m_touchsupport + "";
    }

    public void setTouchlayout(String value) {
        m_touchlayout = value;
    }

    public String getTouchlayout() {
        return m_touchlayout;
    }

    public void setMaxrowcount(String value) {
        m_maxrowcount = ValueManager.decodeInt(value, 0);
        m_changeMaxrowcount = true;
    }

    public String getMaxrowcount() {
        return m_maxrowcount + "";
    }

    public void setValidvaluesbinding(String value) {
        m_validvaluesbinding = value;
        m_changeValidvaluesbinding = true;
    }

    public String getValidvaluesbinding() {
        return m_validvaluesbinding;
    }

    public void setItemfont(String value) {
        m_itemfont = value;
        m_changeItemfont = true;
    }

    public String getItemfont() {
        return m_itemfont;
    }

    public void setWithvaluecomment(String value) {
        m_withvaluecomment = ValueManager.decodeBoolean(value, false);
    }

    public String getWithvaluecomment() {
        return m_withvaluecomment + "";
    }

    /**
     * An equal value, as checked by ValueManager.checkIfStringsAreEqual, leaves m_changeValue
     * unset.
     */
    public void setValue(String value) {
        if (ValueManager.checkIfStringsAreEqual(m_value, value))
            return;
        m_value = value;
        m_changeValue = true;
    }

    public String getValue() {
        return m_value;
    }

    public void setBufferobjecttype(String value) {
        m_bufferobjecttype = value;
        m_changeBufferobjecttype = true;
    }

    public String getBufferobjecttype() {
        return m_bufferobjecttype;
    }

    public void setEditable(String value) {
        m_editable = ValueManager.decodeBoolean(value, false);
        m_changeEditable = true;
    }

    public String getEditable() {
        return m_editable + "";
    }

    public void setLoadondemand(String value) {
        m_loadondemand = ValueManager.decodeBoolean(value, false);
        m_changeLoadondemand = true;
    }

    public String getLoadondemand() {
        return m_loadondemand + "";
    }

    public void setValuetextmode(String value) {
        m_valuetextmode = value;
        m_changeValuetextmode = true;
    }

    public String getValuetextmode() {
        return m_valuetextmode;
    }

    /**
     * Sent to the combo on every applyComponentData, so no change flag is needed.
     */
    public void setCombopopupwidth(String value) {
        m_combopopupwidth = ValueManager.decodeSize(value);
    }

    public String getCombopopupwidth() {
        return m_combopopupwidth + "";
    }

    public void setDefaultvalue(String value) {
        m_defaultvalue = value;
    }

    public String getDefaultvalue() {
        return m_defaultvalue;
    }

    public void setDrawoddevenrows(String value) {
        m_drawoddevenrows = ValueManager.decodeBoolean(value, false);
        m_changeDrawoddevenrows = true;
    }

    public String getDrawoddevenrows() {
        return m_drawoddevenrows + "";
    }

    public void setItemborder(String value) {
        m_itemborder = value;
        m_changeItemborder = true;
    }

    public String getItemborder() {
        return m_itemborder;
    }

    public void setTextimage(String value) {
        m_textimage = value;
        m_changeTextimage = true;
    }

    public String getTextimage() {
        return m_textimage;
    }

    public void setMaxlength(String value) {
        m_maxlength = ValueManager.decodeInt(value, 0);
    }

    public String getMaxlength() {
        return m_maxlength + "";
    }

    /**
     * Updates the model at once instead of waiting for applyComponentData, so m_comboModel must
     * already exist.
     */
    public void setWithnullitem(String value) {
        m_withnullitem = ValueManager.decodeBoolean(value, false);
        m_comboModel.updateNullItem();
    }

    public String getWithnullitem() {
        return m_withnullitem + "";
    }

    /**
     * A null text makes the item show its value. The model replaces an existing item with the same
     * value. The item is returned so callers can track it or mark it as temporary.
     */
    public CBXItem addItem(String value, String text, String valuecomment, String image) {
        if (text == null)
            text = value;
        // Blocks the action listener while adding; selectCurrentItem resets the flag to false, so
        // it is raised again before updateListeners makes the combo fire.
        m_justBlocked = true;
        CBXItem mi = new CBXItem(value, text, valuecomment, image);
        m_comboModel.addItem(mi);
        selectCurrentItem();
        m_justBlocked = true;
        m_comboModel.updateListeners();
        m_justBlocked = false;
        return mi;
    }

    /**
     * removes an item from the combobox. If null is passed the method is ignored.
     * Removal is not done when the item to be removed is the current value (e.g. set value or value by user interaction).
     * @param item
     */
    public void removeItem(CBXItem item) {
        if (item == null)
            return;

        // Before removing, the value must be checked whether it matches the value contained here.
        // In case they match the removal is skipped so that the current value is kept.
        if ((item.i_value != null && !item.i_value.equals(m_value)) || (item.i_value == null && m_value != null)) {
            // The item is kept when its value equals m_value, with null equal to null. For
            // example, with m_value "A", removing item "A" changes nothing, while removing item
            // "B" takes it out and reselects.
            m_justBlocked = true;
            m_comboModel.removeItem(item);
            selectCurrentItem();
            m_justBlocked = true;
            m_comboModel.updateListeners();
            m_justBlocked = false;
        }
        // for load on demand, the list must be re-filled too
        if (m_loadondemand && m_comboModel.m_modelItems.size() <= 1) {
            // At one entry or fewer, placeholders are put back and m_loaded is reset, so the next
            // getSize or getElementAt loads from the server again; a batch already present is not
            // doubled.
            fillComboWithDummyItems();
            m_loaded = false;
        }

    }

    /**
     * The model must be built first because MyComboBox passes it to CCComboBox. The action
     * listener tracks selection and the focus listener tracks focus periods.
     */
    @Override
    public void createComponent() {
        m_comboModel = new MyComboBoxModel();
        m_combo = new MyComboBox(m_comboModel);
        m_combo.addActionListener(m_actionListener);
        m_combo.addFocusListener(new MyFocusListener());
    }

    @Override
    public Component getComponent() {
        return m_combo;
    }

    /**
     * Returns the editor component only for an editable combo; callers such as
     * openTouchScreenDialog and MyDocumentListener depend on the null for a non-editable one.
     */
    @Override
    public JTextComponent getTextComponent() {
        if (m_editable) {
            return (JTextComponent) m_combo.getEditor().getEditorComponent();
        }
        return null;
    }

    /**
     * Temporary items are removed before anything else, so an item made on the previous pass for
     * an unmatched value survives only if it is made again below; the order of the later steps
     * matters because selection and the temporary item depend on the items built before them.
     */
    @Override
    public void applyComponentData() {
        //
        // remove all items marked as temp
        //
        m_comboModel.removeAllTempItems();

        //
        // super processing
        //
        super.applyComponentData();

        //
        // operational properties apply
        //
        m_combo.setWithValueComment(m_withvaluecomment);
        m_combo.setPopupWidth(m_combopopupwidth);
        // The default value fills only an empty value and does not raise m_changeValue.
        if (m_value == null && m_defaultvalue != null) {
            m_value = m_defaultvalue;
        }

        //
        // maxrowcount
        //
        if (m_changeMaxrowcount) {
            m_changeMaxrowcount = false;
            // For example, 0 or a negative count falls back to 8 visible rows.
            if (m_maxrowcount > 0) {
                m_combo.setMaximumRowCount(m_maxrowcount);
            } else {
                m_combo.setMaximumRowCount(8);
            }

        }

        //
        // validvalues binding
        //
        if (m_changeValidvaluesbinding) {
            m_changeValidvaluesbinding = false;
            // Old valid-value items go first. removeItem keeps the one matching m_value, so that
            // item stays in the combo until a new binding adds the same value and replaces it.
            for (CBXItem cbxItem : m_validvaluesItems) {
                removeItem(cbxItem);
            }
            m_validvaluesItems.clear();
            if (m_validvaluesbinding != null) {
                // The first column is a format tag, and only "v1" is handled. Each following group
                // of four columns gives value, text, value comment and image; the result has one
                // item per complete group.
                String[] cols = ValueManager.decodeCSV(m_validvaluesbinding, "@null@");
                if (cols.length > 1) {
                    String type = cols[0];
                    if ("v1".equals(type)) {
                        // With 7 columns, the group at index 1 is added, the group at index 5
                        // fails when it reads cols[7], and that failure is logged and ends the
                        // loop, since i becomes 9.
                        for (int i = 1; i < cols.length; i += 4) {
                            try {
                                String id = cols[i];
                                String text = cols[i + 1];
                                String valueComment = cols[i + 2];
                                String image = cols[i + 3];
                                CBXItem cbxItem = addItem(id, text, valueComment, image);
                                m_validvaluesItems.add(cbxItem);
                            } catch (Throwable t) {
                                CLog.L.log(CLog.LL_ERR, "Problem when parsing valid values: " + m_validvaluesbinding, t);
                            }
                        }
                    }
                }
            }
        }

        //
        // value
        //
        if (m_changeValue) {
            // Nothing but the flag is needed here, because the value is selected unconditionally
            // further down.
            m_changeValue = false;
        }

        //
        // value text mode
        //
        if (m_changeValuetextmode) {
            // CBXItem.toString reads m_valuetextmode directly, so clearing the flag is enough;
            // updateListeners below makes the combo repaint with the new texts.
            m_changeValuetextmode = false;
        }

        //
        // load on demand
        //
        if (m_changeLoadondemand) {
            m_changeLoadondemand = false;
            if (m_loadondemand) {
                // With no keyed items, the current value is added as a real item so the combo can
                // show it before the server load.
                if (m_comboModel.m_items.size() == 0 && m_value != null) {
                    m_comboModel.addItem(new CBXItem(m_value, m_value, null, null));
                }
                // The empty placeholder entries give the list a size, so the popup can open, and
                // opening it calls getSize, which starts the server load.
                fillComboWithDummyItems();
                m_loaded = false;
            }
        }

        //
        // buffer object type
        //
        if (m_changeBufferobjecttype) {
            m_changeBufferobjecttype = false;
            if (m_bufferobjecttype != null) {
                addItemsFromClientBuffer();
            }
        }

        if (m_changeEditable) {
            m_changeEditable = false;
            // Making the combo editable also makes the editor transparent and attaches the
            // maxlength document listener and the touch mouse listener; failures are swallowed,
            // leaving the plain editor.
            m_combo.setEditable(m_editable);
            try {
                if (m_editable) {
                    ((JComponent) m_combo.getEditor().getEditorComponent()).setOpaque(false);
                    ((JComponent) m_combo.getEditor().getEditorComponent()).setBackground(ValueManager.decodeColor("#FFFFFF00"));
                    try {
                        ((JTextComponent) m_combo.getEditor().getEditorComponent()).getDocument().addDocumentListener(new MyDocumentListener());
                        ((JTextComponent) m_combo.getEditor().getEditorComponent()).addMouseListener(new MyMouseListener());
                    } catch (Throwable e) {

                    }
                    // Applies the component orientation used elsewhere in the page to the editor
                    // as well.
                    ComponentOrientator.orientate((JComponent) m_combo.getEditor().getEditorComponent());
                }
            } catch (Throwable e) {

            }
        }
        if (m_changeDrawoddevenrows) {
            m_changeDrawoddevenrows = false;
            m_combo.drawOddEvenRows(m_drawoddevenrows);
        }
        if (m_changeItemborder) {
            m_changeItemborder = false;
            // Every list item gets this border.
            Border b = ValueManager.decodeBorder(m_itemborder);
            m_combo.setItemBorder(b);
        }
        if (m_changeTextimage) {
            m_changeTextimage = false;
            // The image is resolved through the page, which turns the property string into an
            // icon.
            ImageIcon ii = getPage().loadImageIcon(m_textimage);
            m_combo.setTextImageIcon(ii);
        }
        if (m_changeItemfont) {
            m_changeItemfont = false;
            if (m_itemfont != null) {
                Font f = ValueManager.decodeFont(m_itemfont);
                m_combo.setItemFont(f);
            } else {
                // With no item font set, items use the combo's own font.
                m_combo.setItemFont(m_combo.getFont());
            }
        }
        if (m_changeAlign) {
            m_changeAlign = false;
            try {
                // If the renderer is not an OddEvenListCellRenderer, the cast fails, the exception
                // is swallowed and the alignment is not applied.
                int align = ValueManager.decodeAlign(m_align);
                ((CCComboBox.OddEvenListCellRenderer) m_combo.getRenderer()).setAlign(align);
            } catch (Throwable e) {
            }
        }

        //
        // select the current value
        //
        selectCurrentItem();

        //
        // if no item is selected but a value exists: add the value as temporary item
        //
        if (m_combo.getSelectedItem() == null) {
            // A value with no matching item gets a temporary item that shows the value as text; it
            // is dropped on the next pass or when the user changes the value.
            if (m_value != null) {
                CBXItem tempItem = addItem(m_value, m_value, null, null);
                tempItem.setTempItem(true);
            }
        }

        //
        // make sure that the combo is correctly displayed
        //
        m_comboModel.updateListeners();

        //
        // set value that is the translation of "focussed" in order to detect value changes when the
        // drop down is closed again
        if (!m_combo.isFocusOwner()) {
            // When the combo is not focused, the marker is restored; when it is focused, the value
            // just set counts as the starting point, so it is not reported back as a user change.
            setFocusGainedValue("inittini", "applyComponentData");
        } else {
            setFocusGainedValue(m_value, "applyComponentData");
        }
    }

    /**
     * Clearing the creation flag lets loadElements reach the server. Without a fixed text image,
     * the image is taken from the selected item.
     */
    @Override
    public void updateComponentAfterCreation() {
        super.updateComponentAfterCreation();

        m_notyetFullyCreated = false;

        if (m_textimage == null) {
            m_combo.updateTextImageAfterSelection();
        }
    }

    /**
     * For an enabled editable combo, the editor's current item is passed to setSelectedItem so
     * that the selection matches the typed text before the page calls the server. The method
     * returns true in every case.
     */
    @Override
    public boolean notifyCallServer() {
        super.notifyCallServer();
        if (m_combo.isEnabled() && m_combo.isEditable()) {
            Object o = m_combo.getEditor().getItem();
            m_combo.setSelectedItem(o);
        }
        return true;
    }

    /**
     * A single entry: the value identifies it and is what m_value holds, the text is displayed,
     * and the temp flag marks entries that removeAllTempItems discards.
     */
    public class CBXItem implements IAccessComponentContent {
        String i_value;

        String i_text;

        String i_valuecomment;

        String i_image;

        boolean i_isTempItem;

        public CBXItem(String value, String text, String valuecomment, String image) {
            i_value = value;
            i_text = text;
            i_valuecomment = valuecomment;
            i_image = image;
        }

        /**
         * Without a pattern, the text is shown, or the value when the text is null. With a
         * pattern, "VALUE" and "TEXT" are replaced and null parts become empty, but when both
         * parts are null the result is "" rather than the pattern.
         */
        public String toString() {
            if (m_valuetextmode == null) {
                if (i_text != null)
                    return i_text;
                return i_value;
            }
            StringBuffer temp = new StringBuffer();
            if (i_value != null)
                temp.append(i_value);
            if (i_text != null)
                temp.append(i_text);
            if (temp.length() == 0) {
                return "";
            }
            String result = m_valuetextmode;
            if (i_value != null)
                result = result.replace("VALUE", i_value);
            else
                result = result.replace("VALUE", "");
            if (i_text != null)
                result = result.replace("TEXT", i_text);
            else
                result = result.replace("TEXT", "");
            return result;
        }

        /**
         * The value counts as the content and the text as its plain-text form.
         */
        public Object getContent() {
            return i_value;
        }

        public String getContentAsPlainText() {
            return i_text;
        }

        public javax.swing.text.JTextComponent getTextComponent() {
            return null;
        }

        public String getValuecomment() {
            return i_valuecomment;
        }

        public String getImage() {
            return i_image;
        }

        public boolean isTempItem() {
            return i_isTempItem;
        }

        public void setTempItem(boolean isTempItem) {
            i_isTempItem = isTempItem;
        }
    }

    /**
     * Combo model
     */
    public class MyComboBoxModel implements javax.swing.ComboBoxModel, CCComboBox.IValuecommentProvider {
        /**
         * May hold a CBXItem, a String typed into an editable combo, or null.
         */
        Object m_selectedItem;

        /**
         * Display order; it can also hold non-CBXItem entries, such as the empty-string
         * placeholders.
         */
        List m_modelItems = new ArrayList();

        /**
         * A set, so registering the same listener twice has no effect.
         */
        Set<ListDataListener> m_listDataListeners = new HashSet<ListDataListener>();

        /**
         * Value-to-item index; the null item sits under the HashMap's null key.
         */
        Map<String, CBXItem> m_items = new HashMap<String, CBXItem>();

        /**
         * clear adds the null item only if m_withnullitem is already set; otherwise
         * setWithnullitem adds it later through updateNullItem.
         */
        public MyComboBoxModel() {
            clear();
        }

        public void clear() {
            m_modelItems.clear();
            m_items.clear();
            if (m_withnullitem) {
                addItem(new CBXItem(null, "", null, null));
            }
        }

        /**
         * addItem appends the null item and replaces any earlier item with a null value; it is
         * then moved from the end to index 0.
         */
        public void updateNullItem() {
            if (m_withnullitem) {
                if (m_modelItems.size() <= 0 || ((CBXItem) m_modelItems.get(0)).i_value != null) {
                    CBXItem nullItem = new CBXItem(null, "", null, null);
                    addItem(nullItem);
                    m_modelItems.remove(nullItem);
                    m_modelItems.add(0, nullItem);
                }
            } else {
                // Only a null-valued item at index 0 is removed.
                if (m_modelItems.size() > 0 && ((CBXItem) m_modelItems.get(0)).i_value == null) {
                    removeItem((CBXItem) m_modelItems.get(0));
                }
            }
        }

        /**
         * Adding a value that already exists drops the older item from the list and appends the
         * new one. For example, list [A, B] plus a new A gives [B, A].
         */
        public void addItem(Object item) {
            if (item instanceof CBXItem) {
                CBXItem mi = (CBXItem) item;
                CBXItem prevMi = m_items.get(mi.i_value);
                if (prevMi != null) {
                    m_modelItems.remove(prevMi);
                }
                m_items.put(mi.i_value, mi);
                m_modelItems.add(mi);
            } else {
                // Non-item entries go into the list only, so map lookups never find them.
                m_modelItems.add(item);
            }
        }

        /**
         * The map entry is removed only if it still points to this instance, so removing an item
         * that was already replaced keeps its successor. A non-CBXItem argument fails the cast.
         */
        public void removeItem(Object itemo) {
            CBXItem item = (CBXItem) itemo;
            m_modelItems.remove(item);
            Object currentItem = m_items.get(item.i_value);
            if (currentItem == item) {
                m_items.remove(item.i_value);
            }
        }

        public Object getSelectedItem() {
            return m_selectedItem;
        }

        /**
         * Every call notifies listeners, even when the item is unchanged.
         */
        public void setSelectedItem(Object anItem) {
            m_selectedItem = anItem;
            updateListeners();
        }

        public void addListDataListener(ListDataListener l) {
            m_listDataListeners.add(l);
        }

        public void removeListDataListener(ListDataListener l) {
            m_listDataListeners.remove(l);
        }

        /**
         * Like getSize, this may start the on-demand server load first.
         */
        public Object getElementAt(int index) {
            loadElements();
            return m_modelItems.get(index);
        }

        public int getSize() {
            loadElements();
            return m_modelItems.size();
        }

        public void updateListeners() {
            // Listeners get one generic contents-changed event. Copying them into an array lets a
            // listener add or remove listeners during notification without breaking the loop.
            ListDataEvent lde = new ListDataEvent(this, 0, 0, 0);
            ListDataListener[] listeners = new ListDataListener[m_listDataListeners.size()];
            m_listDataListeners.toArray(listeners);
            for (ListDataListener listener : listeners) {
                listener.contentsChanged(lde);
            }
        }

        /**
         * m_loaded is set before the call, so getSize or getElementAt calls made while loading do
         * not start a second load.
         */
        private void loadElements() {
            if (!m_loadondemand)
                return;
            if (m_loaded)
                return;
            if (m_notyetFullyCreated)
                return;

            m_loaded = true;
            loadItemsFromServer();
        }

        private CBXItem getItemForValue(String value) {
            return m_items.get(value);
        }

        /**
         * Returns the first match from HashMap iteration, whose order is not defined, so any one
         * of several items with equal text may be returned.
         */
        private CBXItem getItemForText(String value) {
            for (CBXItem item : m_items.values()) {
                if (item.i_text != null && item.i_text.equals(value))
                    return item;
            }
            return null;
        }

        /**
         * An index outside the list, or an entry that is not an item, gives null instead of an
         * exception.
         */
        public String getValuecomment(int index) {
            try {
                Object o = getElementAt(index);
                if (!(o instanceof CBXItem))
                    return null;
                return ((CBXItem) o).getValuecomment();
            } catch (Throwable t) // e.g. index out of range
            {
                return null;
            }
        }

        public String getImage(int index) {
            try {
                Object o = getElementAt(index);
                if (!(o instanceof CBXItem))
                    return null;
                return ((CBXItem) o).getImage();
            } catch (Throwable t) // e.g. index out of range
            {
                return null;
            }
        }

        /**
         * Temporary items are collected first and removed afterwards, because removeItem changes
         * m_items and would disturb the iterator.
         */
        public void removeAllTempItems() {
            try {
                Iterator<CBXItem> iter = m_items.values().iterator();
                List<CBXItem> tempItems = new ArrayList<CBXItem>();
                while (iter.hasNext()) {
                    CBXItem item = iter.next();
                    if (item.isTempItem()) {
                        tempItems.add(item);
                    }
                }
                for (CBXItem item : tempItems) {
                    removeItem(item);
                }
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Error occurred when removing temporary items from combo box");
            }
        }
    }

    /**
     * The model goes to CCComboBox twice, as list model and as value-comment provider. The popup
     * listener added here drives the focus-value and deferral logic.
     */
    public class MyComboBox extends CCComboBox implements IAccessComponentContent, IBgpaint, IAlignableInsideRow, IComponentWithSubComponents {
        public MyComboBox(MyComboBoxModel model) {
            super(model, COMBOBOXElement.this.getPage(), model);
            addPopupMenuListener(new MyPopupMenuListener());
        }
    }

    /**
     * Document listener that enforces the maxlength of the editable combo
     */
    class MyDocumentListener extends DefaultDocumentListener {
        IHeartbeatListener m_heartbeatListener;

        public void changedUpdate(DocumentEvent e) {
            onChange();
        }

        public void insertUpdate(DocumentEvent e) {
            onChange();
        }

        public void removeUpdate(DocumentEvent e) {
            onChange();
        }

        /**
         * Runs only with a positive maxlength and outside XML processing, so text set by the
         * server is not cut. For example, with maxlength 5, "abcdefg" becomes "abcde".
         */
        private void onChange() {
            try {
                if (m_maxlength <= 0)
                    return;
                if (getPage().isJustProcessingXML())
                    return;
                final String text = getTextComponent().getText();
                if (text == null)
                    return;

                if (!ValueManager.checkIfStringExceedsMaxLength(text, null, m_maxlength))
                    return;

                final String reducedText = text.substring(0, m_maxlength);
                // The text is replaced later through invokeLater, because Swing does not allow a
                // document to be changed from within its own listener.
                CCSwingUtil.invokeLater(new SetTextRunner(reducedText));
                CCSwingUtil.invokeLater(new Runnable() {
                    public void run() {
                        CCSwingUtil.observeTextInputMaxLength(getTextComponent(), text, m_maxlength);
                    }
                });

            } catch (Throwable t) {
                CLog.L.log(CLog.LL_INF, "Problem in maxlength processing", t);
            }

        }
    }

    class SetTextRunner implements Runnable {
        String i_text;

        public SetTextRunner(String text) {
            i_text = text;
        }

        public void run() {
            // setText moves the caret, so the old position is saved and restored.
            int caretPosition = getTextComponent().getCaretPosition();
            getTextComponent().setText(i_text);
            CCSwingUtil.setCaretPosition(getTextComponent(), caretPosition);
        }
    }

    //
    // Listener that listens on selection changes of the combo
    //
    public class MyActionListener extends DefaultActionListener {
        /**
         * Ignores blocked and XML-driven events. It returns early when the selected item's value
         * equals m_value, so reselecting the same entry registers nothing.
         */
        public void actionPerformed(ActionEvent e) {

            if (m_justBlocked)
                return;

            if (getPage().isJustProcessingXML())
                return;

            // get selection
            Object selectedObject = m_comboModel.getSelectedItem();
            if (selectedObject instanceof CBXItem) {
                CBXItem selectedItem = (CBXItem) m_comboModel.getSelectedItem();
                if (selectedItem != null && selectedItem.i_value != null && selectedItem.i_value.equals(m_value)) {
                    return; // already selected de facto
                }
                if (selectedItem != null && selectedItem.i_value == null && m_value == null) {
                    return; // already selected de facto
                }
                if (selectedItem == null && m_value == null) {
                    return; // already selected de facto
                }
                if (selectedItem != null)
                    m_value = selectedItem.i_value;
                else
                    m_value = null;
            } else if (selectedObject instanceof String) {
                // Typed text is matched by item text first, then by value. For example, with an
                // item (value "1", text "One"), typing "One" selects that item and sets m_value to
                // "1", while typing "9" sets m_value to "9".
                CBXItem availableItem = m_comboModel.getItemForText((String) selectedObject);
                if (availableItem == null)
                    availableItem = m_comboModel.getItemForValue((String) selectedObject);

                //
                // when item for the string is found, this is selected, otherwise the string goes into the
                // value
                //
                if (availableItem != null) {
                    m_combo.setSelectedItem(availableItem);
                    m_value = availableItem.i_value;
                } else {
                    m_value = (String) selectedObject;
                }
            }

            // Without a fixed text image, the icon follows the new selection.
            if (m_textimage == null)
                m_combo.updateTextImageAfterSelection();

            processChangeByUser();

        }
    }

    //
    // Listener that listens on focuschanges
    //
    public class MyFocusListener extends DefaultFocusListener {
        /**
         * Registers the element with the page so notifyCallServer runs before server calls. The
         * value is captured unless the popup is open, where popupMenuWillBecomeVisible has already
         * captured it.
         */
        public void focusGained(final FocusEvent e) {
            m_currentlyFocussed = true;
            // Set when the touch popup is cancelled, so the focus that returns from it is not
            // taken as a new focus period.
            if (m_ignoreNextFocusGained) {
                m_ignoreNextFocusGained = false;
                return;
            }
            if (getPage() != null) {
                getPage().addNotifiedByCallServerElements(m_this);
            }
            CLog.L.log(CLog.LL_INF, "COMBO: Gainded focus");

            if (!m_popupIsOpen) {
                setFocusGainedValue(m_value, "focusGained");
            } else {
                CLog.L.log(CLog.LL_INF, "COMBO: no setting of m_focusGainedValue, popup is open");
            }
        }

        public void focusLost(FocusEvent e) {
            m_currentlyFocussed = false;
            // Set before the touch popup is shown, because the popup takes the focus.
            if (m_ignoreNextFocusLost) {
                m_ignoreNextFocusLost = false;
                return;
            }
            CLog.L.log(CLog.LL_INF, "COMBO: !!!!!!!!!! Lost focus " + getId());
            if (getPage() != null) {
                getPage().removeNotifiedByCallServerElements(m_this);
            }

            if (!m_popupIsOpen) {
                // An editable combo takes its value from the editor text, which is then mapped to
                // an item value if it equals an item's text.
                if (m_editable) {
                    m_value = m_combo.getEditor().getItem().toString();
                    transferTextValueToId();
                }
                // Disabled combos register nothing; in either case the marker is restored
                // afterwards.
                if (getEnabledBoolean())
                    processChangeByUser();
                setFocusGainedValue("inittini", "focusLost");
            }
        }

    }

    class MyPopupMenuListener implements PopupMenuListener {
        /**
         * Closing and cancelling both end the open state and replay a change that was deferred
         * while the popup was open.
         */
        public void popupMenuCanceled(PopupMenuEvent e) {
            m_popupIsOpen = false;
            CLog.L.log(CLog.LL_INF, "popupMenuWillBecomeInvisible, m_processChangeDuringPopupIsOpen = " + m_processChangeDuringPopupIsOpen);
            if (m_processChangeDuringPopupIsOpen) {
                processChangeByUser();
            }
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            m_popupIsOpen = false;
            CLog.L.log(CLog.LL_INF, "popupMenuWillBecomeInvisible, m_processChangeDuringPopupIsOpen = " + m_processChangeDuringPopupIsOpen);
            if (m_processChangeDuringPopupIsOpen) {
                processChangeByUser();
            }

        }

        /**
         * Captures the value if focus has not arrived yet, clears the deferral flag and marks the
         * popup as open. For an editable combo, it selects the first item whose display text
         * starts with the typed text, ignoring case.
         */
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            if (!m_currentlyFocussed) {
                setFocusGainedValue(m_value, "popupMenuWillBecomeVisible");
            }
            m_processChangeDuringPopupIsOpen = false;
            m_popupIsOpen = true;

            //
            // in case editable we want to directly show the first-lower-case-text-start-matching-item
            //

            if (m_editable) {

                try {

                    //
                    // Search for item that has low-case-text-start-matching with current combo-text
                    //
                    String s = m_combo.getEditor().getItem().toString();
                    if (s == null)
                        s = "";
                    Object selItem = m_combo.getSelectedItem();
                    if (selItem != null && selItem instanceof CBXItem) {
                        String selItemText = selItem.toString();
                        // Text that equals the selected item's display text needs no search.
                        if (s.equals(selItemText)) {
                            return; // nothing to be done
                        }
                    }

                    s = ValueManager.toLowerCaseText(s);
                    CLog.L.log(CLog.LL_INF, "Searching combo item for: " + s);
                    // getSize may start the on-demand load. For example, typing "ap" with items
                    // "Banana" and "Apple" selects index 1.
                    int maxi = m_comboModel.getSize();
                    for (int i = 0; i < maxi; i++) {
                        Object o = m_comboModel.getElementAt(i);
                        if (o instanceof CBXItem) {
                            CBXItem cbxi = (CBXItem) o;
                            String cbxis = cbxi.toString();
                            if (ValueManager.toLowerCaseText(cbxis).startsWith(s)) {
                                CLog.L.log(CLog.LL_INF, "Found match: " + cbxis + "/" + i);
                                if (!m_currentlyFocussed) {
                                    CLog.L.log(CLog.LL_INF, "Popup opened, item selected, not yet focussed, setting m_focusGainedValue to " + m_value);
                                    setFocusGainedValue(m_value, "popupMenuWillBecomeVisible");
                                }
                                m_combo.setSelectedIndex(i);
                                return;
                            }
                        }
                    }

                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_INF, "Problems when finding item with editable combobox");
                }

            }

        }
    }

    public class MyMouseListener extends DefaultMouseListener {
        public void mousePressed(MouseEvent e) {
            // Only enabled editable combos with touch support open the touch keyboard.
            if (m_editable && m_touchsupport && getEnabledBoolean()) {
                openTouchScreenDialog();
            }
        }
    }

    @Override
    protected boolean checkIfShadedWhenDisabled() {
        // Returning true asks the superclass to shade this element while it is disabled.
        return true;
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
    }

    @Override
    protected boolean checkIfToIgnoreHotkey(KeyEvent event) {
        // While the popup is visible, key code 10 is kept from the page hotkey handling.
        if (m_combo.isPopupVisible() && event.getKeyCode() == 10)
            return true;
        return super.checkIfToIgnoreHotkey(event);
    }

    //
    // helper methods
    //

    private void selectCurrentItem() {
        // Selects the item for m_value. Without one, an editable combo shows the raw value and a
        // non-editable one clears the selection, which applyComponentData then answers with a
        // temporary item. For example, value "X" with no item, non-editable, gives a null
        // selection.
        m_justBlocked = true;
        CBXItem mi = m_comboModel.getItemForValue(m_value);
        if (mi != null) {
            m_combo.setSelectedItem(mi);
            m_justBlocked = false;
        } else {
            if (m_combo.isEditable()) {
                m_combo.setSelectedItem(m_value);
            } else {
                m_combo.setSelectedItem(null);
            }
        }
        m_combo.updateTextImageAfterSelection();
        m_justBlocked = false;
    }

    private void addItemsFromClientBuffer() {
        m_justBlocked = true;
        m_justBlocked = false;
    }

    private void processChangeByUser() {
        CLog.L.log(CLog.LL_INF, "COMBO: processChaneByUser called");
        // When the popup is open, the change is only recorded and is replayed when the popup
        // closes.
        if (!m_popupIsOpen) {
            CLog.L.log(CLog.LL_INF, "COMBO: the popup is not open");
            m_processChangeDuringPopupIsOpen = true;
            CLog.L.log(CLog.LL_INF, "COMBO: Registering change (popup is closed) - " + m_value + ", m_focusGainedValue = " + m_focusGainedValue);
            //
            // Register the value only when it differs from the value that was present
            // when the element got the focus.
            //
            if (ValueManager.checkIfStringsAreEqual(m_focusGainedValue, m_value)) {
                CLog.L.log(CLog.LL_INF, "COMBO: changed value equals focus-gained-value ==> return");
                return;
            }

            if (m_focusGainedValue != null && m_focusGainedValue.equals(m_value)) {
                CLog.L.log(CLog.LL_INF, "COMBO: changed value equals focus-gained-value ==> return");
                return;
            }

            // In an editable combo, empty text after a null starting value is not treated as a
            // change.
            if (m_editable && m_focusGainedValue == null && "".equals(m_value)) {
                CLog.L.log(CLog.LL_INF, "COMBO: changed value equals focus-gained-value (editable special treatment) ==> return");
                return;
            }

            // Typed text that equals an item's text is registered as that item's value.
            if (m_editable && m_value != null) {
                CBXItem item = m_comboModel.getItemForText(m_value);
                if (item != null) {
                    m_value = item.i_value;
                }
            }

            m_focusGainedValue = m_value;
            registerDirtyInformation(getId(), m_value);

            //
            // The temp items are removed when the value of the combo is changed by the user.
            //
            m_comboModel.removeAllTempItems();
        } else {
            CLog.L.log(CLog.LL_INF, "COMBO: Ignored change (popup is open) - " + m_value);
            m_processChangeDuringPopupIsOpen = true;
        }
    }

    /**
     * Sends the "loadondemand" action for this element's id. Non-item placeholders are removed
     * later through invokeLater, and the dummy flag is cleared so placeholders can be added again.
     */
    private void loadItemsFromServer() {
        getPage().callServer(this, getId() + ".action", "loadondemand");
        //
        // after initiating the load of elements, the current dummy items are removed
        //
        Runnable itemRemover = new Runnable() {
            public void run() {
                for (int i = m_comboModel.m_modelItems.size() - 1; i >= 0; --i) {
                    Object o = m_comboModel.m_modelItems.get(i);
                    if (!(o instanceof CBXItem)) {
                        m_comboModel.m_modelItems.remove(i);
                    }
                }
                m_filledWithDummyItems = false;
            }
        };
        CCSwingUtil.invokeLater(itemRemover);
    }

    /**
     * Adds ten empty-string entries; the guard keeps a second call from adding another ten.
     */
    private void fillComboWithDummyItems() {
        if (m_filledWithDummyItems) {
            return;
        }
        for (int i = 0; i < 10; ++i) {
            m_comboModel.addItem("");
        }
        m_filledWithDummyItems = true;
    }

    //
    // The focus request after click is only passed on when the combo is disabled
    //
    protected void requestFocusForComponentAfterClick() {
        // Enabled combos do not pass a click-triggered focus request on to the superclass.
        if (!m_combo.isEnabled()) {
            super.requestFocusForComponentAfterClick();
        }
    }

    /**
     * Check is done when event comes on combo. It returns true (which means occupied) for up/down keys without
     * CTRL/Shift/Alt/AltGr. Other events are handled by overall system
     */
    protected boolean checkIfKeyboardEventIsOccupiedByComponent(KeyEvent e) {
        if (!m_combo.isEnabled()) {
            return super.checkIfKeyboardEventIsOccupiedByComponent(e);
        }
        if (e.isShiftDown() || e.isAltDown() || e.isControlDown() || e.isAltGraphDown()) {
            return false;
        }
        // Up and down arrows without modifiers are kept for moving through the combo's items.
        if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
            return true;
        }
        return false;
    }

    //
    // helper methods for focus manipulation
    //
    private void setFocusGainedValue(String value, String caller) {
        // The caller name is logged with the value so the source of each change can be traced.
        m_focusGainedValue = value;
        CLog.L.log(CLog.LL_INF, "COMBO: !!!!!!!!!!!!!!!!!!!! Setting m_focusGainedValue to " + value + ", caller is " + caller);
    }

    //
    // touch dialog processing
    //
    private void openTouchScreenDialog() {
        // Returns when the element is disabled, a touch popup is already showing, or there is no
        // editor. Otherwise it builds a touch field prefilled with the editor text and shows it
        // under the combo.
        if (!m_enabled)
            return; // disabled component
        if (m_popupMenu != null && m_popupMenu.isVisible())
            return; // popup already open
        if (getTextComponent() == null)
            return; // no text component

        m_touchField = new TouchFieldGeneric(getPage(), "touch screen dialog", true, getPage().getTouchLayoutURL(), false, null);
        m_touchField.setWithSelectAll(m_selectallwhenfocussed);
        m_touchField.setPostBgpaint("rectangle(0,0,100%,100%,#A0A0A0,#606060,vertical)");
        m_touchField.addActionListener(new TouchActionListener());
        m_touchField.displayLayout(m_touchlayout);
        Dimension dim = m_touchField.getPreferredSize();
        // The preferred size is cloned and set back so the touch field keeps a fixed size of its
        // own.
        dim = (Dimension) dim.clone();
        m_touchField.setPreferredSize(dim);
        m_touchField.setValue(getTextComponent().getText());
        m_popupMenu = new JPopupMenu();
        CCSwingUtil.initializeJPopupMenu(m_popupMenu);
        Border popupBorder = ValueManager.decodeBorder("#A0A0A0");
        m_popupMenu.setBorder(popupBorder);
        m_popupMenu.add(m_touchField);
        int x = 0;
        int y = m_combo.getHeight();
        if (!ComponentOrientator.isLeftToRight()) {
            // In right-to-left layouts the popup is aligned to the combo's right edge; for
            // example, a combo width of 200 and a field width of 300 give x = -100.
            x = m_combo.getWidth() - m_touchField.getPreferredSize().width;
        }
        // The popup takes the focus, so the focus-lost event that follows must not register a
        // change.
        m_ignoreNextFocusLost = true;
        m_popupMenu.show(m_combo, x, y);
        m_popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                m_ignoreNextFocusGained = true;
            }

        });
        m_touchField.focusTextField(m_selectallwhenfocussed);
    }

    class TouchActionListener extends DefaultActionListener {
        /**
         * Each action copies the touch field text into the editor. Event id 888 also closes the
         * popup, drops it and registers the change.
         */
        public void actionPerformed(ActionEvent e) {
            if (!m_enabled)
                return;
            if (m_touchField != null) {
                String content = m_touchField.getValue();
                if (getTextComponent() != null) {
                    getTextComponent().setText(content);
                    if (e.getID() == 888) {
                        m_popupMenu.setVisible(false);
                        m_popupMenu = null;
                        processChangeByUser();
                    }
                }
            }
        }

    }

    //
    // method to transfer text value to id
    // (when the value of an editable combo equals the text of an item, the value is replaced by the id of that item)
    //
    private void transferTextValueToId() {
        // Runs only for an editable combo with a non-empty value equal to the editor text. That
        // value is replaced by the value of the item whose text matches; errors are logged and
        // leave m_value as it is.
        try {
            if (!m_editable)
                return;
            if (m_value == null)
                return;
            if ("".equals(m_value))
                return;

            String text = getTextComponent().getText();
            if (ValueManager.checkIfStringsAreEqual(m_value, text)) {
                CBXItem item = m_comboModel.getItemForText(m_value);
                if (item != null) {
                    m_value = item.i_value;
                }
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem when transferrting text to id", t);
        }
    }
}
