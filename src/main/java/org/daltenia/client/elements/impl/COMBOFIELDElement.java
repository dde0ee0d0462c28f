package org.daltenia.client.elements.impl;

import org.daltenia.client.controls.impl.FieldWithIcon;
import org.daltenia.client.elements.PageElementPopup;
import org.daltenia.client.util.log.CLog;

/**
 * Field with a combo icon at its trailing side. Clicking the icon passes the current text and
 * sends "invoke" to the server, which typically answers with a popup; that popup is connected to
 * this field as its managing element. While such a popup is assigned, further combo requests are
 * ignored.
 */
public class COMBOFIELDElement extends FIELDElement
{
    class MyComboFieldListener implements FieldWithIcon.IComboFieldListener
    {
        public void reactOnComboRequest()
        {
            COMBOFIELDElement.this.reactOnComboRequest();
        }
    }

    PageElementPopup m_currentlyAssignedPopupElement;

    @Override
    protected void createFieldComponent()
    {
        m_field = new FieldWithIcon(getPage(), FieldWithIcon.FIELDTYPE_FIELD, this);
        ((FieldWithIcon) m_field).setComboFieldListener(new MyComboFieldListener());
    }

    /**
     * Called when the combo icon is clicked.
     */
    public void reactOnComboRequest()
    {
        if (m_currentlyAssignedPopupElement != null)
        {
            CLog.L.log(CLog.LL_INF, "COMBOFIELD: popup already assigned, combo request ignored: " + getId());
            return;
        }
        // the typed text goes with the request
        processChangeByUser(false);
        PageElementPopup.setPageElementManagingNextPopup(this);
        getPage().callServerWhenPossible(this, getId() + ".action", "invoke", null);
    }

    public void setCurrentlyAssignedPopupElement(PageElementPopup popup)
    {
        m_currentlyAssignedPopupElement = popup;
    }

    /**
     * Only the popup that is currently assigned can unassign itself.
     */
    public void unsetCurrentlyAssignedPopupElement(PageElementPopup popup)
    {
        if (m_currentlyAssignedPopupElement == popup)
        {
            m_currentlyAssignedPopupElement = null;
        }
    }
}
