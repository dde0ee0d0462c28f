package org.daltenia.client.controls.layout;

import javax.swing.text.JTextComponent;

/**
 * Component whose explicit width or height may be a hint only: the layout then gives it at least
 * the size its content needs (its minimum size).
 */
public interface IAdditionalSizeInfo
{
    public JTextComponent getTextComponent();

    public void setWidthIsHintOnly(boolean value);

    public void setHeightIsHintOnly(boolean value);

    public boolean checkIfWidthIsHintOnly();

    public boolean checkIfHeightIsHintOnly();
}
