/*
 * Shows a row-selection marker inside a fixed grid row, either as an icon or as a row number,
 * using a button whose server trigger is suppressed. When its parent is a FIXGRIDROWElement it
 * registers itself in setParent as that row's selection-paint and apply-data listener, and
 * unregisters in destroyElement. The row then calls reactOnSelect or reactOnDeselect to swap the
 * icon or the bold font, and reactOnApplyComponentData to set the index text. The last selection
 * state is kept so that applyComponentData can repaint it after the icons are reloaded.
 */
package org.daltenia.client.elements.impl;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.Page;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Selector in case of row selection
 * <p>
 * If nested under FIXGRIDROW it reacts on the row's selection status changing between false/true.
 * <p>
 * It knows its mode: image or index label (-> in case of label switch to bold/normal).
 */
public class GRIDROWSELECTORElement extends BUTTONElement implements FIXGRIDROWElement.ISelectionPaintListener,
        FIXGRIDROWElement.IApplyComponentDataListener {

    /**
     * Shared default icon filled by initialize; each instance copies it into m_selectIcon when
     * constructed, so instances created before initialize runs start with a null icon until an
     * image setter forces a reload.
     */
    static ImageIcon s_selectIcon;
    ImageIcon m_selectIcon = s_selectIcon;
    /**
     * A null deselect icon means the button shows no icon while the row is not selected, unless
     * imagefalse was set.
     */
    ImageIcon m_deselectIcon = null;
    String m_imagetrue = null;
    String m_imagefalse = null;
    boolean m_showindex = false;
    /**
     * Raised by either image setter and consumed by applyComponentData, which reloads both icons
     * together.
     */
    boolean m_changeImage = false;
    boolean m_currentSelectStatus = false;

    /**
     * Any Throwable during loading is logged and not rethrown, leaving s_selectIcon null.
     */
    public static void initialize() {
        try {
            s_selectIcon = new SwingClassloaderReader().readImage(
                    "org/daltenia/client/resources/rowselect.png&mirrorrtl", true); //$NON-NLS-1$
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Could not load selection icon", t); //$NON-NLS-1$
        }
    }

    public GRIDROWSELECTORElement() {
        // Content-area filling is switched off through the string-valued property setter of the
        // button.
        setContentareafilled("false"); //$NON-NLS-1$
    }

    public void setImagetrue(String value) {
        m_imagetrue = value;
        m_changeImage = true;
    }

    public String getImagetrue() {
        return m_imagetrue;
    }

    public void setImagefalse(String value) {
        m_imagefalse = value;
        m_changeImage = true;
    }

    public String getImagefalse() {
        return m_imagefalse;
    }

    public void setShowindex(String value) {
        // Input that cannot be decoded falls back to false, which means image mode.
        m_showindex = ValueManager.decodeBoolean(value, false);
    }

    public String getShowindex() {
        return "" + m_showindex; //$NON-NLS-1$
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        // In index mode the icon reload is skipped and m_changeImage stays raised.
        if (m_showindex == false) {
            if (m_changeImage == true) {
                m_changeImage = false;
                // A null imagetrue falls back to the shared default icon; a null imagefalse leaves
                // no deselect icon.
                if (m_imagetrue != null)
                    m_selectIcon = getPage().loadImageIcon(m_imagetrue);
                else
                    m_selectIcon = s_selectIcon;
                if (m_imagefalse != null)
                    m_deselectIcon = getPage().loadImageIcon(m_imagefalse);
                else
                    m_deselectIcon = null;
            }
        }
        // Re-applies the stored selection state so that a freshly loaded icon is shown right away
        // instead of waiting for the next selection change.
        if (m_currentSelectStatus == true)
            reactOnSelect();
        else
            reactOnDeselect();
    }

    /**
     * Left empty so that clicking the selector never calls the server.
     */
    @Override
    protected void triggerServer() {
        // intentionally empty
    }

    /**
     * Registers as listener at a parent FIXGRIDROW
     */
    @Override
    public void setParent(PageElement parent, Page page) {
        super.setParent(parent, page);
        // Only a FIXGRIDROW parent is registered with; under any other parent the element gets no
        // selection or apply callbacks.
        if (parent instanceof FIXGRIDROWElement) {
            ((FIXGRIDROWElement) parent).addSelectionPaintListener(this);
            ((FIXGRIDROWElement) parent).addApplyComponentDataListener(this);
        }
    }

    @Override
    public void reactOnApplyComponentData(FIXGRIDROWElement fixGridRow) {
        if (m_showindex == true) {
            // The cast requires the row's parent to be a FIXGRIDElement and throws
            // ClassCastException otherwise.
            FIXGRIDElement fge = (FIXGRIDElement) fixGridRow.getParent();
            // Example: row index 2 with getSbValueAsInteger of 10 gives the label "13", a
            // one-based number that counts the scrolled-off rows.
            m_button.setText("" + (fixGridRow.getIndexInt() + fge.getSbValueAsInteger() + 1)); //$NON-NLS-1$
        }
    }

    /**
     * Called by a connected FIXGRIDROW -> react on current status
     */
    @Override
    public void reactOnDeselect() {
        if (m_showindex == false) {
            m_button.setIcon(m_deselectIcon);
        } else {
            // Replaces the bold font set by reactOnSelect with the font decoded from an empty
            // description.
            m_button.setFont(ValueManager.decodeFont("")); //$NON-NLS-1$
        }
        m_currentSelectStatus = false;
    }

    /**
     * Called by a connected FIXGRIDROW -> react on current status
     */
    @Override
    public void reactOnSelect() {
        if (m_showindex == false) {
            m_button.setIcon(m_selectIcon);
        } else {
            m_button.setFont(ValueManager.decodeFont("weight:bold")); //$NON-NLS-1$
        }
        m_currentSelectStatus = true;
    }
    
    @Override
    public void destroyElement() {
        // Unregisters from the row before the superclass tears down, so that the row stops calling
        // back into a destroyed element.
        if (getParent() instanceof FIXGRIDROWElement) {
            ((FIXGRIDROWElement) getParent()).removeSelectionPaintListener(this);
            ((FIXGRIDROWElement) getParent()).removeApplyComponentDataListener(this);
        }
        super.destroyElement();
    }

    @Override
    protected boolean checkIfToIgnoreHotkey(KeyEvent event) {
        // Enter is never ignored as a hotkey here; every other key follows the superclass rule.
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            return false;
        }
        return super.checkIfToIgnoreHotkey(event);
    }

}
