/*
 * Opens a URL when the server sets the trigger attribute; the element has no visible component.
 * applyComponentData starts the opening once per trigger change and resolves the reference through
 * the page. With usedesktop the system browser is used. Otherwise the URL opens only when the
 * owning frame is a JApplet, through either the JavaScript bridge or the applet context. Each
 * opening path logs failures instead of throwing, so a failed open leaves the page untouched.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;
import java.net.URL;

import javax.swing.JApplet;

import org.daltenia.client.asynch.Message;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.PageApplet;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class APPLETCONTEXTSHOWDOCUMENTElement extends PageElement {
  
    String m_url;
    public void setUrl( String url) {
        m_url  = url;
        
    }
    public String getUrl() {
        return m_url;
    }
    String m_target;
    public void setTarget( String target) {
        m_target  = target;
        
    }
    public String getTarget() {
        return m_target;
    }
    String m_trigger;
    public void setTrigger( String trigger) {
        m_trigger  = trigger;
        // The flag makes applyComponentData open the page once per trigger assignment, not on
        // every data apply.
        m_changeTrigger = true;
    }
    public String getTrigger() {
        return m_trigger;
    }
    boolean m_usejavascript = false;
    public void setUsejavascript( String usejavascript) {
        m_usejavascript  = ValueManager.decodeBoolean(usejavascript, false);
    }
    public String getUsejavascript() {
        return "" + m_usejavascript;
    }
    boolean m_usedesktop = false;
    public void setUsedesktop( String usedesktop) {
        m_usedesktop  = ValueManager.decodeBoolean(usedesktop, false);
    }
    public String getUsedesktop() {
        return "" + m_usedesktop;
    }
    String m_useappletcontext;
    public void setUseappletcontext( String useappletcontext) {
        m_useappletcontext  = useappletcontext;
    }
    public String getUseappletcontext() {
        return m_useappletcontext;
    }
    boolean m_changeTrigger = false;
    
    @Override
    public void applyComponentData()
    {
        // Runs only after the base data is applied, so the url, target and flags come from the
        // same update.
        super.applyComponentData();
        
        if ( m_changeTrigger == true )
        {
            m_changeTrigger = false;
            if ( m_trigger != null && m_url != null )
            {
                if ( m_target == null )
                {
                    // The default is written back into the field, so later triggers also use
                    // "_blank" unless a target is set.
                    m_target = "_blank";
                }
                String url = getPage().convertWebappReferenceToURL(m_url); 
                CLog.L.log ( CLog.LL_INF, "Original URL: " + m_url );
                CLog.L.log ( CLog.LL_INF, "Used     URL: " + url );
                if ( m_usedesktop == true )
                {
                    openPageViaDesktop ( url );
                }
                else
                {
                    // With usedesktop false and a non-applet owning frame, nothing is opened.
                    if ( getPage().getOwningFrame() instanceof JApplet )
                    {
                        if ( m_usejavascript == true )
                        {
                            openPageViaJavaScript ( url );
                        }
                        else
                        {
                            openPageViaAppletContext ( url );
                        }
                    }
                }
            }
            
        }
    }
    
    @Override
    public void createComponent() {
        
        
    }

    @Override
    public Component getComponent() {
        // A null component means this element contributes nothing to the layout.
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer() {
        
    }

    private void openPageViaAppletContext ( String url ) {
        CLog.L.log ( CLog.LL_INF, "Using applet context for opening page" );
        // The applet context receives the target, so the browser chooses the window or frame by
        // name.
        try
        {
            ((JApplet)getPage().getOwningFrame()).getAppletContext().showDocument ( new URL ( url ), m_target );
        }
        catch ( Throwable t )
        {
            CLog.L.log ( CLog.LL_ERR, "Problem when opening page " + m_url + " in target " + m_target, t );
        }
    }

    private void openPageViaDesktop ( String url ) {
        CLog.L.log ( CLog.LL_INF, "Using desktop for opening page" );
        try
        {
            Desktop desktop = Desktop.getDesktop();
            // Desktop.browse opens the URL in the system's default browser; the target is ignored
            // on this path.
            desktop.browse( new URI ( url ));
        }
        catch ( Throwable t )
        {
            CLog.L.log ( CLog.LL_ERR, "Problem when opening page " + m_url + " in target " + m_target, t );
        }
    }
    
    private void openPageViaJavaScript ( String url ) {
        CLog.L.log ( CLog.LL_INF, "Using javascript bridge for opening page" );
        try
        {
            // The cast fails for a JApplet that is not a PageApplet; the exception is caught and
            // logged below.
            PageApplet pa = (PageApplet) getPage().getOwningFrame();
            // The target and URL are put into the message text as given, separated by a comma,
            // with no quoting.
            Message message = new Message ( "ccOpenPageInTarget(" + m_target + "," + url + ")" );
            pa.passMessageToJavaScript(message, false);
        }
        catch ( Throwable t )
        {
            CLog.L.log ( CLog.LL_ERR, "Problem when opening page " + m_url + " in target " + m_target, t );
        }
    }

}
