/*
 * Maps a page radio button onto a transparent JRadioButton subclass whose background is painted
 * from bgpaint strings. All elements with the same group name share one Swing ButtonGroup, stored
 * in the page context under that name. Setters store values and raise change flags.
 * applyComponentData runs after createComponent; it reloads icons, rejoins the group, then
 * recomputes the selection of every button in the group by comparing this element's value with
 * each member's refvalue. A user click copies the refvalue into the value and reports it as dirty
 * together with the group name.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JRadioButton;

import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.DarkenBgpaintFocusListener;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Single-column element representing the RadioButton. If multiple RadioButtons with the same
 * group exist on the page
 * only one of this RadioButton can be selected.
 */
public class RADIOBUTTONElement extends PageElementColumn implements IPageElementAlignable  {

    /**
     * Lets the inner MyRadioButton hand back its owning element to other elements that iterate a
     * shared ButtonGroup, which only yields Swing buttons.
     */
    RADIOBUTTONElement m_rbthis = this;

    /**
     * The group this button currently belongs to. It is null until the first group change is
     * applied, and again after destroyElement.
     */
    ButtonGroup m_buttonGroup;

    /**
     * A Swing button that stays transparent and paints its background through BackgroundPainter
     * from the three bgpaint strings before the normal radio button drawing.
     */
    public class MyRadioButton extends JRadioButton
            implements IBgpaint, IAlignableInsideRow, IAccessComponentContent {

        public MyRadioButton() {
            super();
            // Calls the superclass setters directly because the overrides below ignore any later
            // background or opacity change.
            super.setBackground(null);
            super.setOpaque(false);
            addFocusListener(new DarkenBgpaintFocusListener(false));
        }

        public void setBackground(Color color) {
            // don't do anything since it is handled by the bgpaint mechanics
        }

        public void setOpaque(boolean b) {
            // don't do anything since we need to be transparent so that the content pane can be
            // "seen"
        }

        String i_bgpaint;

        String i_preBgpaint;

        String i_postBgpaint;

        /**
         * Each bgpaint setter repaints, so the new paint string shows on the next paint.
         */
        public void setBgpaint(String value) {
            i_bgpaint = value;
            repaint();
        }

        public String getBgpaint() {
            return i_bgpaint;
        }

        public void setPreBgpaint(String value) {
            i_preBgpaint = value;
            repaint();
        }

        public String getPreBgpaint() {
            return i_preBgpaint;
        }

        public void setPostBgpaint(String value) {
            i_postBgpaint = value;
            repaint();
        }

        public String getPostBgpaint() {
            return i_postBgpaint;
        }

        public boolean checkIfDefaultShading() {
            return false;
        }

        boolean i_drawFocusBorder = true;

        public void setDrawFocusBorder(boolean value) {
            i_drawFocusBorder = value;
        }

        public boolean checkIfToDrawFocusBorder() {
            return i_drawFocusBorder;
        }

        public void paintComponent(Graphics g) {

            Graphics2D g2 = (Graphics2D) g;

            // The background goes first, so the icon and text drawn by super.paintComponent appear
            // on top of it.
            BackgroundPainter.paintBackground(
                    this,
                    g2,
                    getPage(),
                    i_preBgpaint,
                    i_bgpaint,
                    i_postBgpaint);

            super.paintComponent(g);
        }

        int m_rowAlignmentY = 0;

        public int getRowAlignmentY() {
            return m_rowAlignmentY;
        }

        public void setRowAlignmentY(int p) {
            m_rowAlignmentY = p;
        }

        public RADIOBUTTONElement getRADIOBUTTONElement() {
            return m_rbthis; //since RadioButtons are not elements
        }

        /**
         * The content is the selection state as a Boolean, while the plain-text form is the label.
         */
        public Object getContent() {
            return isSelected();
        }

        public String getContentAsPlainText() {
            return getText();
        }
    }

    MyRadioButton m_radioButton;

    /**
     * The group's value as this element sees it. A button is selected when this equals its own
     * refvalue.
     */
    String m_value;

    /**
     * The value this particular button stands for. It is copied into m_value when the user selects
     * the button.
     */
    String m_refvalue;

    String m_group;

    String m_text;

    /**
     * Marks the button to select when the value is null.
     */
    boolean m_isdefault;

    public void setImageselected(String arg) {
        m_imageselected = arg;
        m_changeImageselected = true;
    }

    public String getImageselected() {
        return m_imageselected;
    }

    String m_imageselected;

    boolean m_changeImageselected;

    public void setImagedeselected(String arg) {
        m_imagedeselected = arg;
        m_changeImagedeselected = true;
    }

    public String getImagedeselected() {
        return m_imagedeselected;
    }

    String m_imagedeselected;

    boolean m_changeImagedeselected;

    boolean m_changeValue;

    boolean m_changeRefvalue;

    boolean m_changeGroup;

    boolean m_changeText;

    public void setValue(String value) {
        m_value = value;
        m_changeValue = true;
    }

    public String getValue() {
        return m_value;
    }

    public void setRefvalue(String refvalue) {
        m_refvalue = refvalue;
        m_changeRefvalue = true;
    }

    public String getRefvalue() {
        return m_refvalue;
    }

    public void setGroup(String group) {
        m_group = group;
        m_changeGroup = true;
    }

    public String getGroup() {
        return m_group;
    }

    public void setText(String text) {
        m_text = text;
        m_changeText = true;
    }

    public String getText() {
        return m_text;
    }

    public void setIsdefault(String arg) {
        // This setter only decodes, with false as the default, and raises no change flag. It
        // therefore affects selection only when a later value, refvalue or group change triggers
        // the selection pass.
        m_isdefault = ValueManager.decodeBoolean(arg, false);
    }

    public String getIsdefault() {
        return "" + m_isdefault;
    }

    public void createComponent() {
        m_radioButton = new MyRadioButton();
        m_radioButton.addActionListener(new MyActionListener());
        m_radioButton.addFocusListener(new MyFocusListener());
    }

    public void applyComponentData() {

        // A null image path restores the default icon, taken from a freshly built JRadioButton.
        if (m_changeImageselected) {
            m_changeImageselected = false;
            if (m_imageselected != null) {
                ImageIcon im = getPage().loadImageIcon(m_imageselected);
                m_radioButton.setSelectedIcon(im);
            } else {
                m_radioButton.setSelectedIcon(new JRadioButton().getSelectedIcon());
            }
        }

        if (m_changeImagedeselected) {
            m_changeImagedeselected = false;
            if (m_imagedeselected != null) {
                ImageIcon im = getPage().loadImageIcon(m_imagedeselected);
                m_radioButton.setIcon(im);
            } else {
                m_radioButton.setIcon(new JRadioButton().getIcon());
            }
        }
        // Leaves the previous group first. It then looks up the group by name in the page context,
        // creating and binding it if absent, so all elements with equal group names share one
        // ButtonGroup. m_changeGroup is cleared only in the block below, so that block still runs
        // after a group change.
        if (m_changeGroup) {

            // remove from old button group instance
            if (m_buttonGroup != null) {
                m_buttonGroup.remove(m_radioButton);
            }

            // check if button group exists in page context
            m_buttonGroup = (ButtonGroup) getPage().getPageContext().lookup(m_group);
            if (m_buttonGroup == null) {
                m_buttonGroup = new ButtonGroup();
                getPage().getPageContext().bind(m_group, m_buttonGroup);
            }

            // add to new button group instance
            m_buttonGroup.add(m_radioButton);
        }

        if (m_changeValue || m_changeRefvalue || m_changeGroup) {
            m_changeGroup = false;
            m_changeValue = false;
            m_changeRefvalue = false;

            // A null refvalue becomes empty before the comparison in updateValue.
            if (m_refvalue == null) {
                m_refvalue = "";
            }

            // a button in the group needs to be marked as selected if the value of the
            // radiobutton element (not the refvalue) equals the refvalue of the given
            // radiobutton element
            boolean oneIsMarked = updateValue(m_value);

            // iterate over all elements and readjust their status
            if (m_buttonGroup != null) {
                // Pushes this element's value to every other member of the group. Each member
                // selects itself only if its own refvalue matches, and the loop records whether
                // any member did. Example: members with refvalues a, b and c and a value of b
                // leave only b selected.
                Enumeration rbs = m_buttonGroup.getElements();
                while (rbs.hasMoreElements()) {
                    Object rb = rbs.nextElement();
                    if (rb == m_radioButton) {
                        continue; // don't do this for myself
                    }
                    // Only buttons created by this class can return their element; any other
                    // button in the group is left as it is.
                    if (rb instanceof MyRadioButton) {
                        RADIOBUTTONElement rbe = ((MyRadioButton) rb).getRADIOBUTTONElement();
                        boolean result = rbe.updateValue(m_value);
                        if (result) {
                            oneIsMarked = true;
                        }
                    }
                }

                // Wenn niemand markiert wurde, wir die gruppe zurueckgesetzt
                // Problem ist, dass der selection-buffer im ButtonGroup nicht auf
                // false gesetzt werden kann, wenn keines der Components selektiert ist
                // Daher hier dieser Schritt...
                //
                if (oneIsMarked == false)
                    try {
                        // Example: a value of x with members whose refvalues are a and b deselects
                        // both buttons and ends here.
                        m_buttonGroup.clearSelection();
                    } catch (Throwable t) {
                        // give up here...
                    }
            }
        }

        // A label change can alter the preferred size, so the layout is notified.
        if (m_changeText) {
            m_changeText = false;
            m_radioButton.setText(m_text);
            notifyChangeOfControlSize(this);
        }

        // at the very end apply component data of children
        super.applyComponentData();
    }

    /**
     * Selects the button when value equals this element's refvalue, or when value is null and the
     * element is the default; otherwise it deselects the button. The result tells the caller
     * whether this button ended up selected. Example: with refvalue a, a value of a gives true;
     * null with isdefault gives true; b gives false.
     */
    public boolean updateValue(String value) {
        // check if we are to be marked
        if (value != null && ValueManager.checkIfStringsAreEqual(value, m_refvalue)) {
            m_radioButton.setSelected(true);
            return true;
        } else if (value == null && m_isdefault) {
            m_radioButton.setSelected(true);
            return true;
        } else {
            m_radioButton.setSelected(false);
            return false;
        }
    }

    public Component getComponent() {
        return m_radioButton;
    }

    /**
     * Leaves the shared group. When this was the group's last button, it unbinds the group name
     * from the page context, so a later element with that name starts a new group.
     */
    public void destroyElement() {
        if (m_buttonGroup != null) {
            m_buttonGroup.remove(m_radioButton);
            if (m_buttonGroup.getButtonCount() == 0) {
                getPage().getPageContext().remove(m_group);
            }
        }
        m_buttonGroup = null;
        super.destroyElement();
    }

    /**
     * Runs on user action. The element's value becomes its refvalue, which is reported through
     * registerDirtyInformation under the element id, with the group name passed along.
     */
    private void processSelection() {
        m_value = m_refvalue;
        registerDirtyInformation(getId(), m_refvalue, false, true, m_group, false);
    }

    class MyActionListener extends DefaultActionListener {
        public void actionPerformed(ActionEvent e) {
            processSelection();
        }
    }

    class MyFocusListener extends DefaultFocusListener {
        /**
         * For a button without label text, appends a focus() entry to the post-bgpaint so that
         * focus is shown through painting. focusLost strips that entry again.
         */
        public void focusGained(FocusEvent e) {

            String bgpaint = m_radioButton.getPostBgpaint();
            if (m_radioButton.getText() == null || m_radioButton.getText().equals("")) {
                if (bgpaint == null) bgpaint = "";
                bgpaint = bgpaint + ";focus()";
                m_radioButton.setPostBgpaint(bgpaint);
            }
        }

        public void focusLost(FocusEvent e) {

            String bgpaint = m_radioButton.getPostBgpaint();
            if (m_radioButton.getText() == null || m_radioButton.getText().equals("")) {
                if (bgpaint == null) bgpaint = "";
                // String.replace removes every occurrence, so entries added by repeated focus
                // gains are cleared as well.
                bgpaint = bgpaint.replace(";focus()", "");
                m_radioButton.setPostBgpaint(bgpaint);
            }
        }
    }

    public void applyAllign(int align) {
        m_radioButton.setHorizontalAlignment(align);
    }

    protected boolean checkIfShadedWhenDisabled() {
        return false;
    }

}
