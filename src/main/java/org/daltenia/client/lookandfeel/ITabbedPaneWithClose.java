package org.daltenia.client.lookandfeel;

/**
 * Tabbed pane whose tabs may show a close icon. The tabbed pane UI asks per tab and reports a
 * press on the icon.
 */
public interface ITabbedPaneWithClose
{
    public boolean checkIfCloseIsSupported(int index);

    public void reactOnCloseIconPressed(int index);
}
