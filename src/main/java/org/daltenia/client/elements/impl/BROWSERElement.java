/*
 * Embeds an SWT web browser in an AWT panel of a page and keeps the two sides in step. Building
 * starts in applyComponentData, which places a canvas in the panel, and the canvas's first resize
 * starts a thread that opens the SWT display, shell and browser and then runs the event loop. URL
 * changes, resizes and the dispose request reach that loop through shared fields, while top-level
 * navigations come back to the page on the Swing thread. Disposing is requested by destroyElement,
 * carried out on the SWT thread, and awaited for a bounded time on the calling side.
 */
package org.daltenia.client.elements.impl;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Embeds an SWT Browser in an AWT canvas through SWT_AWT. The SWT Display and its event loop run
 * in their own thread, which starts on the first resize of the canvas. The AWT side talks to that
 * thread only through the flags m_changeUrl, m_resizeRequiredCounter and m_disposeSWT, and wakes
 * the display for a new URL and for the dispose.
 */
@SuppressWarnings("restriction")
public class BROWSERElement 
     extends PageElementColumn
{
    /**
     * Listens on the outer panel, so every resize or show of the panel resizes the canvas and
     * queues a resize of the SWT shell.
     */
    class MyComponentListener
    extends DefaultComponentListener
    {
        public void componentResized(ComponentEvent e)
        {
            sizeContent();
        }
        
        public void componentShown(ComponentEvent e)
        {
            sizeContent();
        }
    }
    
    /**
     * Just to deactivate minsize ...
     */
    class MyPanel
        extends Panel
        implements IAlignableInsideRow
    {
        /**
         * A zero minimum size lets the surrounding layout shrink the browser area as far as it
         * needs.
         */
        public Dimension getMinimumSize()
        {
            return new Dimension(0,0);
        }
        
        int m_rowAlignmentY = 0;
        public int getRowAlignmentY()
        {
            return m_rowAlignmentY;
        }
        public void setRowAlignmentY(int value)
        {
            m_rowAlignmentY = value;
        }
    }
    
    String m_url = "about:blank";
    String m_cookies = null;
    /**
     * Set by setUrl and cleared by the SWT thread once it has loaded m_url; it also keeps the
     * event loop running after the shell is disposed.
     */
    boolean m_changeUrl = false;
    String m_browser = null;
    
    int m_startdelay = 2*ACTIVEXElement.ACTIVEX_SLEEP_DURATION;
    int m_stopdelay = ACTIVEXElement.ACTIVEX_SLEEP_DURATION;
        
    MyPanel m_panel;
    Panel m_interimPanel;
    Canvas m_canvas;
    Browser m_swtBrowser;
    Shell m_shell;
    Display m_display;
    boolean m_disposeSWT = false;
    /**
     * Counts resizes still to be applied by the SWT thread, one per loop pass, each using the
     * panel size current at that pass.
     */
    int m_resizeRequiredCounter = 0;
    
    /**
     * Guards applyComponentData so the canvas is added only once, even when data is applied again.
     */
    boolean m_SWTIsBuilt = false;
    /**
     * Set by the SWT thread once the browser exists; only then does destroyElement wait for the
     * dispose.
     */
    boolean m_ACTIVEXIsBuilt = false;
    boolean m_ACTIVEXIsDestroyed = false;

    public void setUrl(String value)
    {
        m_url = value;
        // A URL equal to the page the browser already shows, for example one the user navigated to
        // and that was reported back, does not trigger a reload, though m_url is still updated.
        if ( m_currentBrowserURL != null && m_currentBrowserURL.equals(value))
            return;
        m_changeUrl = true;
        // The SWT thread may sleep until its next SWT event, so it is woken to load the URL now
        // (without a display yet, or with a disposed one, there is nothing to wake).
        try { m_display.wake(); } catch ( Throwable t) {}
    }
    public String getUrl()
    {
        return m_url;
    }
    public void setCookies(String value)
    {
        m_cookies = value;
    }
    public String getCookies()
    {
        return m_cookies;
    }
    public void setBrowser(String value)
    {
        m_browser = value;
    }
    public String getBrowser()
    {
        return m_browser;
    }
    
    /**
     * Last top-level location reported by the browser, written on the Swing thread by
     * processChangeOfBrowserURL.
     */
    String m_currentBrowserURL;
    
    public void setOwnnewbrowserinstances(String value)
    {
        // Parsed with false as the default; getOwnnewbrowserinstances returns it as "true" or
        // "false".
        m_ownnewbrowserinstances = ValueManager.decodeBoolean(value, false);
    }
    public String getOwnnewbrowserinstances()
    {
        return "" + m_ownnewbrowserinstances;
    }
    boolean m_ownnewbrowserinstances = false;
    
    public void createComponent()
    {
		m_panel = new MyPanel();
		m_panel.setVisible(true);
		m_panel.addComponentListener(new MyComponentListener());
        // Registers this element with the page's notified-by-call-server elements.
        getPage().addNotifiedByCallServerElements(this);
    }

    public Component getComponent()
    {
		return m_panel;
    }
    

    public void applyComponentData()
    {
        super.applyComponentData();
        if ( m_SWTIsBuilt == false )
        {
            m_SWTIsBuilt = true;
            if ( checkSWTAvailability() )
            {
	            m_canvas = new Canvas();
	            m_canvas.addComponentListener(new MyCanvasListener());
	            m_panel.setLayout(null);
	            m_panel.add(m_canvas);
	            m_panel.setVisible(true);
	            m_canvas.setVisible(true);
	            // The dialog, panel and canvas get native peers here, since SWT_AWT.new_Shell
	            // attaches to the canvas's native window; failures are ignored.
	            try { getPage().getOwningDialog().addNotify(); } catch ( Throwable t) {}
	            try { m_panel.addNotify(); } catch ( Throwable t) {}
	            try { m_canvas.addNotify(); } catch ( Throwable t) {}
	            // The panel has no layout manager, so the canvas is sized by hand; a change of
	            // size here fires the canvas listener that starts the SWT thread.
	            m_canvas.setBounds(0,0,m_panel.getWidth(), m_panel.getHeight());
            }
            else
            {
            	JLabel label = new JLabel();
            	label.setText("Browser integration is not part of your frontend installation.");
            	m_panel.add(label);
            }
        }
    }
    
    public void destroyElement()
    {
        // The flag is read by the SWT event loop, which does the actual disposing on its own
        // thread.
        m_disposeSWT = true;
        try { m_display.wake(); } catch ( Throwable t) {}
        CLog.L.log( CLog.LL_INF, "Wating for browser to be destroyed...");
        try { m_panel.setVisible(false); } catch ( Throwable t) {}
        if ( m_ACTIVEXIsBuilt )
        {
        	int counter = 0;
            // Polls every 100 ms until the SWT thread reports the destroy; the counter passes 80
            // on the 81st sleep, so the wait ends after about 8.1 seconds at most.
            while ( m_swtBrowser != null && m_ACTIVEXIsDestroyed == false)
            {
                CLog.L.log( CLog.LL_INF, "...waiting for destroy...");
                try 
                { 
                	counter++;
                	Thread.currentThread().sleep(100); 
                	if ( counter > 80 )
                	{
                        CLog.L.log( CLog.LL_ERR, "...interrupted waiting for destroy after 80 times waiting...");
                		break;
                	}
                } catch ( Throwable t) {}
            }
        }
        // Runs whether or not the wait ended with the browser destroyed.
        super.destroyElement();
    }

    /**
     * Starts the SWT thread on the first canvas resize only, since the canvas must have a real
     * size and a native window before a shell is attached; later resizes are ignored here.
     */
    class MyCanvasListener
        extends DefaultComponentListener
    {
        boolean i_threadStarted = false;
        public void componentResized(ComponentEvent e)
        {
            if ( i_threadStarted )
                return;
            CLog.L.log(CLog.LL_INF, "Canvas is resized first time ==> start ActiveX / Browser");
            i_threadStarted = true;
            try
            {
                (new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            CLog.L.log(CLog.LL_INF, "createAndRunSWT is started in separate thread");
                            createAndRunSWT();
                        }
                        catch ( Throwable t )
                        {
                            CLog.L.log(CLog.LL_WAR, "Exception when opening browser component: " + t.toString(), t);
                            // A failure while opening, including the RuntimeException after all
                            // shell attempts failed, disposes whatever was created so far.
                            destroyExecute();
                        }
                    }
                })).start();
            }
            catch ( Throwable t )
            {
                CLog.L.log(CLog.LL_ERR, "Problems when starting ActiveX", t);
            }
        }
    }
    
    /**
     * Location events arrive on the SWT thread, so the state change and the dirty report are moved
     * to the Swing thread; a location equal to the current one is dropped, so each distinct
     * navigation is reported once.
     */
    private void processChangeOfBrowserURL( final String browserURL )
    {
        CCSwingUtil.invokeLater( new Runnable()
        {
           public void run()
           {
               if ( ValueManager.checkIfStringsAreEqual(  m_currentBrowserURL, browserURL ) )
                   return;
               m_currentBrowserURL = browserURL;
               registerDirtyInformation(getId(), m_currentBrowserURL);
           }
        });
    }

    private void createAndRunSWT()
    {
        // Up to 25 attempts, pausing ACTIVEX_SLEEP_DURATION after each failure; a display created
        // in an earlier attempt is reused and only the shell is tried again.
        for ( int loop = 0; loop < 25; loop++ )
        {
            try
            {
                CLog.L.log( CLog.LL_INF, "Trying to open display and shell, this is attempt: " + loop );
                if ( m_display == null )
                    m_display = new Display();
                m_shell = SWT_AWT.new_Shell(m_display, m_canvas);
                break;
            }
            catch ( Throwable t )
            {
                CLog.L.log(CLog.LL_WAR, "Attempt failed", t);
                try { Thread.currentThread().sleep(ACTIVEXElement.ACTIVEX_SLEEP_DURATION); } catch ( Throwable t2) {}
            }
        }
        if ( m_shell == null )
            throw new RuntimeException("Could not initialize the SWT runtime for starting the Browser component");
        
        // Construct the new Browser component and navigate to the provided URL
        m_shell.setLayout(new FillLayout());
        CLog.L.log( CLog.LL_INF, "Creating SWT Browser component");
        
        // "mozilla" in any letter case selects the Mozilla engine; any other value, including
        // null, uses the default engine.
        if ( "mozilla".equalsIgnoreCase(m_browser))
            m_swtBrowser = new Browser(m_shell, SWT.MOZILLA); 
        else
            m_swtBrowser = new Browser(m_shell, SWT.NONE);
          
        String url = getUsableUrl();
        
        CLog.L.log(CLog.LL_INF, "Showing the URL: " + url );
        
        m_swtBrowser.setUrl(url);
        // Any setUrl made before this point is already covered, because getUsableUrl read the
        // latest m_url just above.
        m_changeUrl = false;

        
        CLog.L.log(CLog.LL_INF, "Setting width/height: " + m_panel.getWidth() + "/" + m_panel.getHeight() );
        m_shell.setBounds(0,0,m_panel.getWidth(), m_panel.getHeight());
        m_swtBrowser.setBounds(0,0,m_panel.getWidth(), m_panel.getHeight());
        
        m_swtBrowser.addLocationListener(new LocationListener() { 
            public void changing(final LocationEvent event)
            {
            }
            public void changed(final LocationEvent event)
            {
                // Navigations inside frames are ignored; only the top-level page location is
                // reported.
                if ( event.top == false ) return;
                processChangeOfBrowserURL( event.location );
            }
        });
        
        if ( m_ownnewbrowserinstances )
        {
            initialize4OwnNewBrowserInstances(m_display, m_swtBrowser);
        }
        
        try
        {
            if ( m_cookies != null )
            {
                String cookies[] = ValueManager.decodeCSV(m_cookies);
                for ( int i = 0; i < cookies.length; i=i+2 )
                {
                    String cookie_s = cookies[i];
                    String cookie_url = cookies[i+1];
                    Browser.setCookie(cookie_s, cookie_url);
                }
            }
        }
        catch ( Throwable t )
        {
            CLog.L.log(CLog.LL_WAR, "Problem occurred when setting cookies", t);
        }
        
        // Runs on the Swing thread after pending events: the canvas takes focus first, and a
        // further deferred step then hands focus back to the element that owned it during the page
        // update, read again from the page at that time.
        CCSwingUtil.invokeMuchLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    m_canvas.requestFocusInWindow();
                }
                catch ( Throwable t)
                {
                    
                }
                // this is the element that should get our focus ...
                PageElement pe = getPage().getFocusOwnerDuringPageUpdate();
                if (pe != null)
                {
                    CCSwingUtil.invokeMuchLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Component c = getPage().getFocusOwnerDuringPageUpdate().getComponent();
                                CCFocusSetter.requestFocus(c, null);
                            }
                            catch ( Throwable t )
                            {
                                
                            }
                        }
                    });
                }
            }
        });
        
        m_ACTIVEXIsBuilt = true;
        // Keeps running while the shell lives or while a URL change, dispose or resize is still
        // pending.
        while ( m_shell.isDisposed() == false || m_changeUrl == true || m_disposeSWT || m_resizeRequiredCounter > 0 )
        {
            if ( m_disposeSWT == false )
            {
                if ( m_changeUrl == true )
                {
                    // Cleared before reading m_url, so a setUrl arriving during the load sets the
                    // flag again and causes another pass.
                    m_changeUrl = false;
                    
                    url = getUsableUrl();
                    
                    CLog.L.log(CLog.LL_INF, "Showing the URL: " + url );
                    
                    m_swtBrowser.setUrl(url);
                    // Returns to the top of the loop, so a pending resize waits for the next pass.
                    continue;
                }
                if ( m_resizeRequiredCounter > 0 )
                {
                    m_resizeRequiredCounter--;
                    // width or height changed
                    CLog.L.log(CLog.LL_INF, "Resize executed by browser component " + m_panel.getWidth() + "/" + m_panel.getHeight() );
                    try
                    {
                        m_shell.setBounds(0,0,m_panel.getWidth(), m_panel.getHeight());
                        m_swtBrowser.setBounds(0,0,m_panel.getWidth(), m_panel.getHeight());
                    }
                    catch ( Throwable t )
                    {
                        CLog.L.log(CLog.LL_INF, "Problem during resizing", t);
                    }
                }
                // With no SWT event to dispatch, the thread sleeps until an event or a wake from
                // setUrl or destroyElement.
                if ( m_display.readAndDispatch() == false )
                    m_display.sleep();
            }
            else
            {
                try
                {
                    CLog.L.log(CLog.LL_INF, "Dispose was received in swt thread");
                    CLog.L.log(CLog.LL_INF, "Now sleeping for " + m_stopdelay + "ms");
                    // Waits m_stopdelay milliseconds before disposing.
                    try { Thread.sleep(m_stopdelay); } catch ( Throwable t) {};
                    CLog.L.log(CLog.LL_INF, "Finished sleeping, now destroyExecute!");
                    destroyExecute();
                }
                catch ( Throwable t )
                {
                    CLog.L.log(CLog.LL_WAR, "Problem when closing browser control", t);
                }
                // Set here as well, so destroyElement stops waiting even when destroyExecute
                // threw.
                m_ACTIVEXIsDestroyed = true;
                break;
            }
        }
        
        CLog.L.log(CLog.LL_INF, "SWT event loop was finished");
        
        // The shell was disposed without a dispose request, for example by the browser closing its
        // window, so the resources are released here.
        if ( m_disposeSWT == false )
        {
            CLog.L.log(CLog.LL_INF, "Event loop was finished for whatever reason");
            destroyExecute();
            CLog.L.log(CLog.LL_INF, "destroyExecute finished, SWT event loop is finished");
        }
    }

    /**
     * Disposes the browser, then the display, then the shell, each in its own try so one failure
     * does not stop the others. It then clears the fields, so later wake calls on the null display
     * throw and are swallowed, and it signals destroyElement.
     */
    private void destroyExecute()
    {
        CLog.L.log( CLog.LL_INF, "NOW DISPOSING... START");
        CLog.L.log( CLog.LL_INF, "Disposing browser...");
        try { m_swtBrowser.dispose(); } catch(Throwable t) { t.printStackTrace(); };
        CLog.L.log( CLog.LL_INF, "...browser was disposed");
        CLog.L.log( CLog.LL_INF, "Disposing display...");
        try { m_display.dispose(); } catch (Throwable t){}
        CLog.L.log( CLog.LL_INF, "...display was disposed");
        CLog.L.log( CLog.LL_INF, "Disposing shell...");
        try { m_shell.dispose(); } catch ( Throwable t) {};
        CLog.L.log( CLog.LL_INF, "...shell was disposed");
        CLog.L.log( CLog.LL_INF, "NOW DISPOSING... FINISHED");
        m_panel = null;
        m_canvas = null;
        m_shell = null;
        m_display = null;
        // Clears the engine name set by setBrowser.
        m_browser = null;
        m_ACTIVEXIsDestroyed = true;
    }
    
    /**
     * Does nothing until the canvas exists; otherwise the canvas follows the panel at once and the
     * SWT shell follows on the SWT thread through the counter.
     */
    private void sizeContent()
    {
        if ( m_canvas != null ) 
        {
            m_canvas.setBounds(0,0,m_panel.getWidth(), m_panel.getHeight());
            CLog.L.log(CLog.LL_INF, "Resize required due to Canvase resize");
            m_resizeRequiredCounter++;
        }
    }
    
    private boolean checkSWTAvailability()
    {
        return true;
    }
 
    private String getUsableUrl()
    {
        String url = m_url;
        
        // "about:blank" is passed to the browser unchanged; every other value is converted by the
        // page from a web application reference to a URL.
        if ( "about:blank".equals(m_url) == false )
            url = getPage().convertWebappReferenceToURL(m_url);
        
        return url;
    }
    
    /**
     * Makes popups requested by the page open in their own 1024 by 768 shells on the same display.
     * Each new browser gets the same listeners, so popups opened from popups behave alike.
     */
    final static void initialize4OwnNewBrowserInstances(final Display display, final Browser browser)
    {
        browser.addOpenWindowListener(new OpenWindowListener()
        {
            public void open(WindowEvent event)
            {
                Shell shell = new Shell(display);
                shell.setText("Web Browser");
                shell.setLayout(new FillLayout());
                shell.setSize(1024, 768);
                Browser newBrowser = new Browser(shell, SWT.NONE);
                initialize4OwnNewBrowserInstances(display, newBrowser);
                // Handing the new browser back through the event lets the engine load the popup's
                // content into it.
                event.browser = newBrowser;
            }
        });
        browser.addVisibilityWindowListener(new VisibilityWindowListener()
        {
            public void hide(WindowEvent event)
            {
                Browser browser = (Browser) event.widget;
                Shell shell = browser.getShell();
                shell.setVisible(false);
            }
    
            public void show(WindowEvent event)
            {
                Browser browser = (Browser) event.widget;
                Shell shell = browser.getShell();
                // Location and size are applied only when the page asked for them; the requested
                // size is taken as the client area and widened to the shell's outer size by
                // computeSize.
                if (event.location != null)
                    shell.setLocation(event.location);
                if (event.size != null)
                {
                    Point size = event.size;
                    shell.setSize(shell.computeSize(size.x, size.y));
                }
                shell.open();
            }
        });
        browser.addCloseWindowListener(new CloseWindowListener()
        {
            public void close(WindowEvent event)
            {
                Browser browser = (Browser) event.widget;
                Shell shell = browser.getShell();
                // Closing the page's window closes the shell that holds its browser.
                shell.close();
            }
        });            
    }
}
