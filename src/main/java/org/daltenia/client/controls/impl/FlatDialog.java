package org.daltenia.client.controls.impl;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;

import org.daltenia.client.page.PageBrowser;

/**
 * Dialog whose content component fills the content pane; other components added to the dialog
 * keep the bounds they are given (overlays). In flat mode (PageBrowser) an undecorated dialog
 * draws its own border and title bar, in the colors for modal or modeless dialogs; the title bar
 * moves the dialog and has a close button that asks the window listeners to close the dialog.
 */
public class FlatDialog extends JDialog
{
    FlatContentPane m_contentPane;

    public FlatDialog(Window owner, Dialog.ModalityType modalityType)
    {
        super(owner, modalityType);
        m_contentPane = new FlatContentPane(this, PageBrowser.s_flatmode, modalityType != Dialog.ModalityType.MODELESS
                ? PageBrowser.s_flatmodetitlebgpaintdialogmodal : PageBrowser.s_flatmodetitlebgpaintdialogmodeless);
        setContentPane(m_contentPane);
    }

    /**
     * Adds the component that fills the dialog (below the components added otherwise).
     */
    public Component addContentComponent(Component component)
    {
        return m_contentPane.addContentComponent(component);
    }

    /**
     * The area the content component gets, relative to the content pane.
     */
    public Rectangle getRootPaneBounds()
    {
        return m_contentPane.calculateContentBounds();
    }

    /**
     * The flat decoration is switched on when the dialog becomes displayable, because only then it
     * is fixed whether the dialog is undecorated.
     */
    @Override
    public void addNotify()
    {
        if (isUndecorated())
        {
            m_contentPane.showTitleBar(getModalityType() != Dialog.ModalityType.MODELESS
                    ? PageBrowser.s_flatmodeborderdialogmodal : PageBrowser.s_flatmodeborderdialogmodeless);
        }
        super.addNotify();
    }
}
