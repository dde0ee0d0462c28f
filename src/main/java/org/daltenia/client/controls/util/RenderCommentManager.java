/*
 * Routes comment display, focus highlighting and image animations to the nearest component that
 * implements IRenderComment, found by walking up from a given component through its parents. For
 * an animation, iuoAnimateImage stops earlier animations on the same host panel, places a new
 * ImagePanel in host coordinates, sets up fog if requested, and then defers creating a
 * CaptureAndAnimateHeartBeatListener. That listener registers with the client heartbeat and, on
 * ticks at least 40 ms apart, queues one step that moves, shrinks, rotates, shears or fades the
 * image. Once the image has left its area or reached zero, the listener destroys itself and
 * removes the panel. Static state shared by all methods holds the running animations, the focused
 * page element with its renderer, and a focus checker that is registered lazily.
 */
package org.daltenia.client.controls.util;

import com.jhlabs.image.PerspectiveFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JPanel;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Manager class is invoked to render comment. It uses the IRenderComment interface as the
 * entrance point to render the comment at the point in the UI where it needs to be
 * rendered.
 */
public class RenderCommentManager {

    /**
     * Heartbeat listener that animates an image panel step by step.
     */
    static class CaptureAndAnimateHeartBeatListener implements IHeartbeatListener {
        /**
         * Time of the last accepted step in milliseconds; reactOnReset sets it to now so that a
         * heartbeat reset is not counted as elapsed time.
         */
        long i_lastStamp;

        ImagePanel i_imagePanel;

        Container i_panel;

        /**
         * Same object as this; destroy passes it when unregistering from the heartbeat and from
         * s_currentAnimations.
         */
        CaptureAndAnimateHeartBeatListener i_this = this;

        String i_animationType;

        int currentLabelY = 0;

        /**
         * Divisor for every step size; the constructor overwrites it with animateStepCount + 0.1,
         * so a count of 0 still gives a non-zero divisor of 0.1. With a count of 6 it is 6.1, and
         * hidetotop on a 61 pixel high image moves round(61 / 6.1) = 10 pixels per step.
         */
        float i_stepCount = 6.1f;
        
        /**
         * Image bounds captured at construction; the shrink modes subtract a fixed share of these
         * original sizes each step, so shrinking is linear. Example: width 100 with divisor 5.1
         * loses round(19.6) = 20 per step, giving 80, 60, 40, 20, then 0, which fails the width >
         * 0 test and destroys.
         */
        Rectangle i_startImageBounds;

        /**
         * True while a step is queued, so further heartbeats queue nothing until that step has run
         * and cleared it.
         */
        boolean i_waitingForLater = false;

        /**
         * Once set, heartbeats and already queued steps do nothing, and destroy returns at once,
         * so teardown runs at most once.
         */
        boolean i_isDestroyed = false;

        /**
         * Constructing the listener starts the animation: it registers in s_currentAnimations,
         * where iuoAnimateImage can find and stop it, and adds itself to the heartbeat.
         */
        public CaptureAndAnimateHeartBeatListener(Container panel, ImagePanel imagePanel,
                String animationType, int animateStepCount) {
            i_animationType = animationType;
            i_imagePanel = imagePanel;
            i_panel = panel;
            i_lastStamp = new Date().getTime();
            i_startImageBounds = imagePanel.getImageBounds();
            i_stepCount = animateStepCount + 0.1f;
            s_currentAnimations.put(this, this);
            ClientMessageGenerator.getInstance().addHeartbeatListener(this);
        }

        public void reactOnReset(long delta) {
            i_lastStamp = System.currentTimeMillis();
        }

        public void reactOnHeartbeat() {
            if (i_isDestroyed) {
                return;
            }
            if (i_waitingForLater) {
                return;
            }
            long newStamp = System.currentTimeMillis();
            // Throttles steps to at most one every 40 ms, whatever the heartbeat rate.
            if (newStamp - i_lastStamp < 40) {
                return;
            }
            i_lastStamp = newStamp;
            i_waitingForLater = true;
            // Each step is queued through CCSwingUtil.invokeLater instead of running inside the
            // heartbeat call; the destroyed flag is checked again because destroy may have run in
            // between.
            CCSwingUtil.invokeLater(new Runnable() {
                public void run() {

                    if (i_isDestroyed) {
                        return;
                    }
                    // getImageBounds returns a fresh Rectangle, so changing r affects the panel
                    // only once setImageBounds is called.
                    Rectangle r = i_imagePanel.getImageBounds();
                    int angle = i_imagePanel.getImageAngle();
                    int turnFactor = i_imagePanel.getTurnFactor();
                    int fogTransparency = i_imagePanel.getFogTransparency();
                    // Slides up by height / divisor each step and destroys once r.y plus the panel
                    // height is no longer positive.
                    if ("hidetotop".equals(i_animationType)) {
                        r.y = r.y - Math.round((float) r.height / (i_stepCount));
                        if (r.y + i_imagePanel.getHeight() > 0) {
                            i_imagePanel.setImageBounds(r.x, r.y, r.width, r.height);
                        } else {
                            destroy();
                        }
                    } else if ("hidetobottom".equals(i_animationType)) {
                        // Slides down until the image's top edge reaches the host's height.
                        r.y = r.y + Math.round((float) r.height / (i_stepCount));
                        if (r.y < i_panel.getHeight()) {
                            i_imagePanel.setImageBounds(r.x, r.y, r.width, r.height);
                        } else {
                            destroy();
                        }
                    } else if ("hidetoleft".equals(i_animationType)) {
                        // Slides left by width / divisor and stops once r.x plus the host width is
                        // no longer positive.
                        r.x = r.x - Math.round((float) r.width / (i_stepCount));
                        if (r.x + i_panel.getWidth() > 0) {
                            i_imagePanel.setImageBounds(r.x, r.y, r.width, r.height);
                        } else {
                            destroy();
                        }
                    } else if ("hidetoright".equals(i_animationType)) {
                        // Slides right until the image's left edge reaches the host's width.
                        r.x = r.x + Math.round((float) r.width / (i_stepCount));
                        if (r.x < i_panel.getWidth()) {
                            i_imagePanel.setImageBounds(r.x, r.y, r.width, r.height);
                        } else {
                            destroy();
                        }                        
                    } else if ("shrinktocenter".equals(i_animationType)) {
                        // x and y move by half of what width and height lose each step, so the
                        // centre stays about fixed; with width 100 and divisor 5.1, x gains 10
                        // while width loses 20.
                        r.x = r.x + Math.round((float) i_startImageBounds.width / (2*i_stepCount));
                        r.y = r.y + Math.round((float) i_startImageBounds.height / (2*i_stepCount));
                        r.width = r.width - Math.round((float) i_startImageBounds.width / (i_stepCount));
                        r.height = r.height - Math.round((float) i_startImageBounds.height / (i_stepCount));
                        if (r.width > 0 && r.height > 0) {
                            i_imagePanel.setImageBounds(r.x, r.y, r.width, r.height);
                        } else {
                            destroy();
                        } 
                    } else if ("shrinkrotateleft".equals(i_animationType)) {
                        r.width = r.width - Math.round((float) i_startImageBounds.width / (i_stepCount));
                        r.height = r.height - Math.round((float) i_startImageBounds.height / (i_stepCount));
                        // Adds 15 degrees per step on top of the shrink; paintComponent rotates by
                        // the negative angle, so left and right differ only in sign.
                        angle = angle + 15;
                        if (r.width > 0 && r.height > 0) {
                            i_imagePanel.setImageAngle(angle);
                            i_imagePanel.setImageBounds(r.x, r.y, r.width, r.height);
                        } else {
                            destroy();
                        }
                    } 
                    else if ("shrinkrotateright".equals(i_animationType)) {
                        r.width = r.width - Math.round((float) i_startImageBounds.width / (i_stepCount));
                        r.height = r.height - Math.round((float) i_startImageBounds.height / (i_stepCount));
                        angle = angle - 15;
                        if (r.width > 0 && r.height > 0) {
                            i_imagePanel.setImageAngle(angle);
                            i_imagePanel.setImageBounds(r.x, r.y, r.width, r.height);
                        } else {
                            destroy();
                        }
                    }
                    else if ("turnleft".equals(i_animationType) || "shearleft".equals(i_animationType)
                            || "shearright".equals(i_animationType)
                            || "sheartop".equals(i_animationType)
                            || "shearbottom".equals(i_animationType)) {
                        // Integer.MIN_VALUE means the turn has not started, so the first step
                        // starts from 100 percent. With divisor 4.1 each step removes round(24.39)
                        // = 24, giving 76, 52, 28, 4, then -20, which destroys.
                        if (turnFactor == Integer.MIN_VALUE) {
                            turnFactor = 100;
                        }
                        turnFactor = turnFactor - Math.round((float) 100 / i_stepCount);
                        if (turnFactor > 0) {
                            i_imagePanel.setTurnFactor(turnFactor);
                        } else {
                            destroy();
                        }
                    } else if ("foglight".equals(i_animationType)
                            || "fogdark".equals(i_animationType)
                            || i_animationType != null
                            && i_animationType.startsWith("fog(")) {
                        // Fog starts at 100, set by iuoAnimateImage, and falls by round(100 /
                        // divisor) per step until it is no longer positive.
                        fogTransparency = fogTransparency - Math.round((float) 100 / i_stepCount);
                        if (fogTransparency > 0) {
                            i_imagePanel.setFogTransparency(fogTransparency);
                        } else {
                            destroy();
                        }
                    } else {
                        // Any other animation type ends on its first step.
                        destroy();
                    }
                    // Clearing the flag lets the next heartbeat queue another step; after destroy
                    // the destroyed flag stops further work anyway.
                    i_waitingForLater = false;
                }
            });
        }

        /**
         * Synchronized together with the flag so that concurrent calls tear down only once;
         * drawing stops at once, while removing the panel is deferred through
         * CCSwingUtil.invokeLater.
         */
        public synchronized void destroy() {
            if (i_isDestroyed) {
                return;
            }
            i_isDestroyed = true;
            ClientMessageGenerator.getInstance().removeHeartbeatListener(i_this);
            s_currentAnimations.remove(i_this);
            // Makes paintComponent draw nothing, so the image disappears on this repaint even
            // before the panel is removed.
            i_imagePanel.setDrawNothing(true);
            i_imagePanel.repaint();
            CCSwingUtil.invokeLater(new Runnable() {
                public void run() {
                    destroyExecute();
                }
            });
        }

        /**
         * Removes the image panel and hides the host once it has no children left, so an empty
         * host panel does not stay visible.
         */
        final void destroyExecute() {
            i_panel.remove(i_imagePanel);
            if (i_panel.getComponentCount() == 0) {
                i_panel.setVisible(false);
            }
        }
    }

    /**
     * Transparent panel that draws one image at its own image bounds, which may differ from the
     * panel bounds; paintComponent picks plain, rotated, turned or perspective-sheared drawing
     * from the current state and then lays fog over it.
     */
    static class ImagePanel extends JPanel {
        Image i_image;
        
        BufferedImage i_bufferedImage;
        
        /**
         * Half of the source image's size, set when the half-resolution buffered copy is created
         * for the shear modes.
         */
        int i_bufferedImageWidth, i_bufferedImageHeight;

        int i_imageX, i_imageY;

        int i_imageWidth, i_imageHeight;
        
        int i_angle;

        /**
         * Integer.MIN_VALUE marks turn or shear drawing as inactive; once the first step has set a
         * percentage, the turn and shear modes draw it.
         */
        int i_turnFactor = Integer.MIN_VALUE;

        /**
         * Integer.MIN_VALUE means no fog overlay; otherwise a percentage from 100 down that scales
         * the fog alpha.
         */
        int i_fogTransparency = Integer.MIN_VALUE;

        /**
         * Scales the fog alpha; iuoAnimateImage sets 0.4 for foglight, 0.2 for fogdark, or the
         * value given in fog(...).
         */
        float i_baseTransparencyFactor = 1.0f;

        Color i_fogColor;

        boolean i_drawNothing = false;

        String i_animationType;

        public ImagePanel(Image image, String animationType) {
            i_image = image;
            i_animationType = animationType;
            // Non-opaque, so the host's content shows wherever the image is not drawn.
            setOpaque(false);
        }
        
        /**
         * Does not repaint by itself; the rotate steps call setImageBounds right afterwards, which
         * repaints.
         */
        public void setImageAngle(int angle) {
            i_angle = angle;
        }
        
        public int getImageAngle() {
            return i_angle;
        }

        public void setTurnFactor(int value) {
            i_turnFactor = value;
            repaint();
        }

        public int getTurnFactor() {
            return i_turnFactor;
        }

        public void setFogTransparency(int value) {
            i_fogTransparency = value;
            repaint();
        }

        public int getFogTransparency() {
            return i_fogTransparency;
        }

        public void setImageBounds(int x, int y, int width, int height) {
            i_imageX = x;
            i_imageY = y;
            i_imageWidth = width;
            i_imageHeight = height;
            repaint();
        }

        public Rectangle getImageBounds() {
            return new Rectangle(i_imageX, i_imageY, i_imageWidth, i_imageHeight);
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (i_drawNothing) {
                return;
            }
            if (i_image != null) {
                // A non-zero angle takes precedence over a set turn factor; with neither set, the
                // image is simply scaled into its bounds.
                if (i_angle==0 && i_turnFactor == Integer.MIN_VALUE) {
                    g.drawImage(i_image, i_imageX, i_imageY, i_imageWidth, i_imageHeight, null);
                } else if (i_angle != 0) {
                    Graphics2D newg2 = (Graphics2D)g.create();
                    // Rotates about the image's top-left corner by minus the angle in radians; the
                    // shrinkrotate steps move 15 degrees, that is 2π·15/360 = π/12 radians each.
                    newg2.rotate(-2.0 * Math.PI * (float)i_angle / 360f, i_imageX, i_imageY);
                    newg2.drawImage(i_image, i_imageX, i_imageY, i_imageWidth, i_imageHeight, null);
                }
                else if (i_turnFactor != Integer.MIN_VALUE) {
                    if ("turnleft".equals(i_animationType)) {
                        Graphics2D newg2 = (Graphics2D)g.create();
                        newg2.translate(i_imageX, i_imageY);
                        // Squeezes the image horizontally to turnFactor percent and shears it
                        // vertically by (turnFactor - 100) / 200. At 76 percent that is a scale of
                        // 0.76 and a shear of -0.12.
                        newg2.shear(0, (float)(i_turnFactor-100) / 200f);
                        newg2.scale((float)i_turnFactor/100f, 1);
                        newg2.drawImage(i_image, 0, 0, i_imageWidth, i_imageHeight, null);
                    } else if (i_animationType!=null && i_animationType.startsWith("shear")) {
                        // The half-size copy is made on first use and reused on every later shear
                        // paint.
                        if (i_bufferedImage==null) {
                            createBufferedImage();
                        }
                        long startTime = System.currentTimeMillis();
                        PerspectiveFilter filter = new PerspectiveFilter();
                        // Sizes and insets scale with the turn factor. For a 200x100 buffer at 76
                        // percent, newWidth = 152, heightDelta = round(24·100/400) = 6, newHeight
                        // = 76 and widthDelta = round(24·200/400) = 12.
                        int newWidth = Math.round((float)i_bufferedImageWidth*i_turnFactor/100f);
                        int heightDelta = Math.round((float)(100.0f-i_turnFactor)*(float)i_bufferedImageHeight/400f);
                        int newHeight = Math.round((float)i_bufferedImageHeight*i_turnFactor/100f);
                        int widthDelta = Math.round((float)(100.0f-i_turnFactor)*(float)i_bufferedImageWidth/400f);
                        BufferedImage dest = null;
                        int drawX = 0;
                        int drawY = 0;
                        if ("shearleft".equals(i_animationType)) {
                            dest = new BufferedImage(newWidth, i_bufferedImageHeight, BufferedImage.TYPE_INT_ARGB);
                            // Keeps the left edge at full height and pulls the right edge in by
                            // heightDelta at top and bottom, into a target newWidth wide.
                            filter.setCorners( 0f,0f, newWidth, heightDelta, newWidth, i_bufferedImageHeight-heightDelta, 0f, i_bufferedImageHeight);
                        } else if ("shearright".equals(i_animationType)) {
                            dest = new BufferedImage(newWidth, i_bufferedImageHeight,  BufferedImage.TYPE_INT_ARGB);
                            filter.setCorners( i_bufferedImageWidth - newWidth,heightDelta, i_bufferedImageWidth, 0f, i_bufferedImageWidth, i_bufferedImageHeight, i_bufferedImageWidth-newWidth, i_bufferedImageHeight-heightDelta);
                            // Mirror of shearleft anchored at the right; drawX shifts the narrower
                            // result so its right edge stays where it was.
                            drawX = i_bufferedImageWidth - newWidth;
                        } else if ("sheartop".equals(i_animationType)) {
                            dest = new BufferedImage(i_bufferedImageWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
                            // Keeps the top edge at full width and narrows the bottom by
                            // widthDelta on each side, into a target newHeight high.
                            filter.setCorners( 0f,0f, i_bufferedImageWidth, 0f, i_bufferedImageWidth - widthDelta, newHeight, widthDelta, newHeight);
                        } else if ("shearbottom".equals(i_animationType)) {
                            dest = new BufferedImage(i_bufferedImageWidth, newHeight,  BufferedImage.TYPE_INT_ARGB);
                            filter.setCorners( widthDelta,i_bufferedImageHeight - newHeight, i_bufferedImageWidth-widthDelta, i_bufferedImageHeight-newHeight, i_bufferedImageWidth, i_bufferedImageHeight, 0f, i_bufferedImageHeight);
                            // Anchored at the bottom; drawY moves the shorter result down so its
                            // bottom edge stays in place.
                            drawY = i_bufferedImageHeight - newHeight;
                        } else {
                            CLog.L.log(CLog.LL_ERR, "Animation type not known: "+i_animationType);
                            return;
                        }
                        filter.filter(i_bufferedImage, dest);
                        long filterEndTime = System.currentTimeMillis();
                        Graphics2D newg2 = (Graphics2D)g.create();
                        newg2.translate(i_imageX, i_imageY);
                        // Doubles the drawing scale because the buffer holds the image at half
                        // resolution, so the result matches the original size.
                        newg2.scale(2, 2);
                        newg2.drawImage(dest, drawX, drawY, null);
                        long drawEndTime = System.currentTimeMillis();
                        // Logs the filter and draw times in milliseconds for each shear paint.
                        CLog.L.log(CLog.LL_INF, "Filter: "+(filterEndTime-startTime));
                        CLog.L.log(CLog.LL_INF, "Draw: "+(drawEndTime-filterEndTime));
                    }
               }  
            }
            if (i_fogTransparency != Integer.MIN_VALUE) {
                // The alpha is 256 times the base factor times the current percentage, capped at
                // 255. For example, foglight (0.4) at 100 percent gives round(102.4) = 102,
                // falling with each fade step.
                int transparency = Math.min(255, Math.round((float) 256 * i_baseTransparencyFactor
                        * i_fogTransparency / 100));
                // i_fogColor must have been set before fog is enabled; iuoAnimateImage always sets
                // it together with the fog transparency.
                Color fog = new Color(i_fogColor.getRed(), i_fogColor.getGreen(), i_fogColor.getBlue(), transparency);
                g.setColor(fog);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        
        private void createBufferedImage() {
            if (i_image==null) {
                return;
            }
            // Works at half resolution, which keeps the per-paint perspective filter cheaper;
            // paintComponent scales the result back by 2.
            i_bufferedImageWidth = i_image.getWidth(null) / 2;
            i_bufferedImageHeight = i_image.getHeight(null) / 2;
            i_bufferedImage = new BufferedImage(
                    i_bufferedImageWidth,
                    i_bufferedImageHeight,
                    BufferedImage.TYPE_INT_ARGB);
        
            // Scales the full source image into the half-size buffer once.
            i_bufferedImage.getGraphics().drawImage(i_image, 0, 0, i_bufferedImageWidth, i_bufferedImageHeight, null);
        }

        public void setDrawNothing(boolean value) {
            i_drawNothing = value;
        }
    }

    /**
     * Periodically checks whether the currently focused component is still visible and
     * hides the focus drawing around it if it is not.
     */
    static class FocusAroundComponentChecker implements IHeartbeatListener {
        /**
         * Time of the last queued check; reactOnReset sets it to now.
         */
        long i_lastCalled = 0;

        public FocusAroundComponentChecker() {
        }

        public void reactOnHeartbeat() {
            long now = System.currentTimeMillis();
            // Queues a visibility check at most every 300 ms, however often the heartbeat calls.
            if (now - i_lastCalled > 300) {
                CCSwingUtil.invokeLater(new Runnable() {
                    public void run() {
                        checkFocusedComponent();
                    }
                });
                i_lastCalled = now;
            }
        }

        public void reactOnReset(long delta) {
            long now = System.currentTimeMillis();
            i_lastCalled = now;
        }

        /**
         * Acts only when a focused element, its component and a renderer are all recorded;
         * hideFocusAroundComponent then also clears that recorded state.
         */
        final void checkFocusedComponent() {
            if (s_currentlyFocussedPageElement == null) {
                return;
            }
            if (s_currentlyFocussedPageElement.getComponent() == null) {
                return;
            }
            if (s_currentlyFocussedCommentRenderer == null) {
                return;
            }
            boolean componentIsVisible = CCSwingUtil.checkIfComponentIsVisible(s_currentlyFocussedPageElement
                    .getComponent());
            if (!componentIsVisible) {
                hideFocusAroundComponent(s_currentlyFocussedPageElement);
            }

        }

    }

    /**
     * Renders a new comment based on renderer next in the UI stack to curent component
     */
    public static void renderComment(Component currentComponent, String comment) {
        // The component or one of its ancestors must implement IRenderComment; otherwise irc is
        // null and this call throws a NullPointerException.
        IRenderComment irc = findNextIRenderComment(currentComponent);
        irc.renderComment(comment, currentComponent);
    }

    /**
     * Hides the comment that is potentially displayed.
     */
    public static void hideComment(Component currentComponent) {
        // Has the same precondition as renderComment: without an IRenderComment ancestor, irc is
        // null and the call throws.
        IRenderComment irc = findNextIRenderComment(currentComponent);
        irc.hideComment();
    }

    /**
     * Running animations, each stored as both key and value; Hashtable makes each single call
     * synchronized, since animations add and remove themselves from queued work.
     */
    static Hashtable<CaptureAndAnimateHeartBeatListener, CaptureAndAnimateHeartBeatListener> s_currentAnimations = new Hashtable<CaptureAndAnimateHeartBeatListener, CaptureAndAnimateHeartBeatListener>();

    /**
     * Set by showFocusAroundComponent and cleared by the hide and remove methods; the focus
     * checker reads it.
     */
    static PageElement s_currentlyFocussedPageElement;

    static IRenderComment s_currentlyFocussedCommentRenderer;

    /**
     * Created and registered with the heartbeat on the first showFocusAroundComponent call, and
     * never unregistered here.
     */
    static FocusAroundComponentChecker s_focusAroundComponentChecker = null;

    static Color[] s_focusDrawingColors = new Color[] {
            ValueManager.decodeColor("#00000040", null),
            ValueManager.decodeColor("#00000028", null),
            ValueManager.decodeColor("#00000010", null),
            ValueManager.decodeColor("#00000008", null) };

    /**
     * Returns the live array, so changes made by callers affect the next focus drawing.
     */
    public static Color[] getFocusDrawingColors() {
        return s_focusDrawingColors;
    }

    public static void showFocusAroundComponent(PageElement pageElement) {
        if (s_focusAroundComponentChecker == null) {
            s_focusAroundComponentChecker = new FocusAroundComponentChecker();
            ClientMessageGenerator.getInstance().addHeartbeatListener(
                    s_focusAroundComponentChecker);
        }
        // The renderer is stored even when it is null, which makes the focus checker skip its
        // visibility test.
        IRenderComment irc = findNextIRenderComment(pageElement.getComponent());
        if (irc != null) {
            irc.showFocusAroundComponent(pageElement);
        }
        s_currentlyFocussedCommentRenderer = irc;
        s_currentlyFocussedPageElement = pageElement;
    }

    public static void hideFocusAroundComponent(PageElement pageElement) {
        // Compares identity, so only the element that is currently focused can clear the focus;
        // other calls do nothing.
        if (s_currentlyFocussedPageElement != pageElement) {
            return;
        }
        IRenderComment irc = findNextIRenderComment(pageElement.getComponent());
        if (irc != null) {
            irc.hideFocusAroundComponent(pageElement);
        }
        s_currentlyFocussedCommentRenderer = null;
        s_currentlyFocussedPageElement = null;
    }

    public static void removeExisitingFocusAroundComponent() {
        if (s_currentlyFocussedCommentRenderer != null) {
            try {
                // The focus state is cleared only if hiding did not throw; any error is swallowed
                // and leaves the state as it was.
                s_currentlyFocussedCommentRenderer
                        .hideFocusAroundComponent(s_currentlyFocussedPageElement);
                s_currentlyFocussedPageElement = null;
                s_currentlyFocussedCommentRenderer = null;
            } catch (Throwable e) {
                // ignore
            }
        }
    }
    
    /**
     * A null argument keeps the current colors; otherwise the whole array is replaced, and empty
     * items are dropped, so "a,,b" yields two colors.
     */
    public static void initializeFocusDrawingColors(String colorsCSV) {
        if (colorsCSV==null) {
            return;
        }
        String[] items = ValueManager.decodeCSV(colorsCSV);
        List<Color> colors = new ArrayList<Color>();
        for (String item : items) {
            if (item.length()==0) {
                continue;
            }
            Color color = ValueManager.decodeColor(item);
            colors.add(color);
        }
        s_focusDrawingColors = new Color[colors.size()];
        colors.toArray(s_focusDrawingColors);
    }

    /**
     * Animates the image at the given screen position (using the next render comment
     * component of the current component as a base for the painting).
     */
    public static void animateImage(Component currentComponent, Image image,
            Rectangle screenPos, String animationType, int animateStepCount) {
        // "noanimation" returns before any lookup; with no IRenderComment ancestor the request is
        // silently dropped.
        if ("noanimation".equals(animationType)) {
            return;
        }
        IRenderComment irc = findNextIRenderComment(currentComponent);
        if (irc != null) {
            irc.animateImage(image, screenPos, animationType, animateStepCount);
        }
    }

    /**
     * finds next render comment component in parent sequence
     */
    public static IRenderComment findNextIRenderComment(Component currentComponent) {
        // Starts at the component itself, so a component that implements IRenderComment is its own
        // renderer.
        Component oneC = currentComponent;
        while (oneC != null) {
            if (oneC instanceof IRenderComment) {
                return (IRenderComment) oneC;
            }
            oneC = oneC.getParent();
        }
        return null;
    }

    /**
     * INTERNAL USE
     */
    static Component s_lastShowCommentReference;

    /**
     * INTERNAL USE
     */
    static String s_lastShowCommentText = "inittini";

    /**
     * INTERNAL USE
     */
    public static void iuoShowComment(Component reference, RenderCommentComponent comment) {
        // Skips the call only if the reference is the same object, the text is equal and the
        // comment is still visible. A null text is stored as "" but never equals null, so such
        // comments are shown again on every call.
        if (reference == s_lastShowCommentReference
                && s_lastShowCommentText.equals(comment.getText()) && comment.isVisible()) {
            return;
        }
        s_lastShowCommentReference = reference;
        s_lastShowCommentText = comment.getText();
        if (s_lastShowCommentText == null) {
            s_lastShowCommentText = "";
        }
        comment.showComment(reference);
    }

    /**
     * INTERNAL USE
     */
    public static void iuoAnimateImage(JPanel renderImageComponent, Image image,
            Rectangle screenStartPosition, String animationType, int animateStepCount) {
        try {
            // Stops animations already running on this host; destroy removes entries from
            // s_currentAnimations during this iteration, and any exception thrown here is
            // swallowed so setup goes on.
            for (CaptureAndAnimateHeartBeatListener animation : s_currentAnimations
                    .values()) {
                if (animation.i_panel == renderImageComponent) {
                    animation.destroy();
                }
            }
        } catch (Throwable e) {
        }
        // Screen positions are converted by subtracting the parent's screen location; the host is
        // then set to fill its parent at (0, 0), so parent and host coordinates match. Example:
        // start (500, 300) with the parent at (400, 200) gives (100, 100).
        Point renderImageComponentPoint = renderImageComponent.getParent()
                .getLocationOnScreen();
        // A null layout keeps the explicit bounds set on the image panel.
        renderImageComponent.setLayout(null);
        renderImageComponent.setBounds(0, 0, renderImageComponent.getParent().getWidth(),
                renderImageComponent.getParent().getHeight());
        renderImageComponent.setVisible(true);
        if (animationType == null) {
            animationType = "hidetotop";
        }
        ImagePanel imagePanel = new ImagePanel(image, animationType);
        // Rotate and turn modes give the panel the whole host and place the image inside it, so
        // the transformed drawing has room. All other modes, shear included, size the panel to the
        // start rectangle with the image at (0, 0), so slides and shrinks are clipped to that
        // rectangle.
        if (animationType.startsWith("shrinkrotate") || animationType.startsWith("turn")) {
            imagePanel.setBounds(0, 0, renderImageComponent.getWidth(),
                    renderImageComponent.getHeight());
            imagePanel.setImageBounds(screenStartPosition.x - renderImageComponentPoint.x,
                    screenStartPosition.y - renderImageComponentPoint.y,
                    screenStartPosition.width, screenStartPosition.height);
        } else {
            imagePanel.setBounds(screenStartPosition.x - renderImageComponentPoint.x,
                    screenStartPosition.y - renderImageComponentPoint.y,
                    screenStartPosition.width, screenStartPosition.height);
            imagePanel.setImageBounds(0, 0, screenStartPosition.width,
                    screenStartPosition.height);
        }
        // Fog needs its color and base factor before the first paint; each fog variant starts at
        // 100 percent.
        if (animationType.equals("foglight")) {
            imagePanel.i_fogColor = Color.white;
            imagePanel.i_baseTransparencyFactor = 0.4f;
            imagePanel.setFogTransparency(100);
        }
        if (animationType.equals("fogdark")) {
            imagePanel.i_fogColor = Color.BLACK;
            imagePanel.i_baseTransparencyFactor = 0.2f;
            imagePanel.setFogTransparency(100);
        }
        if (animationType.startsWith("fog(")) {
            try {
                // fog(color, percent): the first argument gives the color and the second, through
                // decodeInt, the base factor in percent, so 50 gives 0.5. Any failure falls back
                // to the foglight settings.
                String[] args = ValueManager.decodeMethodParams(animationType);
                imagePanel.i_fogColor = ValueManager.decodeColor(args[0]);
                imagePanel.i_baseTransparencyFactor = (float) ValueManager.decodeInt(args[1], 10) / 100f;
                imagePanel.setFogTransparency(100);
            } catch (Throwable t) {
                imagePanel.i_fogColor = Color.white;
                imagePanel.i_baseTransparencyFactor = 0.4f;
                imagePanel.setFogTransparency(100);
            }
        }
        // Creating the listener is deferred. Its constructor captures the image bounds set above
        // as the start for the shrink modes and joins the heartbeat only when this queued task
        // runs.
        renderImageComponent.add(imagePanel);
        CCSwingUtil.invokeLater(new StartCaptureAndAnimateHeartBeatListener(
                renderImageComponent, imagePanel, animationType, animateStepCount));
    }

    /**
     * INTERNAL USE
     */
    static class StartCaptureAndAnimateHeartBeatListener implements Runnable {
        /**
         * Carries the arguments for the deferred listener creation made by iuoAnimateImage.
         */
        JPanel i_renderImageComponent;

        ImagePanel i_l;

        String i_animationType;

        int i_animateStepCount;

        public StartCaptureAndAnimateHeartBeatListener(JPanel renderImageComponent,
                ImagePanel l, String animationType, int animateStepCount) {
            i_renderImageComponent = renderImageComponent;
            i_l = l;
            i_animationType = animationType;
            i_animateStepCount = animateStepCount;
        }

        public void run() {
            // the listener registers itself at the heartbeat in its constructor
            new CaptureAndAnimateHeartBeatListener(
                    i_renderImageComponent, i_l, i_animationType, i_animateStepCount);
        }
    }

    /**
     * INTERNAL USE
     */
    public static void iuoHideComment(RenderCommentComponent comment) {
        // Delegates directly; unlike iuoShowComment, it does not reset the last-shown reference or
        // text.
        comment.hideComment();
    }
}
