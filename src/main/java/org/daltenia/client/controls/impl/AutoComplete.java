/*
 * Extends an editable combo box with server-backed proposals and reports what the user chose. Each
 * typing key release schedules a MyFlushRunner through ClientMessageGenerator after the
 * autocomplete delay; F4 and Down queue a forced one on the event thread at once. When the text is
 * unchanged and not yet completed, the runner starts a thread with ReadProposalRunner, which calls
 * the provider off the event thread and then refills the items and shows the popup on the event
 * thread. Action events, focus loss and popup closing all go through processAction, which reports
 * text and id to the listener; while the popup is open the report waits until it closes.
 * m_blockPassing keeps item changes made during refilling from being reported.
 */
package org.daltenia.client.controls.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.lookandfeel.CaptainCasaComboBoxUI;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.Scale;

/**
 * Combo box implementation supporting auto completion
 */
public class AutoComplete
    extends CCComboBox
    implements CCComboBox.IValuecommentProvider
    {
    /**
     * Lets the anonymous Runnables reach the combo itself for focus checks and showPopup.
     */
    AutoComplete m_this = this;

    IAutoCompleteListener m_autoCompleteListener;
    IAutoCompleteProvider m_autoCompleteProvider;

    /**
     * Text for which proposals were last requested; together with m_textChangeAfterComplete it
     * stops a second request for the same text.
     */
    String m_lastContentForComplete = "inittini";
    /**
     * Set when a flush runner finds the text changed since it was scheduled, which lets a later
     * runner request again even for text already completed.
     */
    boolean m_textChangeAfterComplete = false;
    
    /**
     * Last text reported to the listener; free text equal to it is not reported again.
     */
    String m_lastContentForPassing = "";

    /**
     * Follows the popup's visibility through MyPopupMenuListener.
     */
    private boolean m_opened = false;

    /**
     * Records that processAction was reached while the popup was open, so the report is made when
     * the popup closes.
     */
    private boolean m_changeDuringOpened = false;
    
    /**
     * True while ReadProposalRunner replaces the items; item changes may fire action events then,
     * and this keeps them from being reported or from resetting m_lastContentForComplete.
     */
    private boolean m_blockPassing = false;
    
    /**
     * Delay in milliseconds before a key release leads to a proposal request; half of it is used
     * while the popup is open.
     */
    private int m_autocompleteTimer = 1000;
    
    /**
     * Proposals in the same order as the combo items, so a selected index or a valuecomment index
     * refers to the same entry here.
     */
    List<IAutoCompleteProvider.TextId> m_currentProposals;
    
    /**
     * Latest scheduled flush time; starting at time 0 means the first schedule is always later.
     */
    Date m_lastAt = new Date( 0 );
    
    public AutoComplete( IAutoCompleteListener pAutoCompleteListener, IAutoCompleteProvider pAutoCompleteProvider, IImageLoader pImageLoader )
        {
        super( pImageLoader, null );
        
        m_popupWidth = Scale.calculateScaledSize( 200 );
        m_popupHeight = Scale.calculateScaledSize( 200 );
        
        // Valuecomments for the items come from the current proposals through getValuecomment.
        setValuecommentProvider( this );
        m_autoCompleteListener = pAutoCompleteListener;
        m_autoCompleteProvider = pAutoCompleteProvider;
        setUI( new CaptainCasaComboBoxUI( false ) );
        setEditable( true );
        getEditor().getEditorComponent().addKeyListener( new MyKeyListener() );
        getEditor().getEditorComponent().addFocusListener( new MyFocusListener() );
        addPopupMenuListener( new MyPopupMenuListener() );
        addActionListener( new MyActionListener() );
        }
    
    public void setAutocompleteTimer( int pValue )
        {
        m_autocompleteTimer = pValue;
        }
    
    public int getAutocompleteTimer()
        {
        return m_autocompleteTimer;
        }
    
    public void setPopupWidth( int pWidth )
        {
        m_popupWidth = pWidth;
        }

    /**
     * Returns the width of the popup menu
     */
    public int getPopupWidth()
        {
        return m_popupWidth;
        }
    
    public void setPopupHeight( int pHeight )
        {
        m_popupHeight = pHeight;
        }

    /**
     * Returns the height of the popup menu
     */
    public int getPopupHeight()
        {
        return m_popupHeight;
        }

    /**
     * Returns the text content of this combo
     */
    public String getTextContent()
        {
        return getEditor().getItem().toString();
        }

    /**
     * Sets the text content of this combo
     */
    public void setTextContent( String pTextContent )
        {
        JTextField t = (JTextField)getEditor().getEditorComponent();
        t.setText( pTextContent );
        }

    public void setForeground(Color pFg)
        {
        super.setForeground(pFg);
        try
            {
            getEditor().getEditorComponent().setForeground( pFg );
            }
        catch( Throwable t )
            {
            }
        }
    
    class ReadProposalRunner
        implements Runnable
        {
        String i_currentContent;

        public ReadProposalRunner( String pCurrentContent )
            {
            i_currentContent = pCurrentContent;
            // Runs on the thread that creates the runner, so the popup is closed before the
            // request thread starts.
            setPopupVisible( false );
            }
        
        public void run()
            {
            // run executes on its own thread, so readProposals does not block the event thread.
            if( m_autoCompleteProvider != null )
                {
                // Blank text sends no request and only closes an open popup.
                if( i_currentContent.trim().length() > 0 )
                    {
                    CLog.L.log( CLog.LL_INF, "SENDING VALUE REQUEST to auto complete processing on server side!!!" );
                    final List<IAutoCompleteProvider.TextId> proposals = m_autoCompleteProvider.readProposals( i_currentContent );
                    
                    CCSwingUtil.invokeLater( new Runnable()
                        {
                        public void run()
                            {
                            // A response that arrives after this combo lost focus is dropped and
                            // the items stay as they were.
                            if( ! m_this.isFocusOwner() )
                                {
                                CLog.L.log( CLog.LL_INF, "Response from autocomplete was not processed anymore - focus has moved to a different component in the meantime" );
                                return;
                                }
                            m_currentProposals = proposals;
                            m_blockPassing = true;
                            CLog.L.log( CLog.LL_INF, "UPDATING COMBO" );
                            // check what the current content (!!!) on client side is
                            // (since this content can have been modified in the mean time :-)
                            String currentContent = getTextContent();
                            // add the items
                            removeAllItems();
                            if( proposals != null && proposals.size() > 0 )
                                {
                                for( IAutoCompleteProvider.TextId proposal : proposals )
                                    addItem( proposal );
                                sizePopupMenu();
                                m_this.showPopup();
                                // Positioning comes after showPopup because it uses the popup's
                                // height.
                                positionPopupMenu();
                                // Puts the typed text back into the editor instead of the first
                                // proposal.
                                setSelectedItem( currentContent );
                                }
                            else
                                {
                                setPopupVisible( false );
                                // With no proposals the typed text is written back, so clearing
                                // the items does not lose it.
                                setTextContent( currentContent );
                                }
                            m_blockPassing = false;
                            }
                        } );
                    }
                else
                    {
                    CCSwingUtil.invokeLater( new Runnable()
                        {
                        public void run()
                            {
                            if( m_opened )
                                {
                                setPopupVisible( false );
                                }
                            }
                        } );
                    }
                }
            }
        
        }
    
    class MyFlushRunner
        implements Runnable
        {
        /**
         * Editor text at the moment the runner was created; the runner acts only if the text still
         * matches.
         */
        String i_reference;
        
        /**
         * Set for F4 and Down, which skip the text match, selection and already-completed checks.
         */
        boolean i_force = false;
        
        public MyFlushRunner( String pReference )
            {
            i_reference = pReference;
            }
        
        public MyFlushRunner( String pReference, boolean pForce )
            {
            i_reference = pReference;
            i_force = pForce;
            }
        
        public void run()
            {
            // not flushing if reference does not match
            if( ! i_force && ! getTextContent().equals( i_reference ) )
                {
                m_textChangeAfterComplete = true;
                }
            // not flushing if combo already had the value
            else if( i_force || getSelectedIndex() < 0 || ! getTextContent().equals( getSelectedItem().toString() ) )
                {
                // if combo was already processed (the behind text was the same), then do not do any auto complete
                // as long there was no text input change after auto complete! 
                if( i_force || ! m_lastContentForComplete.equals( i_reference ) || m_textChangeAfterComplete )
                    {
                    // updating the last content
                    m_lastContentForComplete = i_reference;
                    CLog.L.log( CLog.LL_INF, "Starting value request thread." );
                    // A new thread per request; its result is applied later on the event thread.
                    new Thread( new ReadProposalRunner( i_reference ) ).start();
                    m_textChangeAfterComplete = false;
                    }
                }
            }
        }
    
    /**
     * Key listener to start the auto complete when keys have been pressed
     */
    class MyKeyListener
        extends DefaultKeyListener
        {
        
        public void keyPressed( KeyEvent pEvent )
            {
            // F4 and Down request proposals at once on the event thread, without the delay used
            // for typing.
            if( pEvent.getKeyCode() == KeyEvent.VK_F4 ||
                pEvent.getKeyCode() == KeyEvent.VK_DOWN )
                {
                MyFlushRunner runner = new MyFlushRunner( getTextContent(), true );
                CCSwingUtil.invokeLater( runner );
                }
            }

        public void keyReleased( KeyEvent pEvent )
            {
            // Enter, arrow keys and Escape move or confirm and do not start a proposal request.
            if( pEvent.getKeyCode() != KeyEvent.VK_ENTER &&
                pEvent.getKeyCode() != KeyEvent.VK_LEFT &&
                pEvent.getKeyCode() != KeyEvent.VK_RIGHT &&
                pEvent.getKeyCode() != KeyEvent.VK_DOWN &&
                pEvent.getKeyCode() != KeyEvent.VK_UP &&
                pEvent.getKeyCode() != KeyEvent.VK_ESCAPE )
                {
                CLog.L.log( CLog.LL_INF, "##### KEY RELEASED: " + pEvent.getKeyCode() );
                MyFlushRunner runner = new MyFlushRunner( getTextContent() );
                Date at = new Date();
                if( ! m_opened )
                    {
                    at = new Date( at.getTime() + m_autocompleteTimer );
                    }
                else
                    {
                    at = new Date( at.getTime() + m_autocompleteTimer / 2 );
                    }
                // Example with the default 1000 ms: a release at t=0 with the popup closed
                // schedules t=1000. If the popup is open for a key at t=300, the new time is
                // t=800, which is not later, so the new runner is scheduled for t=1000 as well.
                // The earlier runner compares its text with the current text when it runs.
                if( m_lastAt.getTime() >= at.getTime() )
                    at = m_lastAt;
                m_lastAt = at;
                CLog.L.log( CLog.LL_INF, "##### Flush Runner is added to queue: " + pEvent.getKeyCode() );
                // The runner is run at the computed time, by which point the text may have
                // changed; the runner checks that itself.
                ClientMessageGenerator.getInstance().invokeRunnableAt( runner, at );
                }
            else
                {
                CLog.L.log( CLog.LL_INF, "BLOCKED: " + pEvent.getKeyCode() );
                }
            }
        }
    
    /**
     * Popup menu listener to track opening and closing of the popup
     */
    class MyPopupMenuListener
        implements PopupMenuListener
        {
        
        public void popupMenuCanceled( PopupMenuEvent e )
            {
            m_opened = false;
            // A change made while the popup was open is reported once it closes.
            if( m_changeDuringOpened )
                {
                processAction();
                }
            }
        
        public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
            {
            m_opened = false;
            if( m_changeDuringOpened )
                {
                processAction();
                }
            }
        
        public void popupMenuWillBecomeVisible( PopupMenuEvent e )
            {
            // Sizing happens before the popup becomes visible, so it opens at the configured size.
            sizePopupMenu();
            m_opened = true;
            }
        }
    
    class MyActionListener
        extends DefaultActionListener
        {
        public void actionPerformed(ActionEvent e)
            {
            // Outside refilling, the text after an action counts as completed, so a later runner
            // for the same text sends no request.
            if( ! m_blockPassing )
                m_lastContentForComplete = getTextContent();
            processAction();
            }
        }

    class MyFocusListener
        extends DefaultFocusListener
        {
        public void focusGained( FocusEvent e )
            {
            }

        public void focusLost( FocusEvent e )
            {
            // Losing focus reports the current value, so typed text reaches the listener without
            // Enter.
            processAction();
            }
        }
    
    private void processAction()
        {
        if( m_autoCompleteListener == null )
            return;
        if( m_blockPassing )
            return;
        // While the popup is open only the deferral flag is set; the popup listener calls this
        // again on closing.
        if( ! m_opened )
            {
            int index = getSelectedIndex();
            // No selected item means free text: null becomes "", and text equal to the last
            // reported value is not reported again.
            if( index < 0 )
                {
                String content = getTextContent();
                if( content == null )
                    content = "";
                if( m_lastContentForPassing.equals( content ) )
                    return;
                m_autoCompleteListener.autoCompleteValueChanged( content, null );
                m_lastContentForPassing = content;
                m_changeDuringOpened = false;
                }
            else
                {
                // A selected item is reported as the proposal's text and id, read from
                // m_currentProposals at the same index.
                IAutoCompleteProvider.TextId tid = m_currentProposals.get( index );
                m_autoCompleteListener.autoCompleteValueChanged( tid.getText(), tid.getId() );
                m_lastContentForPassing = tid.getText();
                m_changeDuringOpened = false;
                }
            }
        else
            {
            m_changeDuringOpened = true;
            }
        }

    private void sizePopupMenu()
        {
        // For Swing's basic combo UI, accessible child 0 is the popup; its first component is cast
        // to the scroll pane holding the list.
        Object comp = getUI().getAccessibleChild( this, 0 );
        if( comp instanceof JPopupMenu )
            {
            JScrollPane scrollPane = (JScrollPane)((JPopupMenu)comp).getComponent( 0 );
            Dimension size = new Dimension();
            size.width = m_popupWidth;
            size.height = m_popupHeight;
            scrollPane.setPreferredSize( size );
            // The large maximum sizes keep maximum sizes from capping the preferred size set from
            // m_popupWidth and m_popupHeight.
            scrollPane.setMaximumSize( new Dimension( 10000, 10000 ) );
            scrollPane.getViewport().getView().setMaximumSize( new Dimension( 10000, 10000 ) );
            }
        }

    private void positionPopupMenu()
        {
        // place menu ABOVE combo box if screen is not big enough
        try
            {
            Object comp = getUI().getAccessibleChild( this, 0 );
            if( comp instanceof JPopupMenu )
                {
                JPopupMenu pm = (JPopupMenu)comp;
                Point cbl = getLocationOnScreen();
                Rectangle screenSize = CCSwingUtil.findScreenRectForComponent( this );
                // Example: screen from y 0 with height 1080, combo at y 900 and 30 high, popup 200
                // high: 1130 > 1080, so the popup moves up to y 700.
                if( screenSize.y + screenSize.height < ( cbl.y + getHeight() + pm.getHeight() ) )
                    {
                    // Left to right aligns the left edges; otherwise the popup's right edge is
                    // aligned with the combo's right edge.
                    if( ComponentOrientator.isLeftToRight() )
                        pm.setLocation( cbl.x, cbl.y - pm.getHeight() );
                    else
                        pm.setLocation( cbl.x + getWidth() - pm.getWidth(), cbl.y - pm.getHeight() );
                    }
                }
            }
        catch( Throwable t )
            {
            }
        }

    public String getValuecomment( int pIndex )
        {
        try
            {
            // Any failure, such as no proposals yet or an index outside the list, gives null.
            return m_currentProposals.get( pIndex ).getComment();
            }
        catch( Throwable t )
            {
            return null;
            }
        }

    /**
     * Returns the images for the valuecomments, if the valuecomment provider on top of this combo box
     * is defining some. In case of autocomplete we are not showing any images.
     */
    public String getImage( int pIndex )
        {
        return null;
        }

    /**
     * Receives the value chosen or typed in the combo, as processAction reports it.
     */
    public static interface IAutoCompleteListener
        {
        /**
         * @param pText
         * @param pId may be null in case only text has been entered
         */
        public void autoCompleteValueChanged( String pText, String pId );
        }
    }
