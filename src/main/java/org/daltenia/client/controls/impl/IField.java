package org.daltenia.client.controls.impl;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Common surface of the text field components, so element code works with a plain text field or a
 * field with an icon.
 */
public interface IField
{
    public String getText();

    public void setText(String text);

    public Document getDocument();

    public int getCaretPosition();

    public void setCaretPosition(int position);

    public String getSelectedText();

    public void selectAll();

    /**
     * The text component that does the editing.
     */
    public JTextComponent getTextComponent();

    public void setEditable(boolean value);

    public void setFocusable(boolean value);

    public boolean requestFocusInWindow();

    public void setHorizontalAlignment(int alignment);

    public void setDisabledTextColor(Color color);

    /**
     * Image shown inside the text area of the field.
     */
    public void setTextImage(ImageIcon icon);

    public void repaint();
}
