/*
 * Stand-in for com.lightdev.app.shtm.SHTMLPanelSingleDocImpl (SimplyHTML editor panel, not on
 * Maven Central). Only the members SIMPLEHTMLEDITORElement calls: a panel handing on to Swing's
 * JEditorPane with an HTMLEditorKit.
 */
package com.lightdev.app.shtm;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;

public class SHTMLPanelSingleDocImpl extends JPanel
{
    JEditorPane m_editorPane;

    public SHTMLPanelSingleDocImpl()
    {
        super(new BorderLayout());
        m_editorPane = new JEditorPane();
        m_editorPane.setEditorKit(new HTMLEditorKit());
        m_editorPane.setEditable(true);
        add(new JScrollPane(m_editorPane), BorderLayout.CENTER);
    }

    /** Replaces the document by the HTML text; null gives an empty document. */
    public void setDocumentText(String sText)
    {
        m_editorPane.setText(sText == null ? "" : sText);
        m_editorPane.setCaretPosition(0);
    }

    /** The document as HTML text. */
    public String getDocumentText()
    {
        return m_editorPane.getText();
    }
}
