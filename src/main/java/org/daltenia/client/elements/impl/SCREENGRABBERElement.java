/*
 * Captures an image of the parent element's component and either sends it to the server or stores
 * it on the client, without showing any component of its own. A grab is triggered either when
 * setTrigger is called or on destroy. applyComponentData or destroyElement calls grabImage, which
 * captures at once and may defer further work. processGrabbedImage optionally lets the user cut
 * the image in a dialog. saveImage then puts the result into ClientImageStore under
 * m_grabtoclientid, or passes it to sendImage, which scales it, encodes it as PNG and a hex
 * string, and queues a server call.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Date;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.controls.impl.ImageCutter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ClientImageStore;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class SCREENGRABBERElement extends PageElement {

    /**
     * Target size for the sent image; -1, which is also the decode fallback, or any value of 0 or
     * less leaves that dimension unconstrained in sendImage.
     */
    int m_grabbedimageheight = -1;
    int m_grabbedimagewidth = -1;

    String m_grabtype = "pane";
    String m_trigger;
    boolean m_grabviadialog = false;
    boolean m_grabondestroy = false;
    boolean m_grabimmediately = false;
    /**
     * When set, grabbed images go to ClientImageStore under this id instead of to the server;
     * destroyElement grabs only when this is set.
     */
    String m_grabtoclientid = null;

    /**
     * Milliseconds added to the current time in grabImage to schedule the deferred processing; 0
     * or a negative value processes it without that wait.
     */
    int m_delay = 0;
    public void setDelay( String value )
    {
        m_delay = ValueManager.decodeInt(value, 0);
    }
    public String getDelay()
    {
        return "" + m_delay;
    }
        
    public void setGrabbedimagewidth( String value )
    {
        m_grabbedimagewidth = ValueManager.decodeInt(value, -1);
    }
    public String getGrabbedimagewidth()
    {
        return ""+m_grabbedimagewidth;
    }
    
    public void setGrabbedimageheight( String value )
    {
        m_grabbedimageheight = ValueManager.decodeInt(value, -1);
    }
    public String getGrabbedimageheight()
    {
        return ""+m_grabbedimageheight;
    }
    
    /**
     * Every call arms m_changeTrigger, even with the same value, so the next applyComponentData
     * grabs once; the value only has to be non-null.
     */
    public void setTrigger( String value )
    {
        m_trigger = value;
        m_changeTrigger = true;
    }
    public String getTrigger()
    {
        return m_trigger;
    }
    
    public void setGrabtype( String value )
    {
        m_grabtype = value;
    }
    public String getGrabtype()
    {
        return m_grabtype;
    }
    
    public void setGrabviadialog( String value )
    {
        m_grabviadialog = ValueManager.decodeBoolean(value, false);
    }
    public String getGrabviadialog()
    {
        return ""+m_grabviadialog;
    }
    
    public void setGrabondestroy( String value )
    {
        m_grabondestroy = ValueManager.decodeBoolean(value, false);
    }
    public String getGrabondestroy()
    {
        return ""+m_grabondestroy;
    }
    
    public void setGrabtoclientid( String value )
    {
        m_grabtoclientid = value;
    }
    public String getGrabtoclientid()
    {
        return m_grabtoclientid;
    }
    
    public void setGrabimmediately( String value )
    {
        m_grabimmediately = ValueManager.decodeBoolean(value, false);
    }
    public String getGrabimmediately()
    {
        return ""+m_grabimmediately;
    }
    
    boolean m_changeTrigger = false;
    
    @Override
    public void createComponent() {
        
    }

    @Override
    public Component getComponent() {
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer() {
        
    }

    /**
     * Grabs once per trigger change: with grabimmediately the image is processed at once,
     * otherwise through the deferred path of grabImage. The flag is cleared before grabbing, so a
     * failed grab is not retried on the next apply.
     */
    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if ( m_changeTrigger ) {
            m_changeTrigger = false;
            if ( m_trigger != null ) {
                if ( !m_grabimmediately ) {
                    grabImage(true);
                }
                else {
                    grabImage(false);
                }
            }
        }
    }

    
    
    /**
     * The grab runs before super.destroyElement; any Throwable is dropped so the super call still
     * runs.
     */
    @Override
    public void destroyElement() {
        if ( m_grabondestroy && m_grabtoclientid != null ) {
            CLog.L.log(CLog.LL_INF, "Grabbing image: " + m_grabtoclientid);
            try {
                grabImage(false);
            }
            catch ( Throwable t ) {
                // nothing
            }
        }
        super.destroyElement();
    }

    /**
     * Captures the parent element's component right away, then either hands the image to
     * processGrabbedImage or, when processDelayed is true, defers that step. Errors are logged and
     * swallowed, so callers never see them; nothing happens when the parent has no component.
     */
    public void grabImage(boolean processDelayed) {
        try {
            // pc is what is grabbed as component
            Component pc = getParent().getComponent();
            if ( pc != null ) {
                CLog.L.log(CLog.LL_INF, "Grabbing image...");
                final BufferedImage image = CCSwingUtil.grabComponentImage(pc, m_grabtype);
                CLog.L.log(CLog.LL_INF, "Grabbing image ...finished!");
                if ( processDelayed ) {
                    // Deferred path: r runs now when m_delay is 0 or less, or at now + m_delay
                    // through ClientMessageGenerator, e.g. m_delay 500 runs it half a second
                    // later; either way it then queues the work with invokeMuchLater. The image
                    // grabbed above is reused, and the component is grabbed again only if that
                    // first grab returned null.
                    Runnable r = new Runnable() {
                        public void run() {
                            CCSwingUtil.invokeMuchLater( new Runnable() {
                                public void run() {
                                    BufferedImage imageToSend = null;
                                    if ( image != null ) {
                                        imageToSend = image;
                                    }
                                    else {
                                        CLog.L.log(CLog.LL_INF, "Grabbing image...");
                                        imageToSend = CCSwingUtil.grabComponentImage(pc, m_grabtype);
                                        CLog.L.log(CLog.LL_INF, "Grabbing image ...finished!");
                                    }
                                    processGrabbedImage( imageToSend );
                                }
                            });
                        }
                    };
                    if ( m_delay <= 0 ) r.run();
                    else {
                        ClientMessageGenerator.getInstance().invokeRunnableAt(r, new Date(System.currentTimeMillis() + m_delay));
                    }
                }
                else processGrabbedImage( image );
            }
        }
        catch ( Throwable t ) {
            CLog.L.log(CLog.LL_INF, "Error occurred during screengrabbing: " + t.toString());
        }
    }

    /**
     * Holds the cutter dialog from the last processGrabbedImage call made with grabviadialog
     * enabled.
     */
    ImageCutter m_imageCutter;
    
    // the next method processes the grabbed image: if grabbing via dialog is
    // enabled, an image cutter dialog is shown first
    // afterwards the processing continues with "saveImage"
    public void processGrabbedImage(final BufferedImage image) {
        try {
            if ( m_grabviadialog == false ) {
                saveImage(image);
            }
            else {
                // The dialog is placed against the component of the element that caused the
                // current server call, falling back to the parent's component when there is none.
                PageElement causing = getPage().getCausingPageElementCallServer();
                Component pc = causing != null ? causing.getComponent() : null;
                if ( pc == null ) pc = getParent().getComponent();
                m_imageCutter = CCSwingUtil.showImageCutterDialog(image, pc);
                // A null image from the cutter ends processing without saving anything.
                if ( m_imageCutter.getGrabbedImage() != null ) {
                    Image grabbedImage = m_imageCutter.getGrabbedImage();
                    if ( grabbedImage instanceof BufferedImage ) {
                        saveImage( (BufferedImage)grabbedImage );
                    }
                    else {
                        // An image that is not a BufferedImage is copied into a new ARGB buffer of
                        // the same size by drawing it at 0,0, because saveImage takes a
                        // BufferedImage.
                        BufferedImage bim = new BufferedImage(grabbedImage.getWidth(null), grabbedImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2 = bim.createGraphics();
                        try {
                            g2.drawImage(grabbedImage, 0,0, null);
                        }
                        finally {
                            g2.dispose();
                        }
                        saveImage( bim );
                    }
                }
            }
        }
        catch ( Throwable t ) {
            CLog.L.log(CLog.LL_INF, "Error occurred during image sending: " + t.toString());
            
        }
        
    }
        
    // sends the image to the server, or stores it in the ClientImageStore if a client id is set
    public void saveImage(BufferedImage image ) {
        if ( m_grabtoclientid == null ) {
            sendImage( image );
        }
        else {
            ClientImageStore.getInstance().addImage(m_grabtoclientid, image);
        }
    }
    
    /**
     * Scales, encodes and uploads: the PNG bytes become a hex string embedded as the argument of a
     * sendImage(...) action on this element's id plus ".action". Errors are logged and dropped.
     */
    public void sendImage(BufferedImage image) {
       try {
            BufferedImage imageToPass = image;
            // Scaling cases: with both bounds set they are used as given; with one set, 10000 is
            // passed for the other, e.g. width 200 and height -1 calls
            // adaptImageSizeKeepingRatioAndSize(image, 200, 10000); with neither set the original
            // image is passed on.
            if ( m_grabbedimagewidth > 0 && m_grabbedimageheight > 0 ) {
                CLog.L.log(CLog.LL_INF, "Adapting image size");
                imageToPass = CCSwingUtil.adaptImageSizeKeepingRatioAndSize( image, m_grabbedimagewidth, m_grabbedimageheight );
            }
            else if ( m_grabbedimagewidth > 0 && m_grabbedimageheight <= 0 ) {
                CLog.L.log(CLog.LL_INF, "Adapting image size");
                imageToPass = CCSwingUtil.adaptImageSizeKeepingRatioAndSize( image, m_grabbedimagewidth, 10000 );
            }
            else if ( m_grabbedimagewidth <= 0 && m_grabbedimageheight > 0 ) {
                CLog.L.log(CLog.LL_INF, "Adapting image size");
                imageToPass = CCSwingUtil.adaptImageSizeKeepingRatioAndSize( image, 10000, m_grabbedimageheight );
            }

            CLog.L.log(CLog.LL_INF, "Converting to PNG");
            byte[] pngBytes = CCSwingUtil.convertBufferedImageToByteArrayPNG(imageToPass);
            
            CLog.L.log(CLog.LL_INF, "Encoding byte array into hex string");
            String stringOfImage = ValueManager.encodeHexString(pngBytes);
            
            CLog.L.log(CLog.LL_INF, "Size of image byte array: " + pngBytes.length);
            
            // call server side
            m_this.getPage().callServerWhenPossible (m_this, this.getId() + ".action", "sendImage(" + stringOfImage + ")", null);
        
       }                      
        catch ( Throwable t ) {
            CLog.L.log(CLog.LL_INF, "Error occurred during image sending: " + t.toString());
            
        }

    }
    
}
