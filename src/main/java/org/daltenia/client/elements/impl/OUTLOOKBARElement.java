/*
 * Connects an outlook bar made of selectable buttons, backed by a ButtonStack, to the page element
 * tree. Child OUTLOOKBARITEMElements get their buttons from registerOUTLOOKBARITEM, and
 * OUTLOOKBARCONTENTElements hand their component to the stack as its content. Attribute setters
 * only store values. applyComponentData later pushes them into the stack, using change flags for
 * the selected index and the selected font. When a button is clicked, reactOnAction records the
 * new index, lets the clicked item call the server and starts the hide animation of the content.
 * notifyPageUpdate then starts the show animation after the page update. createComponent must run
 * before any method that touches m_buttonStack, including setFont.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Font;
import java.util.Iterator;

import javax.swing.JButton;

import org.daltenia.client.controls.impl.ButtonStack;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * 
 * Class built for CONNECT(client) control management
 *<p>
 * Attributes:
 *<p>
 * - animationtype: Identifier for animation type <br>
 * - bgpaintdefault: Background painting expression when outlook bar item is not selected <br>
 * - bgpaintselected: Background painting expression when outlook bar item is selected <br>
 * - bgpaintrollover: Background painting expression when outlook bar item is in rollover mode <br>
 * - foregrounddefault: Foreground color when outlook bar item is not selected (format: for example #000000) <br>
 * - foregroundselected: Foreground color when outlook bar item is selected (format: for example #000000) <br>
 * - value: Index of selected outlook bar item <br>
 * - reselectable: Allows to reselect the current value (otherwise, no valuechange event will be send when reselecting) <br>
 * - fontselected: Font for selected outlook bar item <br>
 */
public class OUTLOOKBARElement
    extends PageElementColumn
    implements ButtonStack.IButtonStackListener
{
    /**
     * Background paint expressions are handed to the stack as raw strings. Null means the
     * attribute was never set, and the stack then keeps its own setting.
     */
    String          m_bgpaintdefault;
    String          m_bgpaintselected;
    String          m_bgpaintrollover;
    String          m_foregrounddefault;
    String          m_foregroundselected;
    
    /**
     * Passed to animateHide of every content child each time the selection changes; null is passed
     * through unchanged.
     */
    String          m_animationtype                         = null;

    /**
     * When false, clicking the already selected button is ignored completely: nothing is made
     * dirty, no server call happens and there is no animation.
     */
    boolean         m_reselectable                          = false;

    String          m_fontselected                          = null;

    /**
     * Index of the selected button within the stack. It starts at 0, and negative values are never
     * applied as an explicit selection.
     */
    int             m_value;

    /**
     * Set by setValue and setFontselected, then cleared in applyComponentData, so each new value
     * is applied to the stack once.
     */
    boolean         m_changeValue = false;
    boolean          m_changeFontselected = false;

    /**
     * Created in createComponent and returned as this element's Swing component.
     */
    ButtonStack     m_buttonStack;

    public void setAnimationtype(
            String value )
    {
        m_animationtype = value;
    }

    public String getAnimationtype()
    {
        return m_animationtype;
    }

    public void setBgpaintdefault(
            String value )
    {
        m_bgpaintdefault = value;
    }

    public String getBgpaintdefault()
    {
        return m_bgpaintdefault;
    }

    public void setBgpaintselected(
            String value )
    {
        m_bgpaintselected = value;
    }

    public String getBgpaintselected()
    {
        return m_bgpaintselected;
    }

    public void setBgpaintrollover(
            String value )
    {
        m_bgpaintrollover = value;
    }

    public String getBgpaintrollover()
    {
        return m_bgpaintrollover;
    }

    public void setForegrounddefault(
            String value )
    {
        m_foregrounddefault = value;
    }

    public String getForegrounddefault()
    {
        return m_foregrounddefault;
    }

    public void setForegroundselected(
            String value )
    {
        m_foregroundselected = value;
    }

    public String getForegroundselected()
    {
        return m_foregroundselected;
    }

    public void setValue(
            String value )
    {
        // An unparsable value falls back to -1, which applyComponentData later skips because of
        // its >= 0 check.
        m_value = ValueManager.decodeInt( value, -1 );
        m_changeValue = true;
    }

    public String getValue()
    {
        return m_value + "";
    }

    public void setReselectable(
            String value )
    {
        m_reselectable = ValueManager.decodeBoolean( value, false );
    }

    public String getReselectable()
    {
        return m_reselectable + "";
    }

    public void setFontselected(
            String value )
    {
        m_fontselected = value;
        m_changeFontselected = true;
    }

    public String getFontselected()
    {
        return m_fontselected;
    }
    
    @Override
    public void setFont(
            String value )
    {
        super.setFont( value );
        // Unlike the other attributes, the font is pushed to the stack at once rather than in
        // applyComponentData.
        m_buttonStack.setFont( ValueManager.decodeFont( value ) );
    }
    
    

    @Override
    public void createComponent()
    {
        m_buttonStack = new ButtonStack( getPage(), this );
        // Subscribes to notifyPageUpdate callbacks; destroyElement removes this subscription
        // again.
        getPage().addNotifiedByPageUpdateElements( this );
    }

    @Override
    public Component getComponent()
    {
        return m_buttonStack;
    }

    public JButton registerOUTLOOKBARITEM()
    {
        // Called from each item's createComponent, so items must be created after this parent; the
        // stack creates and holds the button.
        JButton but = m_buttonStack.createButton();
        return but;
    }

    public void registerOUTLOOKBARCONTENT(
            OUTLOOKBARCONTENTElement contentElement )
    {
        // The content element's component becomes the stack's content; unregisterOUTLOOKBARCONTENT
        // removes the same component again.
        m_buttonStack.setContent( contentElement.getComponent() );
    }

    public void unregisterOUTLOOKBARCONTENT(
            OUTLOOKBARCONTENTElement contentElement )
    {
        m_buttonStack.removeContent( contentElement.getComponent() );
    }

    public void unregisterOUTLOOKBARITEM(
            JButton but )
    {
        m_buttonStack.remove( but );
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        
        // The selected font is decoded and applied only after setFontselected has been called, not
        // on every apply.
        if (m_changeFontselected)
        {
            m_changeFontselected = false;
            Font f = ValueManager.decodeFont( m_fontselected);
            m_buttonStack.setFontSelected(f);
        }
        
        // Each non-null paint and foreground attribute is re-pushed on every apply, whether or not
        // it changed; the colours are decoded from strings such as #000000.
        if (m_bgpaintdefault != null )
            m_buttonStack.setBgpaintdefault( m_bgpaintdefault );
        if (m_bgpaintselected != null )
            m_buttonStack.setBgpaintselected( m_bgpaintselected );
        if (m_bgpaintrollover != null )
            m_buttonStack.setBgpaintrollover( m_bgpaintrollover);
        if (m_foregrounddefault != null )
            m_buttonStack.setForegrounddefault( ValueManager.decodeColor( m_foregrounddefault) );
        if (m_foregroundselected != null )
            m_buttonStack.setForegroundselected( ValueManager.decodeColor( m_foregroundselected ) );
        

        // A value from the server is applied once per setValue, and only if it is a valid
        // non-negative index.
        if ( m_changeValue == true )
        {
            m_changeValue = false;
            if ( m_value >= 0 )
            {
                m_buttonStack.showItemAsSelectedItem( m_value );
            }
        }

        //
        // make sure, that first entry is really selected
        //
        if ( m_buttonStack.getSelectedButton() == null && getChildren().size() > 0 )
        {
            // Fallback when nothing is selected: the first OUTLOOKBARITEMElement child in child
            // order gets selected. For example, with children [content, item A, item B], A's
            // button is selected.
            for ( PageElement pe : getChildren() )
            {
                if ( pe instanceof OUTLOOKBARITEMElement )
                {
                    JButton firstButton = (JButton) ((OUTLOOKBARITEMElement) pe).getComponent();
                    m_buttonStack.selectButton( firstButton, false );
                    break;
                }
            }
        }
    }

    public void reactOnAction(
            JButton but )
    {
        // The previous index is kept for two purposes: the reselect check and the direction of the
        // content animation.
        int prevValue = m_value;
        // The stack maps the clicked button to its position, which becomes the new value.
        m_value = m_buttonStack.getIndexOfButton( but );

        //
        // if the value has not changed -> we ignore this action totally
        //
        if ( m_reselectable == false && prevValue == m_value )
            return;

        // The new index is registered as dirty data under this element's id before the item's
        // server call is made in the loop below.
        registerDirtyInformation( getId(), m_value + "" );

        //
        // we animate surely the go up or down
        //
        for ( int i = 0; i < getChildren().size(); i++ )
        {
            // A single pass over the children handles both the clicked item and the content
            // elements.
            PageElement child = (PageElement) getChildren().get( i );
            if ( child instanceof OUTLOOKBARITEMElement )
            {
                OUTLOOKBARITEMElement tlt = (OUTLOOKBARITEMElement) child;
                if ( tlt.getComponent() == but )
                {
                    // Only the item that owns the clicked button calls the server.
                    tlt.processSelection();
                }
            }
            else if ( child instanceof OUTLOOKBARCONTENTElement )
            {
                // Direction of the hide animation. Moving from index 1 to 3 gives true, moving
                // from 3 to 1 gives false, and a reselect of the same index also gives true.
                boolean greaterIndexWasSelected = true;
                if ( m_value < prevValue )
                    greaterIndexWasSelected = false;

                ((OUTLOOKBARCONTENTElement) child).animateHide( greaterIndexWasSelected, m_animationtype );
            }
        }
    }

    @Override
    public void notifyPageUpdate()
    {
        super.notifyPageUpdate();

        //
        // at the next server turn we animate the show
        //
        for ( int i = 0; i < getChildren().size(); i++ )
        {
            // After the server round trip, only the first content child found is animated into
            // view.
            PageElement child = (PageElement) getChildren().get( i );
            if ( child instanceof OUTLOOKBARCONTENTElement )
            {
                OUTLOOKBARCONTENTElement childContent = (OUTLOOKBARCONTENTElement) child;
                childContent.animateShow();
                break;
            }
        }
    }

    @Override
    public void destroyElement()
    {
        // Unsubscribes from page-update notifications before the superclass tears the element
        // down.
        getPage().removeNotifiedByPageUpdateElements( this );
        super.destroyElement();
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
        // The stack's cached layout size is invalidated before the superclass invalidation, so
        // both are cleared together.
        m_buttonStack.invalidateLayoutSizeBuffer();
        super.invalidateLayoutSizeBuffer();
    }

    @Override
    public void updateComponentAfterChildUpdate()
    {
        //
        // make sure, that first entry is really selected
        //
        if ( m_buttonStack.getSelectedButton() == null && getChildren().size() > 0 )
        {
            // Same first-item fallback as in applyComponentData, applied after a child changes.
            for ( PageElement pe : getChildren() )
            {
                if ( pe instanceof OUTLOOKBARITEMElement )
                {
                    JButton firstButton = (JButton) ((OUTLOOKBARITEMElement) pe).getComponent();
                    m_buttonStack.selectButton( firstButton, false );
                    break;
                }
            }
        }
        
        // Unlike applyComponentData, this re-applies the stored index after every child update,
        // without checking the change flag.
        if ( m_value >= 0 )
        {
            m_buttonStack.showItemAsSelectedItem( m_value );
        }
    }

    @Override
    public void moveChildElement(
            PageElement child,
            int toIndex )
    {
        // toIndex refers to this element's child list, so the element currently at that position
        // is the move target.
        PageElement toPageElement = (PageElement) getChildren().get( toIndex );

        // If a content element is involved, no button moves; the stack only recomputes which
        // button is selected after the row change.
        if ( child instanceof OUTLOOKBARCONTENTElement || toPageElement instanceof OUTLOOKBARCONTENTElement )
        {
            //
            // maybe, we have a position change of the selected element
            //
            m_buttonStack.updateSelectionAfterRowMove();
        }
        else
        {
            // Otherwise both elements must be items, since the casts throw ClassCastException for
            // any other type; the stack then moves the child's button to the target button's
            // position.
            OUTLOOKBARITEMElement childOI = (OUTLOOKBARITEMElement) child;
            OUTLOOKBARITEMElement toOI = (OUTLOOKBARITEMElement) toPageElement;
            JButton childB = childOI.getButton();
            JButton toB = toOI.getButton();
            m_buttonStack.moveButton( childB, toB );
        }
    }
}
