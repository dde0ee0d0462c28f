package org.daltenia.client.controls.impl;

import java.awt.Graphics;

import javax.swing.plaf.ComponentUI;
import javax.swing.text.JTextComponent;

/**
 * Component whose opacity is switched by the background setting. A UI that implements
 * IOpaqueAwareUI fills an opaque component and then calls paintBackground for its paint strings.
 */
public interface IOpaqueAwareComponent
{
    public JTextComponent getTextComponent();

    public ComponentUI getUI();

    public void setOpaqueOAC(boolean value);

    /**
     * Paints the paint strings of the component.
     */
    public void paintBackground(Graphics g);
}
