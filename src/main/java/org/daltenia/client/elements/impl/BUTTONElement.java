/*
 * Wraps a Swing JButton as a page element. Setters store string attributes and raise change flags,
 * and applyComponentData pushes them onto the button, so createComponent must run first to create
 * the button and its hover listener. Mouse clicks and Enter/Space presses lead to triggerServer,
 * which asks the page to call the server with an ".action" id and an "invoke" string, adding click
 * position, size, click count, modifier keys and mouse button when a mouse event caused it. When
 * the content area is not filled, a second listener adds and removes hover and press markers in
 * the button's post-background paint string. The inner button paints those background strings
 * around normal painting and can report a zero size once suppressed.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ButtonUI;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.IFgpaint;
import org.daltenia.client.controls.layout.IAdditionalSizeInfo;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.IRolloverAware;
import org.daltenia.client.controls.util.ImageSizeAdaptor;
import org.daltenia.client.controls.util.LookAndFeelAnalyzer;
import org.daltenia.client.controls.util.RoundedButtonBorder;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.lookandfeel.CaptainCasaButtonUI;
import org.daltenia.client.lookandfeel.CaptainCasaLookAndFeel;
import org.daltenia.client.page.GlobalEventHandler;
import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class BUTTONElement extends PageElementColumn implements IPageElementAlignable
{
    //
    // static defs
    //
    public static Border ONLY_DISTANCE_BORDER = ValueManager.decodeBorder("left:5;right:5;top:3;bottom:3");
    //
    // members for declarations
    //
    BUTTONElement m_this = this;

    /**
     * Null until createComponent runs; every apply and listener method dereferences it.
     */
    protected MyButton m_button;
    protected String m_text;
    protected String m_image;
    /**
     * A value of 0 means no size was requested in that direction; decodeSize falls back to 0.
     */
    protected int m_imagewidth = 0;
    protected int m_imageheight = 0;
    protected String m_imagepressed;
    protected String m_imagerollover;
    protected String m_imagedisabled;
    protected String m_horizontaltextposition;
    protected String m_verticaltextposition;
    /**
     * When set, a mouse event must match it before the action fires, buttons other than the left
     * one are allowed, and the value "rightclick" turns off the popup menu.
     */
    protected String m_ownInvokeevent;
    /**
     * The change flags are set by setters and cleared in applyComponentData, so text and icon are
     * pushed to the button only after they changed.
     */
    boolean m_changeText;
    boolean m_changeImage;
    private boolean m_contentareafilled = true;
    private boolean m_changeContentareafilled = false;
    boolean m_iconrollover = false;

    public void setInvokeevent(String value)
    {
        m_ownInvokeevent = value;
    }

    public String getInvokeevent()
    {
        return m_ownInvokeevent;
    }

    public void setText(String value)
    {
        m_text = value;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }

    public void setImage(String value)
    {
        m_image = value;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    public void setImagewidth(String value)
    {
        m_imagewidth = ValueManager.decodeSize(value, 0);
        // A size change also sets the image flag, so the main icon is reloaded and rescaled on the
        // next apply.
        m_changeImage = true;
    }

    public String getImagewidth()
    {
        // Returns the decoded number as text, for example "0" when no width was given.
        return "" + m_imagewidth;
    }

    public void setImageheight(String value)
    {
        m_imageheight = ValueManager.decodeSize(value, 0);
        m_changeImage = true;
    }

    public String getImageheight()
    {
        return "" + m_imageheight;
    }

    public void setImagepressed(String value)
    {
        m_imagepressed = value;
    }

    public String getImagepressed()
    {
        return m_imagepressed;
    }

    public void setImagerollover(String value)
    {
        m_imagerollover = value;
    }

    public String getImagerollover()
    {
        return m_imagerollover;
    }

    public void setImagedisabled(String value)
    {
        m_imagedisabled = value;
    }

    public String getImagedisabled()
    {
        return m_imagedisabled;
    }

    public void setContentareafilled(String value)
    {
        // Anything decodeBoolean cannot read counts as true, the filled default.
        m_contentareafilled = ValueManager.decodeBoolean(value, true);
        m_changeContentareafilled = true;
    }

    public String getContentareafilled()
    {
        return "" + m_contentareafilled;
    }

    public void setHorizontaltextposition(String value)
    {
        m_horizontaltextposition = value;
    }

    public String getHorizontaltextposition()
    {
        return m_horizontaltextposition;
    }

    public void setVerticaltextposition(String value)
    {
        m_verticaltextposition = value;
    }

    public String getVerticaltextposition()
    {
        return m_verticaltextposition;
    }

    public void setIconrollover(String value)
    {
        m_iconrollover = ValueManager.decodeBoolean(value, false);
    }

    public String getIconrollover()
    {
        return "" + m_iconrollover;
    }

    @Override
    public Component getComponent()
    {
        return m_button;
    }

    @Override
    public void createComponent()
    {
        // Goes through a factory method so a subclass can supply its own MyButton subtype.
        m_button = createMyButtonInstance();
        m_button.setCursor(CursorUtil.CURSOR_HAND);

        // Outside the Windows classic style the button is made transparent, so whatever is painted
        // behind it shows through.
        if (!LookAndFeelAnalyzer.checkIfRunningWindowsClassicStyle())
        {
            m_button.setOpaque(false);
        }

        // Starts without text; the real text arrives from applyComponentData because m_changeText
        // is set.
        m_button.setText(null);
        addActionListenerToButton();
        // Created here but not attached; applyComponentData attaches it only when the content area
        // is not filled.
        m_mouseListener = new MyMouseListener(m_button);
        

    }
    
    protected MyButton createMyButtonInstance ()
    {
        return new MyButton();
    }

    @Override
    public void clearComponentData()
    {
        super.clearComponentData();
        m_text = null;
        // Setting the flag makes the next apply actually push the null text to the button.
        m_changeText = true;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();

        if (m_changeText)
        {
            m_changeText = false;

            m_button.setText(m_text);
            // New text can change the preferred size, so the surrounding layout is told to
            // recompute.
            notifyChangeOfControlSize(this);
        }

        // Removing both registrations before maybe re-adding them keeps the listener attached at
        // most once, however often apply runs.
        m_button.removeMouseListener(m_mouseListener);
        m_button.removeMouseMotionListener(m_mouseListener);
        if (!m_contentareafilled)
        {
            m_button.addMouseListener(m_mouseListener);
            m_button.addMouseMotionListener(m_mouseListener);
        }

        if (m_changeImage)
        {
            m_changeImage = false;
            if (m_image != null)
            {
                ImageIcon ii = getPage().loadImageIcon(m_image);
                // Only the main icon is resized when a size was given. A missing dimension takes
                // the icon's own: with width 32, height 0 and a 64x48 image, the call receives 32
                // and 48.
                if (m_imagewidth > 0 || m_imageheight > 0)
                {
                    int width = m_imagewidth;
                    int height = m_imageheight;
                    if (width == 0)
                        width = ii.getIconWidth();
                    if (height == 0)
                        height = ii.getIconHeight();
                    ii = CCSwingUtil.adaptImageSizeKeepingRatioAndSize(ii, width, height);
                }
                m_button.setIcon(ii);
            }
            else
                m_button.setIcon(null);
            // The size is recomputed whenever the image flag was set, including when the icon was
            // removed.
            notifyChangeOfControlSize(this);
        }

        // Unlike the main icon, the pressed, rollover and disabled icons are reloaded and rescaled
        // on every apply, using the same width and height values, zeros included.
        if (m_imagepressed != null)
        {
            ImageIcon ii = getPage().loadImageIcon(m_imagepressed);
            ii = ImageSizeAdaptor.scaleImage(ii, m_imagewidth, m_imageheight, true);
            m_button.setPressedIcon(ii);
        }
        else
        {
            m_button.setPressedIcon(null);
        }

        if (m_imagerollover != null)
        {
            ImageIcon ii = getPage().loadImageIcon(m_imagerollover);
            ii = ImageSizeAdaptor.scaleImage(ii, m_imagewidth, m_imageheight, true);
            m_button.setRolloverIcon(ii);
        }
        else
        {
            m_button.setRolloverIcon(null);
        }

        if (m_imagedisabled != null)
        {
            ImageIcon ii = getPage().loadImageIcon(m_imagedisabled);
            ii = ImageSizeAdaptor.scaleImage(ii, m_imagewidth, m_imageheight, true);
            m_button.setDisabledIcon(ii);
        }
        else
        {
            m_button.setDisabledIcon(null);
        }

        // A null position resets the button to Swing's defaults, trailing text horizontally and
        // centred vertically.
        if (m_horizontaltextposition != null)
            m_button.setHorizontalTextPosition(ValueManager.decodeAlign(m_horizontaltextposition));
        else
            m_button.setHorizontalTextPosition(SwingConstants.TRAILING);

        if (m_verticaltextposition != null)
            m_button.setVerticalTextPosition(ValueManager.decodeValign(m_verticaltextposition));
        else
            m_button.setVerticalTextPosition(SwingConstants.CENTER);
        
        // Filling is pushed only after setContentareafilled was called, and m_emptyBorderApplied
        // limits the padding border to a single assignment.
        if (m_changeContentareafilled)
        {
            m_changeContentareafilled = false;
            m_button.setContentAreaFilled(m_contentareafilled);
            if (!m_contentareafilled)
            {
                if (getBorder()==null && !m_emptyBorderApplied)
                {
                    m_button.setBorder(ONLY_DISTANCE_BORDER);
                    m_emptyBorderApplied = true;
                }
            }
        }

    }

    //
    // adaption of IPageElementAlignable
    //
    public void applyAllign(int align)
    {
        // The value is handed straight to Swing, so it must be a SwingConstants horizontal
        // alignment.
        m_button.setHorizontalAlignment(align);
    }

    /**
     * Add listeners
     */
    protected void addActionListenerToButton()
    {
        // The action is driven by mouse and key listeners instead of an ActionListener, so details
        // of the mouse event reach the server.
        m_button.addMouseListener(new MyMouseActionListener());
        m_button.addKeyListener(new MyKeyActionListener());

    }

    /**
     * Default behaviour is to support popup for all invokeevents but the rightclick one
     */
    @Override
    protected boolean checkIfComponentSupportsPopupMenu()
    {
        // When the action is bound to right clicks, the popup menu is disabled so the two do not
        // compete for the same event.
        if ("rightclick".equals(m_ownInvokeevent))
            return false;
        return super.checkIfComponentSupportsPopupMenu();
    }

    /**
     * Empty hook that a subclass can override to record the triggering mouse event; the key path
     * calls it with null.
     */
    protected void triggerServerPassMouseInfo(MouseEvent event)
    {

    }

    /**
     * Empty hook for the triggering key event; the mouse path calls it with null.
     */
    protected void triggerServerPassKeyInfo(KeyEvent event)
    {

    }

    protected boolean checkIfKeyEventTriggersServer(KeyEvent e)
    {
        // Only Enter and Space fire the action; every other key is ignored here.
        if (e.getKeyCode() != KeyEvent.VK_ENTER && e.getKeyCode() != KeyEvent.VK_SPACE)
            return false;
        return true;
    }

    /**
     * Sends the button's action to the server, with click details when triggered by the mouse
     */

    protected void triggerServer()
    {
        // A disabled button sends nothing, whichever path called this method.
        if (m_button.isEnabled())
        {
            // The key and hotkey paths leave the stored event null, so the server receives a plain
            // "invoke".
            if (m_triggerServerMouseEvent == null)
            {
                getPage()
                        .callServerWhenPossible(this, getId() + ".action", "invoke", null);
            }
            else
            {
                // The click is made relative to the button: a click at screen point (510,305) on a
                // button at (500,300) gives 10,5, and with an 80x24 button, one left click and no
                // modifiers the string is invoke(10,5,80,24,1,false,false,false,1).
                Point clickPoint = m_triggerServerMouseEvent.getLocationOnScreen();
                Point componentPoint = getComponent().getLocationOnScreen();
                int xClick = clickPoint.x - componentPoint.x;
                int yClick = clickPoint.y - componentPoint.y;
                int widthClick = getComponent().getWidth();
                int heightClick = getComponent().getHeight();
                int clickCount = m_triggerServerMouseEvent.getClickCount();
                int mouseButton = m_triggerServerMouseEvent.getButton();
                // The event is cleared before the call so a later keyboard trigger cannot reuse
                // stale click data.
                m_triggerServerMouseEvent = null;

                getPage().callServerWhenPossible(this,
                                                 getId() + ".action",
                                                 "invoke(" + xClick + "," + yClick + "," + widthClick + "," + heightClick
                                                         + "," + clickCount + "," + GlobalEventHandler.getAltKeyIsPressed()
                                                         + "," + GlobalEventHandler.getShiftKeyIsPressed() + ","
                                                         + GlobalEventHandler.getControlKeyIsPressed() + "," + mouseButton + ")",
                                                 null);
            }
        }
    }

    /**
     * Implementation of hot key callback
     */
    @Override
    protected Runnable createHotkeyCallBack()
    {
        // The callback reuses triggerServer, so hotkeys obey the enabled check and send a plain
        // "invoke".
        return new Runnable()
        {
            public void run()
            {
                try
                {
                    triggerServer();
                }
                catch (Throwable t)
                {
                    // Errors are logged and swallowed so a failing hotkey does not propagate out
                    // of run.
                    CLog.L.log(CLog.LL_ERR, "Error when processing hotkey callback", t);
                }
            }
        };
    }

    /**
     * Buttons do not react on enter
     */
    @Override
    protected boolean checkIfToIgnoreHotkey(KeyEvent event)
    {
        // Enter is excluded from hotkeys, so the Enter key alone does not fire the button through
        // the hotkey path.
        if (event.getKeyCode() == KeyEvent.VK_ENTER)
            return true;
        return super.checkIfToIgnoreHotkey(event);
    }

    /**
     * Passes the disabled text color to the CaptainCasa button UI
     */
    @Override
    protected void setDisabledTextColorInComponent(Color c)
    {
        // Only the framework's own button UI can take a disabled text color; a null color or any
        // other UI leaves the button unchanged.
        ButtonUI buttonUI = m_button.getUI();
        if (buttonUI instanceof CaptainCasaButtonUI)
        {
            if (c != null)
            {
                ((CaptainCasaButtonUI) buttonUI).setDisabledTextColor(c);
                m_button.repaint();
            }
        }
    }

    /**
     * Mouse action for button
     */
    class MyMouseActionListener extends DefaultMouseListener
    {
        /**
         * Records that the press landed on this button, so a release that arrives without a prior
         * press here is ignored.
         */
        boolean i_justPressed = false;

        @Override
        public void mousePressed(MouseEvent e)
        {
            i_justPressed = true;
            // In touch mode the action fires on press, and the matching release only logs a
            // message.
            if (PageBrowser.s_touch)
            {
                processMouseAction(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // With a mouse the action fires on release, and only when a press was seen first; the
            // flag is reset on every release.
            if (PageBrowser.s_touch || !i_justPressed)
            {
                CLog.L.log(CLog.LL_INF, "mouseReleased received - but not yet pressed!");
            }
            else
                processMouseAction(e);
            i_justPressed = false;
        }

        /**
         * Returns true only when the server was triggered; every rejection returns false.
         */
        private boolean processMouseAction(MouseEvent e)
        {
            if (!m_button.isEnabled())
                return false;

            if (m_ownInvokeevent != null)
            {
                if (!CCSwingUtil.checkIfMouseEventMatchesInvokeevent(m_ownInvokeevent, e))
                {
                    return false;
                }
            }

            // A multi-click event is rejected unless double clicks are enabled or the inherited
            // invoke event is set.
            if (e.getClickCount() > 1 && !getDoubleclickenabledAsBoolean() && m_invokeevent == null)
                return false;
            // Without an own invoke event only the left button counts; with one, the match check
            // above has already decided.
            if (e.getButton() != MouseEvent.BUTTON1 && m_ownInvokeevent == null)
                return false;
            // A release outside the button triggers nothing, so dragging off the button cancels
            // the click.
            if (e.getX() < 0 || e.getX() >= m_button.getWidth() || e.getY() < 0 || e.getY() >= m_button.getHeight())
            {
            }
            else
            {
                triggerServerPassMouseInfo(e);
                triggerServerPassKeyInfo(null);
                // The event is stored only for the duration of triggerServer, which reads it to
                // build the click details.
                m_triggerServerMouseEvent = e;
                triggerServer();
                m_triggerServerMouseEvent = null;
                return true;
            }
            return false;
        }
    }

    /**
     * Attached in applyComponentData only while the content area is not filled.
     */
    MyMouseListener m_mouseListener;

    /**
     * MouseListener to generate the buttonmouseover/buttonpressed extra bgpaints
     */
    class MyMouseListener extends DefaultMouseListener implements MouseMotionListener
    {
        MyButton i_button;

        public MyMouseListener(MyButton button)
        {
            i_button = button;
        }

        public void mouseEntered(MouseEvent e)
        {
            if (!i_button.isEnabled())
                return;

            // Markers are appended with a leading semicolon and never twice, so an empty string
            // becomes ";buttonmouseover()".
            String pb = i_button.getPostBgpaint();
            if (pb == null)
                pb = "";
            if (pb.indexOf(";buttonmouseover()") < 0)
                i_button.setPostBgpaint(pb + ";buttonmouseover()");
        }

        public void mouseExited(MouseEvent e)
        {
            // Hover is removed even for disabled buttons, so a marker set earlier does not stay
            // after the mouse leaves.
            removeButtonMouseOver();
        }

        public void mousePressed(MouseEvent e)
        {
            if (!i_button.isEnabled())
                return;

            String pb = i_button.getPostBgpaint();
            if (pb == null)
                pb = "";
            if (pb.indexOf(";buttonpressed()") < 0)
                i_button.setPostBgpaint(pb + ";buttonpressed()");
        }

        /**
         * Disabled buttons skip this, so a press marker added while enabled stays until a drag or
         * a later release.
         */
        public void mouseReleased(MouseEvent e)
        {
            if (!i_button.isEnabled())
                return;

            removeButtonPressed();
        }

        public void mouseDragged(MouseEvent e)
        {
            // Dragging removes both markers, so neither effect remains while the mouse moves with
            // a button held.
            removeButtonPressed();
            removeButtonMouseOver();
        }

        public void mouseMoved(MouseEvent e)
        {

        }

        private void removeButtonPressed()
        {
            String pb = i_button.getPostBgpaint();
            if (pb != null)
            {
                int index = pb.indexOf(";buttonpressed()");
                if (index >= 0)
                {
                    // 16 is the length of ";buttonpressed()", so ";x;buttonpressed();y" becomes
                    // ";x;y".
                    pb = pb.substring(0, index) + pb.substring(index + 16);
                    i_button.setPostBgpaint(pb);
                }
            }
        }

        private void removeButtonMouseOver()
        {
            String pb = i_button.getPostBgpaint();
            if (pb == null)
                pb = "";

            int index = pb.indexOf(";buttonmouseover()");
            if (index >= 0)
            {
                // 18 is the length of ";buttonmouseover()"; only the first occurrence is cut,
                // which is enough because entry never adds a second.
                pb = pb.substring(0, index) + pb.substring(index + 18);
                i_button.setPostBgpaint(pb);
            }
        }

    }

    class MyKeyActionListener extends DefaultKeyListener
    {

        @Override
        public void keyPressed(KeyEvent e)
        {
            // Both hooks run before the enabled check, so they see key presses even on disabled
            // buttons.
            triggerServerPassKeyInfo(e);
            triggerServerPassMouseInfo(null);
            if (!m_button.isEnabled())
            {
                return;
            }

            if (!checkIfKeyEventTriggersServer(e))
            {
                return;
            }
            triggerServer();
        }
    }

    /**
     * Holds the mouse event that caused the current trigger; null means the trigger came from a
     * key or hotkey.
     */
    MouseEvent m_triggerServerMouseEvent = null;

    boolean m_emptyBorderApplied = false;

    class MyButton extends JButton implements IBgpaint, IFgpaint, IAlignableInsideRow, IAdditionalSizeInfo, IRolloverAware,
            IAccessComponentContent
    {

        /**
         * Once set there is no way back: both size methods return 0x0 from then on.
         */
        boolean i_suppressed = false;

        public MyButton()
        {
            setCursor(CursorUtil.CURSOR_HAND);
            // The rounded border is installed only under the framework's own look and feel; other
            // look and feels keep their default border.
            if (UIManager.getLookAndFeel() instanceof CaptainCasaLookAndFeel)
            {
                setBorder(new RoundedButtonBorder());
            }
            // Tracks hover independently of the content-area listener, for
            // checkIfMouseIsOverComponent.
            addMouseListener(new DefaultMouseListener()
            {
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    i_mouseIsOverComponent = true;
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    i_mouseIsOverComponent = false;
                }
            });

        }

        public void suppress()
        {
            i_suppressed = true;
        }

        String i_bgpaint;
        String i_preBgpaint;
        String i_postBgpaint;

        /**
         * Each paint setter repaints at once so a changed string shows without waiting for another
         * event.
         */
        public void setBgpaint(String value)
        {
            i_bgpaint = value;
            repaint();
        }

        public String getBgpaint()
        {
            return i_bgpaint;
        }

        public void setPreBgpaint(String value)
        {
            i_preBgpaint = value;
            repaint();
        }

        public String getPreBgpaint()
        {
            return i_preBgpaint;
        }

        public void setPostBgpaint(String value)
        {
            i_postBgpaint = value;
            repaint();
        }

        public String getPostBgpaint()
        {
            return i_postBgpaint;
        }

        /**
         * Always false, so the painter is told there is no default shading for this button.
         */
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

        String i_fgpaint;

        public void setFgpaint(String bgstyle)
        {
            i_fgpaint = bgstyle;
            repaint();
        }

        public String getFgpaint()
        {
            return i_fgpaint;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;
            // Background strings are painted before Swing draws text and icon, and the foreground
            // string after, so it lies on top of the content.
            BackgroundPainter.paintBackground(this, g2, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);
            super.paintComponent(g);
            BackgroundPainter.paintBackground(this, g2, getPage(), null, i_fgpaint, null);
        }

        /**
         * Only stored and returned here; the row layout reads it.
         */
        int m_rowAlignmentY = 0;

        @Override
        public int getRowAlignmentY()
        {
            return m_rowAlignmentY;
        }

        @Override
        public void setRowAlignmentY(int value)
        {
            m_rowAlignmentY = value;
        }

        /**
         * The hint flags are only stored here; the layout reads them.
         */
        boolean i_widthIsHintOnly;

        boolean i_heightIsHintOnly;

        public boolean checkIfHeightIsHintOnly()
        {
            return i_heightIsHintOnly;
        }

        public boolean checkIfWidthIsHintOnly()
        {
            return i_widthIsHintOnly;
        }

        public void setHeightIsHintOnly(boolean value)
        {
            i_heightIsHintOnly = value;
        }

        public void setWidthIsHintOnly(boolean value)
        {
            i_widthIsHintOnly = value;
        }

        boolean i_mouseIsOverComponent = false;

        @Override
        public boolean checkIfMouseIsOverComponent()
        {
            return i_mouseIsOverComponent;
        }

        @Override
        public Dimension getMinimumSize()
        {
            if (i_suppressed)
                return new Dimension(0, 0);

            boolean takeBackText = false;

            // Buttons without height, text and image get the minimum size of a one-letter text
            if (m_this.getHeight() == null && (getText() == null || getText().length() == 0) && getImage() == null)
            {
                takeBackText = true;
                // Here getText is the button's own text, while getImage resolves to the element's
                // image, since JButton has no such method. The temporary "A" gives the empty
                // button a one-letter height.
                setText("A");
            }

            Dimension result = super.getMinimumSize();

            if (takeBackText)
            {
                // The text is put back as an empty string, so a button whose text was null ends up
                // with "" after this call.
                setText("");
            }
            return result;
        }

        @Override
        public Dimension getPreferredSize()
        {
            if (i_suppressed)
                return new Dimension(0, 0);
            return super.getPreferredSize();
        }

        @Override
        public Object getContent()
        {
            // Both content accessors return the button's visible text, null if none was set.
            return getText();
        }

        @Override
        public String getContentAsPlainText()
        {
            return getText();
        }

        @Override
        public JTextComponent getTextComponent()
        {
            // Always null because the button holds no text component.
            return null;
        }
    }

}
