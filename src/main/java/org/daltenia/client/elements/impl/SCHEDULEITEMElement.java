/*
 * Shows one item inside a schedule parent as a resizable bar whose position and extent are kept in
 * schedule units, wrapping a wrapping text pane, a single-line label or an empty panel. Setters
 * store values and raise change flags. applyComponentData builds the components on its first call,
 * then pushes only the flagged changes onto Swing and clears each flag. Dragging a sizer converts
 * the pixel width into schedule units with the parent's factor, has the parent re-lay its items,
 * and reports the new width and left to the server when the drag ends. Focus and mouse listeners
 * on the inner component toggle a focus marker in its post background paint and can send a flush
 * action on focus.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

import org.daltenia.client.controls.impl.ExtHTMLEditorKit;
import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.SizeablePane;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * getParent() is cast to SCHEDULEElement during the build, on resizing and on position changes, so
 * the parent must be a SCHEDULEElement by then or a ClassCastException follows.
 */
public class SCHEDULEITEMElement extends PageElementColumn implements IPageElementAlignable
{
    /**
     * Lets the inner component classes reach the outer element's page when they paint.
     */
    SCHEDULEITEMElement         m_this               = this;
    /**
     * Stays null until the first applyComponentData, so getComponent returns null before that
     * call.
     */
    MySizeablePane              m_sizeablePane;
    /**
     * Its concrete class is picked once, from m_notext and m_textwithlinewrap, when the build
     * runs.
     */
    JComponent m_textComponent;
    
    /**
     * Both values are in schedule units, not pixels; the parent's pixel factor converts between
     * the two.
     */
    long                        m_scheduleleft;
    long                        m_schedulewidth;
    
    String                      m_text;
    
    String                      m_contenttype;
	
	/**
	 * m_textwithlinewrap and m_notext are read only by the one-time build, so changing them after
	 * the first applyComponentData has no effect; m_flushonselect is read live on each focus gain,
	 * so it needs no change flag.
	 */
	boolean                     m_textwithlinewrap   = true;
	boolean                     m_flushonselect      = false;
	boolean                     m_resizingenabled    = true;
	boolean                     m_notext             = false;
	boolean                     m_sizeratbothsides   = false;
    
    /**
     * Each flag is raised by its setter and reset by applyComponentData once the value has been
     * applied.
     */
    boolean            m_changeScheduleleft;
    boolean            m_changeSchedulewidth;
    boolean            m_changeText;
    boolean            m_changeContenttype;
    boolean            m_changeResizingenabled     = false;
    boolean            m_changeSizeratbothsides    = false;
    
    /**
     * Raised by the overridden font and foreground setters so that applyComponentData can re-apply
     * them to an HTML text pane.
     */
    boolean            m_changeFontSI              = false;
    boolean            m_changeForegroundSI        = false;
    
    protected boolean  m_noCollissions             = false;
    
    /**
     * Guards the deferred build so that it runs once per element.
     */
    protected boolean  m_step2Executed             = false;
    
    public SCHEDULEITEMElement()
    {
        setDragsticktocursor( "true" );
    }
    
    /**
     * Passes the value on to the superclass and flags it, so an HTML text pane gets the new font
     * on the next apply.
     */
    public void setFont( String value )
    {
        super.setFont( value );
        m_changeFontSI = true;
    }

    public void setForeground( String value )
    {
        super.setForeground( value );
        m_changeForegroundSI = true;
    }
    
    Color              m_sizerbackground            = null;
    boolean            m_changeSizerbackground      = false;

    public void setContenttype( String value )
    {
        m_contenttype = value;
        m_changeContenttype = true;
    }

    public String getContenttype()
    {
        return m_contenttype;
    }
    
    public void setSizerbackground( String value )
    {
        // The second argument is the default handed to the decoder; the colour reaches the sizer
        // only on the next applyComponentData.
        m_sizerbackground = ValueManager.decodeColor( value , "#00000010" );
        m_changeSizerbackground = true;
    }

    public String getSizerbackground()
    {
        // String concatenation gives "null" while no colour has been set.
        return "" + m_sizerbackground;
    }

    public void setScheduleleft( String value )
    {
        // 0 is the default handed to the decoder; the parent learns of the change only when
        // applyComponentData runs.
        m_scheduleleft = ValueManager.decodeLong( value, 0 );
        m_changeScheduleleft = true;
    }

    public String getScheduleleft()
    {
        return "" + m_scheduleleft;
    }
    
    public long getScheduleleftLong()
    {
        return m_scheduleleft;
    }

    public void setSchedulewidth( String value )
    {
        m_schedulewidth = ValueManager.decodeLong( value, 0 );
        m_changeSchedulewidth = true;
    }

    public String getSchedulewidth()
    {
        return "" + m_schedulewidth;
    }
    
    public long getSchedulewidthLong()
    {
        return m_schedulewidth;
    }
    
    public void setText( String value )
    {
        m_text = value;
        m_changeText = true;
    }
    
    public String getText()
    {
        return m_text;
    }
    
    public void setFlushonselect( String value )
    {
        m_flushonselect = ValueManager.decodeBoolean( value , false );
    }

    public String getFlushonselect()
    {
        return "" + m_flushonselect;
    }

    /**
     * Defaults to true; the pane's resizing is switched on the next apply.
     */
    public void setResizingenabled( String value )
    {
        m_resizingenabled = ValueManager.decodeBoolean( value , true );
        m_changeResizingenabled = true;
    }

    public String getResizingenabled()
    {
        return "" + m_resizingenabled;
    }
    
    public void setTextwithlinewrap( String value )
    {
        m_textwithlinewrap = ValueManager.decodeBoolean( value , true );
    }

    public String getTextwithlinewrap()
    {
        return "" + m_textwithlinewrap;
    }


    public void setNotext( String value )
    {
        m_notext = ValueManager.decodeBoolean( value , false );
    }

    public String getNotext()
    {
        return "" + m_notext;
    }

    
    public void setSizeratbothsides( String value )
    {
        m_sizeratbothsides = ValueManager.decodeBoolean( value , false );
        m_changeSizeratbothsides = true;
    }

    public String getSizeratbothsides()
    {
        return "" + m_sizeratbothsides;
    }

    /**
     * Appends a ";focus()" marker to the post background paint on focus gain and strips it on
     * loss, treating null as empty: "x" becomes "x;focus()" and then "x" again.
     */
    class MyFocusListener extends DefaultFocusListener
    {
        public void focusGained( FocusEvent e )
        {
            // All three inner component classes implement IBgpaint, so this cast holds for
            // whatever the build created.
            String bgpaint = ((IBgpaint)m_textComponent).getPostBgpaint();
            if ( bgpaint == null )
               bgpaint = "";
            bgpaint = bgpaint + ";focus()";
            ((IBgpaint)m_textComponent).setPostBgpaint( bgpaint );

            // While the flag is set, a flush request goes to the server on every focus gain, not
            // only the first.
            if ( m_flushonselect  )
            {
                processFlushOnSelect();
            }
        }
        
        public void focusLost( FocusEvent e )
        {
            String bgpaint = ((IBgpaint)m_textComponent).getPostBgpaint();
            if ( bgpaint == null )
               bgpaint = "";
            // String.replace removes every occurrence, so markers appended by repeated gains are
            // all cleared at once.
            bgpaint = bgpaint.replace( ";focus()" , "" );
            ((IBgpaint)m_textComponent).setPostBgpaint( bgpaint );
        }
    }
    
    /**
     * A press anywhere on the content pulls focus to it, which in turn fires
     * MyFocusListener.focusGained.
     */
    class MyMouseListener extends DefaultMouseListener
    {
        public void mousePressed( MouseEvent e )
        {
            CCFocusSetter.requestFocus( m_textComponent , this );
        }
    }
    
    



    class MySizeChangedListener implements SizeablePane.ISizeChangedListener
    {
        public void reactOnNewSize( boolean rightOrBottomSizerWasUsed, int width )
        {
            // The factor turns pixels into schedule units: a 200 px width at factor 1.5 gives a
            // width of 300.
            float calcFactor = ((SCHEDULEElement)getParent()).getCurrentPixelScheduleMaxFactor();
            long formerScheduleleft = m_scheduleleft;
            long formerSchedulewidth = m_schedulewidth;
            m_schedulewidth = Math.round( width * calcFactor );
            // When the left or top sizer was used, the left edge moves by the growth so that the
            // far edge stays put: left 1000, old width 250, new width 300 gives left 950, and the
            // right edge stays at 1250.
            if ( !rightOrBottomSizerWasUsed )
            {
                m_scheduleleft = m_scheduleleft - ( m_schedulewidth - formerSchedulewidth );
            }
            ((SCHEDULEElement)getParent()).updateScheduleItems();
        }
        /**
         * The server is told only once the drag has ended; intermediate sizes only re-lay the
         * items locally.
         */
        public void reactOnFinishedWithSizing()
        {
           processChangeByUser();
        }
    }
    
    @Override
    public void createComponent()
    {
        // creation is delayed until applyComponentData(), see createComponentStep2()
    }
    /**
     * Reads m_notext, m_textwithlinewrap and the parent's orientation, so these must be set before
     * the first applyComponentData triggers this build.
     */
    private void createComponentStep2()
    {
        // Text shown with line wrap uses a text pane, text without wrap uses a label, and with no
        // text the wrapped component is an empty panel.
        if ( !m_notext )
        {
            if ( m_textwithlinewrap )
               m_textComponent = new MyTextPane();
            else
               m_textComponent = new MyLabel();
            ComponentOrientator.orientate( m_textComponent );
            m_sizeablePane = new MySizeablePane( m_textComponent, new MySizeChangedListener(), getPage() );
            ComponentOrientator.orientate( m_sizeablePane );
        }
        else
        {
            m_textComponent = new MyPane();
            ComponentOrientator.orientate( m_textComponent );
            m_sizeablePane = new MySizeablePane( m_textComponent, new MySizeChangedListener(), getPage() );
            ComponentOrientator.orientate( m_sizeablePane );
        }
        // Only the exact value "horizontal" selects horizontal sizing; any other value, null
        // included, gives vertical.
        if ( "horizontal".equals( ((SCHEDULEElement)getParent()).getOrientation() ) )
           m_sizeablePane.setHorizontalOrientation( true );
        else
           m_sizeablePane.setHorizontalOrientation( false );
    }

    @Override
    public Component getComponent()
    {
        return m_sizeablePane;
    }
    
    @Override
    public void applyComponentData()
    {
        // The build runs before the superclass step, so getComponent no longer returns null by the
        // time that step runs.
        if ( m_step2Executed == false )
        {
            createComponentStep2();
            m_step2Executed = true;
        }
        
        super.applyComponentData(); 
        if ( m_changeSizerbackground )
        {
            m_changeSizerbackground = false;
            m_sizeablePane.setResizerBackground( m_sizerbackground );
        }
        if ( m_changeResizingenabled )
        {
            m_changeResizingenabled = false;
            m_sizeablePane.setEnableResizing( m_resizingenabled );
        }
        // Content type matters only for a text pane; for a label or a panel the flag is just
        // cleared.
        if ( m_changeContenttype )
        {
            m_changeContenttype = false;
            if ( m_textComponent instanceof JTextPane )
            {
                JTextPane textPane = (JTextPane)m_textComponent;
                // A null content type falls back to plain text.
                if ( m_contenttype != null )
                {
                    textPane.setContentType( m_contenttype );
                    // Setting an editor kit installs a new document from that kit, which is why
                    // the HTML document is read back only afterwards.
                    if ( "text/html".equals( m_contenttype ) )
                       textPane.setEditorKit( new ExtHTMLEditorKit() );
                }
                else
                   textPane.setContentType( "text/plain" );
                if ( "text/html".equals( m_contenttype ) )
                {
                    try
                    {
                        HTMLDocument htmlDoc = (HTMLDocument)textPane.getDocument();
                        // Using the web application's root as the document base lets relative
                        // references in the HTML resolve; any failure here, including a document
                        // that is not an HTMLDocument, is logged and not thrown.
                        URL baseUrl = new URL( getPage().convertWebappReferenceToURL( "/" ));
                        htmlDoc.setBase( baseUrl );
                    }
                    catch( Throwable t )
                    {
                        CLog.L.log( CLog.LL_ERR, "Problem when setting document base", t );
                    }
                    // The current font is applied to the fresh HTML document with a null
                    // foreground, and the font flag is cleared since that work is done; a pending
                    // foreground change still reaches the block below.
                    CCSwingUtil.applyFontToTextPane( textPane, textPane.getFont(), null );
                    m_changeFontSI = false;
                }
            }
        }
        // Runs after the content type step because switching the editor kit replaces the document,
        // so the text is set into the document that will show it; a panel has no text and is only
        // repainted.
        if ( m_changeText )
        {
            m_changeText = false;
            if ( m_textComponent != null )
            {
                if ( m_textComponent instanceof MyTextPane )
                   ((MyTextPane)m_textComponent).setText( m_text );
                else if ( m_textComponent instanceof MyLabel )
                   ((MyLabel)m_textComponent).setText( m_text );
                m_textComponent.repaint();
            }
        }
        // Font and foreground are re-applied by hand only for an HTML text pane; in every other
        // case the flags are simply cleared.
        if ( m_changeFontSI || m_changeForegroundSI )
        {
            m_changeFontSI = false;
            m_changeForegroundSI  = false;
            if ( m_textComponent instanceof JTextPane && "text/html".equals( m_contenttype ) )
            {
                JTextPane textPane = (JTextPane)m_textComponent;
                CCSwingUtil.applyFontToTextPane( textPane, m_textComponent.getFont(), m_textComponent.getForeground() );
            }
        }
        // Position changes do not move this component directly; the parent is notified and does
        // the layout.
        if ( m_changeScheduleleft || m_changeSchedulewidth )
        {
            m_changeScheduleleft = false;
            m_changeSchedulewidth = false;
            ((SCHEDULEElement)getParent()).notifyUpdateOfScheduleItems();
        }
        // Handed to the sizeable pane on every apply after a setter call, even when the value is
        // unchanged.
        if ( m_changeSizeratbothsides )
        {
            m_changeSizeratbothsides = false;
            m_sizeablePane.setSizeratbothsides( m_sizeratbothsides );
        }
    }
    
    /**
     * For a text pane, an attribute change at offset 0 with length 0 sets the alignment of the
     * paragraph at the start of the document, merging with its existing attributes; for a label
     * the same integer becomes its horizontal alignment; a panel ignores the call.
     */
    public void applyAllign( int align )
    {
        if ( m_textComponent instanceof MyTextPane )
        {
            StyledDocument doc = ((MyTextPane)m_textComponent).getStyledDocument();
            MutableAttributeSet standard = new SimpleAttributeSet();
            StyleConstants.setAlignment( standard, align );
            doc.setParagraphAttributes( 0,0, standard, false );
        }
        else if ( m_textComponent instanceof MyLabel )
        {
            ((MyLabel)m_textComponent).setHorizontalAlignment( align );
        }
    }
    
    /**
     * Records the width as this element's dirty value, then sends width and left together, for
     * example "schedulesizechanged(300,950)" after the resize traced above.
     */
    protected void processChangeByUser()
    {
        registerDirtyInformation( getId(), "" + m_schedulewidth );
        getPage().callServer( this, getId() + ".action", "schedulesizechanged(" + m_schedulewidth + "," + m_scheduleleft + ")" );
    }
    
    /**
     * Sends a bare "flush" action under this element's action id.
     */
    protected void processFlushOnSelect()
    {
        getPage().callServer( this, getId() + ".action", "flush" );
    }

    /**
     * A non-editable text pane that paints three background layers beneath its text and acts as a
     * focus target.
     */
    public class MyTextPane extends JTextPane implements IBgpaint, IAccessComponentContent
    {
        public MyTextPane()
        {
            // With opacity off and no background, Swing's own paint does not fill over the layers
            // BackgroundPainter has drawn.
            super.setOpaque( false );
            super.setBackground( null );
            super.addFocusListener( new MyFocusListener() );
            super.addMouseListener( new MyMouseListener() );
            setFocusable( true );
            setEditable( false );
        }
        
        /**
         * Pre, main and post background paint descriptions; every setter repaints at once, which
         * is how the focus marker shows up.
         */
        String i_bgpaint;
        String i_preBgpaint;
        String i_postBgpaint;
        public void setBgpaint( String value )
        {
            i_bgpaint = value;
            repaint();
        }
        public String getBgpaint()
        {
            return i_bgpaint;
        }
        public void setPreBgpaint( String value )
        {
            i_preBgpaint = value;
            repaint();
        }
        public String getPreBgpaint()
        {
            return i_preBgpaint;
        }
        public void setPostBgpaint( String value )
        {
            i_postBgpaint = value;
            repaint();
        }
        public String getPostBgpaint()
        {
            return i_postBgpaint;
        }
        public boolean checkIfDefaultShading()
        {
            return false;
        }
        boolean i_drawFocusBorder = true;
        public void setDrawFocusBorder(boolean value)
        {
            i_drawFocusBorder = value;
        }
        public boolean checkIfToDrawFocusBorder()
        {
            return i_drawFocusBorder;
        }

        /**
         * The background goes first so that the text painted by super lands on top of it.
         */
        @Override
        public void paint( Graphics g )
        {
            Graphics2D g2 = (Graphics2D)g;
            BackgroundPainter.paintBackground( this, g2, m_this.getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint );
            super.paint( g );
        }

        @Override
        public Object getContent()
        {
            return null;
        }

        /**
         * getText returns the text in the pane's content type, so an HTML pane yields markup here.
         */
        @Override
        public String getContentAsPlainText()
        {
            return getText();
        }
    }
    
    /**
     * A single-line label with the same background layers and focus handling as MyTextPane, used
     * when line wrap is off.
     */
    public class MyLabel extends JLabel implements IBgpaint, IAccessComponentContent
    {
        public MyLabel()
        {
            super.setOpaque( false );
            super.setBackground( null );
            super.addFocusListener( new MyFocusListener() );
            super.addMouseListener( new MyMouseListener() );
            setFocusable( true );
        }
        
        String i_bgpaint;
        String i_preBgpaint;
        String i_postBgpaint;
        public void setBgpaint( String value )
        {
            i_bgpaint = value;
            repaint();
        }
        public String getBgpaint()
        {
            return i_bgpaint;
        }
        public void setPreBgpaint( String value )
        {
            i_preBgpaint = value;
            repaint();
        }
        public String getPreBgpaint()
        {
            return i_preBgpaint;
        }
        public void setPostBgpaint( String value )
        {
            i_postBgpaint = value;
            repaint();
        }
        public String getPostBgpaint()
        {
            return i_postBgpaint;
        }
        public boolean checkIfDefaultShading()
        {
            return false;
        }
        boolean i_drawFocusBorder = true;
        public void setDrawFocusBorder(boolean value)
        {
            i_drawFocusBorder = value;
        }
        public boolean checkIfToDrawFocusBorder()
        {
            return i_drawFocusBorder;
        }

        @Override
        public void paint( Graphics g )
        {
            Graphics2D g2 = (Graphics2D)g;
            BackgroundPainter.paintBackground( this, g2, m_this.getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint );
            super.paint( g );
        }

        @Override
        public Object getContent()
        {
            return null;
        }

        @Override
        public String getContentAsPlainText()
        {
            return getText();
        }
    }
    
    /**
     * An empty focusable panel with the background layers, used when no text is shown; it does not
     * implement IAccessComponentContent, so the wrapper reports no plain text for it.
     */
    public class MyPane extends JPanel implements IBgpaint
    {
        public MyPane()
        {
            super.setOpaque( false );
            super.setBackground( null );
            super.addFocusListener( new MyFocusListener() );
            super.addMouseListener( new MyMouseListener() );
            setFocusable( true );
        }
        
        String i_bgpaint;
        String i_preBgpaint;
        String i_postBgpaint;
        public void setBgpaint( String value )
        {
            i_bgpaint = value;
            repaint();
        }
        public String getBgpaint()
        {
            return i_bgpaint;
        }
        public void setPreBgpaint( String value )
        {
            i_preBgpaint = value;
            repaint();
        }
        public String getPreBgpaint()
        {
            return i_preBgpaint;
        }
        public void setPostBgpaint( String value )
        {
            i_postBgpaint = value;
            repaint();
        }
        public String getPostBgpaint()
        {
            return i_postBgpaint;
        }
        public boolean checkIfDefaultShading()
        {
            return false;
        }
        boolean i_drawFocusBorder = true;
        public void setDrawFocusBorder(boolean value)
        {
            i_drawFocusBorder = value;
        }
        public boolean checkIfToDrawFocusBorder()
        {
            return i_drawFocusBorder;
        }

        @Override
        public void paint( Graphics g )
        {
            Graphics2D g2 = (Graphics2D)g;
            BackgroundPainter.paintBackground( this, g2, m_this.getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint );
            super.paint( g );
        }
    }
    
    /**
     * Wraps the content component and passes focus requests, listener registration and tooltips on
     * to it, so callers working with the wrapper returned by getComponent reach the inner
     * component.
     */
    public class MySizeablePane extends SizeablePane implements IAccessComponentContent
    {
        public MySizeablePane( JComponent content, ISizeChangedListener sizeChangedListener, IImageLoader imageLoader )
        {
            super( content, sizeChangedListener, imageLoader );
        }
        
        /**
         * Focusability is set on the content instead of the wrapper, keeping the content as the
         * one component that takes focus and fires MyFocusListener.
         */
        @Override
        public void setFocusable(boolean focusable) 
        {
            if ( m_textComponent != null )
               m_textComponent.setFocusable( focusable );
            else
               super.setFocusable( focusable );
        }
        
        /**
         * Routes focus requests through CCFocusSetter to the content when it exists, matching what
         * a mouse press does.
         */
        @Override
        public void requestFocus()
        {
            if ( m_textComponent != null )
               CCFocusSetter.requestFocus( m_textComponent, this );
            else
               super.requestFocus();
        }
        
        @Override
        public boolean requestFocusInWindow()
        {
            return m_textComponent == null ? super.requestFocusInWindow() : m_textComponent.requestFocusInWindow();
        }
        
        @Override
        public boolean requestFocus( boolean temporary )
        {
            return m_textComponent == null ? super.requestFocus( temporary ) : m_textComponent.requestFocus( temporary );
        }
        
        /**
         * Each listener is registered on both the wrapper and the content, so it can receive
         * events from either; every remove method mirrors its add on both.
         */
        @Override
        public synchronized void addFocusListener( FocusListener l )
        {
            super.addFocusListener( l );
            if ( m_textComponent != null )
               m_textComponent.addFocusListener( l );
        }
        
        @Override
        public synchronized void removeFocusListener( FocusListener l )
        {
            super.removeFocusListener( l );
            if ( m_textComponent != null )
               m_textComponent.removeFocusListener( l );
        }
        
        @Override
        public synchronized void addMouseListener( MouseListener l )
        {
            super.addMouseListener( l );
            if ( m_textComponent != null )
               m_textComponent.addMouseListener( l );
        }

        @Override
        public synchronized void removeMouseListener( MouseListener l )
        {
            super.removeMouseListener( l );
            if ( m_textComponent != null )
               m_textComponent.removeMouseListener( l );
        }
        
        @Override
        public synchronized void addKeyListener( KeyListener l )
        {
            super.addKeyListener( l );
            if ( m_textComponent != null )
               m_textComponent.addKeyListener( l );
        }

        @Override
        public synchronized void addMouseMotionListener( MouseMotionListener l )
        {
            super.addMouseMotionListener( l );
            if ( m_textComponent != null )
               m_textComponent.addMouseMotionListener( l );
        }
        
        @Override
        public synchronized void removeKeyListener( KeyListener l )
        {
            super.removeKeyListener( l );
            if ( m_textComponent != null )
               m_textComponent.removeKeyListener( l );
        }

        @Override
        public synchronized void removeMouseMotionListener( MouseMotionListener l )
        {
            super.removeMouseMotionListener( l );
            if ( m_textComponent != null )
               m_textComponent.removeMouseMotionListener( l );
        }
        
        /**
         * Set on both, so the tooltip also appears while the pointer is over the content.
         */
        @Override
        public void setToolTipText( String text )
        {
            super.setToolTipText( text );
            if ( m_textComponent != null )
               m_textComponent.setToolTipText( text );
        }

        @Override
        public Object getContent()
        {
            return null;
        }

        /**
         * Delegates to the content component, which yields null for the empty panel and text
         * (markup for HTML) for the text pane or label.
         */
        @Override
        public String getContentAsPlainText()
        {
            if ( m_textComponent instanceof IAccessComponentContent )
               return ((IAccessComponentContent)m_textComponent).getContentAsPlainText();
            else
               return null;
        }
    }
}
