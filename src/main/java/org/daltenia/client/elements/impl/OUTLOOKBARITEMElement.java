/*
 * Represents one entry of the outlook bar as a button owned by its parent OUTLOOKBARElement's
 * ButtonStack. Its parent must be an OUTLOOKBARElement, because creating and destroying the
 * component casts getParent() to that type to get and release the button. applyComponentData
 * copies text and image onto the button, and processSelection, called by the parent on a click,
 * sends the action to the server.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;

/**
 * 
 * Class built for CONNECT(client) control management
 *<p>
 * Attributes:
 *<p>
 * - image: Image for this outlook bar item <br>
 * - text: Text for this outlook bar item <br>
 */
public class OUTLOOKBARITEMElement
    extends PageElementColumn
    implements IPageElementAlignable
{

    JButton     m_button;

    String      m_text;

    String      m_image;

    public OUTLOOKBARITEMElement()
    {
        // Items fill the full width of the bar by default.
        setWidth( "100%" );
    }

    public void setImage(
            String value )
    {
        m_image = value;
    }

    public String getImage()
    {
        return m_image;
    }

    public void setText(
            String value )
    {
        m_text = value;
    }

    public String getText()
    {
        return m_text;
    }

    @Override
    public void createComponent()
    {
        // The button is created by the parent's stack, so the parent's component must already
        // exist.
        m_button = ((OUTLOOKBARElement) getParent()).registerOUTLOOKBARITEM();
        // In right-to-left orientation the text is placed to the left of the icon.
        if (!ComponentOrientator.isLeftToRight())
        {
            m_button.setHorizontalTextPosition( SwingConstants.LEFT);
        }
    }

    @Override
    public Component getComponent()
    {
        return m_button;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        m_button.setText( m_text );
        // A null image clears the icon, so removing the image attribute also removes the picture.
        if ( m_image != null )
            m_button.setIcon( getPage().loadImageIcon( m_image) );
        else
            m_button.setIcon( null );
    }

    @Override
    public void destroyElement()
    {
        ((OUTLOOKBARElement) getParent()).unregisterOUTLOOKBARITEM( m_button );
        // The button is removed from the stack before the superclass cleanup; afterwards the
        // reference is cleared.
        super.destroyElement();
        m_button = null;
    }

    /**
     * Intentionally empty; the parent invalidates the layout buffer of the stack that holds this
     * button.
     */
    @Override
    public void invalidateLayoutSizeBuffer()
    {
    }

    /**
     * Intentionally empty, so the superclass registration is skipped; the button is already placed
     * through registerOUTLOOKBARITEM.
     */
    @Override
    public void registerComponent()
    {
    }

    public void processSelection()
    {
        // Sends "<id>.action" with "invoke" to the server for this element.
        getPage().callServer( this, getId() + ".action", "invoke" );
    }

    @Override
    public void applyAllign(
            int align )
    {
        // Alignment affects only the button's horizontal content alignment.
        m_button.setHorizontalAlignment( align );
    }
    
    public JButton getButton()
    {
        return m_button;
    }
}
