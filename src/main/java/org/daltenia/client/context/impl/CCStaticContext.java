/*
 * Gives components one shared object through which they reach client-wide services: Swing
 * scheduling, orientation and scale, literals, event blocking, client id and type, performance
 * data, page replay and local configuration values. Most methods forward to static helpers. The
 * instance holds only two pieces of state: a timestamp that blocks closing the server session for
 * one second, and a flag telling whether the last roundtrip answer was a client error response.
 * confirmMessageInPopup shows a scrolling yes/no/cancel dialog with event blocking and the default
 * locale temporarily overridden.
 */
package org.daltenia.client.context.impl;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.crimson.jaxp.SAXParserFactoryImpl;
import org.daltenia.client.comm.http.ClientPerformanceData;
import org.daltenia.client.context.ICCStaticContext;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.page.EventBlocker;
import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.page.PageReplay;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.valuemgmt.Scale;

/******************************************************************************************
 * The real public CC enabler class. It exposes the methods of enabler class including
 * information about local client configuration. All the other static members will only be
 * available for CC components.
 * 
 */

public class CCStaticContext implements ICCStaticContext 
{

    /**
     * Created eagerly when the class loads; getInstance hands out this one object, so its state is
     * shared by every caller.
     */
    static CCStaticContext s_instance = new CCStaticContext();
    
    public static ICCStaticContext getInstance ()
    {
        return s_instance;
    }
    
    public void invokeLater( Runnable runnable )
    {
        CCSwingUtil.invokeLater(runnable);
    }
    
    public void invokeMuchLater( Runnable runnable )
    {
        CCSwingUtil.invokeMuchLater(runnable);
    }
    
    public String getComponentOrientationAsString ()
    {
        return ComponentOrientator.getOrientationAsString();
    }

    public String getScaleAsString ()
    {
        // String concatenation turns the numeric size factor into its decimal text.
        return ""+Scale.getSizeFactor();
    }

    public boolean isLeftToRight ()
    {
        return ComponentOrientator.isLeftToRight ();
    }
    
    public String getClientLiteral( String literalId )
    {
        return ClientLiterals.getLit( literalId );
    }
    
    public void overrideBlockedTemporarilyBegin () 
    {
        EventBlocker.getInstance().overrideBlockedTemporarilyBegin ();
    }
    
    public void overrideBlockedTemporarilyEnd () 
    {
        EventBlocker.getInstance().overrideBlockedTemporarilyEnd ();
    }
    
    public String getClientId () 
    {
        return PageBrowser.getClientId();
    }
    
    public String getClientType ()
    {
        return LocalClientConfiguration.getClientType();
    }
    public String getClientJavaType ()
    {
        // Fixed value; this context always reports the Swing client.
        return "swing";
    }
    
    public boolean checkIfToReloadOnSessionTimeout ()
    {
        return PageBrowser.s_reloadOnSessionTimeout;
    }
    
    public String getJsessionidname ()
    {
        return LocalClientConfiguration.getJsessionidname();
    }

    public String peekClientPerformanceData ()
    {
        return ClientPerformanceData.peekRoundtripInfo();
    }

    public boolean confirmMessageInPopup( String text, Object baseComponent )
    {

        // Wrapped, read-only text in a 400 by 200 scroll pane, so a long message scrolls instead
        // of stretching the dialog.
        JTextArea textArea = new JTextArea(text);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(400, 200));

        // Blocked events are let through and the default locale is overridden so the modal dialog
        // can be used; both are ended again in reverse order after it closes.
        getInstance().overrideBlockedTemporarilyBegin();
        CCSwingUtil.overrideDefaultLocaleBegin();
        
        int result = JOptionPane.showConfirmDialog((Component) baseComponent,
                                                   scrollPane,
                                                   ClientLiterals.getLit("datatransfer_reconnect_title"),
                                                   JOptionPane.YES_NO_CANCEL_OPTION);
        CCSwingUtil.overrideDefaultLocaleEnd();
        getInstance().overrideBlockedTemporarilyEnd();

        // 0 is YES_OPTION; No, Cancel and closing the dialog (-1) all return false.
        if(result == 0)
            return true;

        return false;

    }

	@Override
	public byte[] getPageReplayByteContent(String url) 
	{
		return PageReplay.getByteContent(url);
	}

	@Override
	public String getPageReplayNextResponse(String url)
	{
		return PageReplay.getNextResponse(url);
	}
    
    public String getClientErrorScreen ()
    {
        return LocalClientConfiguration.s_clientErrorScreen;
    }
    
    public boolean isRunningInTouchMode ()
    {
        return PageBrowser.s_touch;
    }
    
    public String getPreferredSAXParserFactoryClassName ()
    {
        // Names the Crimson SAX factory class this client imports directly.
        return SAXParserFactoryImpl.class.getName();
    }
    
    //
    // closing of the server session is blocked for one second after blockClosingOfServerSession()
    //
    
    private long s_timeStampBlockClosingOfServerSession = 0;
    
    /**
     * Records the current time; the block then lasts about one second.
     */
    public void blockClosingOfServerSession ()
    {
        s_timeStampBlockClosingOfServerSession = System.currentTimeMillis();
    }
    public boolean checkIfClosingOfServerSessionIsBlocked ()
    {
        // Example: blocked at time T, a check at T+1000 still returns true since diff is not over
        // 1000, and at T+1001 it returns false. With the initial 0, diff is huge and nothing is
        // blocked.
        long diff = System.currentTimeMillis()-s_timeStampBlockClosingOfServerSession;
        if( diff > 1000 )
        {
            return false;
        }
        return true;
    }
    
    //
    // flag to determine if last data roundtrip response was a client error response or not
    //
    private boolean m_lastResponeWasClientErrorResponse = false;

    @Override
    public void setLastResponeWasClientErrorResponse(boolean value)
    {
        // Kept on the singleton, so the value set here is what any later caller of getInstance
        // reads.
        m_lastResponeWasClientErrorResponse = value;
    }

    @Override
    public boolean getLastResponeWasClientErrorResponse()
    {
        return m_lastResponeWasClientErrorResponse;
    }
}
