/*
 * Adds value, commit and formatter access plus the post-bgpaint string to the field surface, so
 * element code can handle every formatted field component through one type.
 */
package org.daltenia.client.controls.impl;

import javax.swing.JFormattedTextField;

/**
 * Common surface of the formatted field components.
 */
public interface IFormattedField extends IField
{
    public Object getValue();

    public void setValue(Object value);

    public void commitEdit() throws java.text.ParseException;

    public JFormattedTextField.AbstractFormatter getFormatter();

    public void setFormatterFactory(JFormattedTextField.AbstractFormatterFactory factory);

    public String getPostBgpaint();

    public void setPostBgpaint(String value);
}
