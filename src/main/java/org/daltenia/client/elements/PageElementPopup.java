/*
 * Shows a page element's child content in its own top-level window, either a MyDialog or a
 * MyFrame, and drives both through the IDialogOrFrame interface held in m_dialog. The window is
 * built lazily by createDialogIfNotExists, on the first call to getContainer, getComponent,
 * getDialog or applyComponentData; that step picks the owner window, the modality and the probable
 * caller, then registers the popup with the page. applyComponentData then pushes changed
 * attributes to the window, guarded by the m_change flags, and positions the window once;
 * registerComponent schedules makeDialogVisible. destroyElement unregisters the popup, returns
 * focus to the caller and disposes the window, with an optional fade-out. notifyCallServer reports
 * the bounds back, and the static s_pageElementManagingNextPopup hands a combo field over to
 * whichever popup is sized next.
 */
package org.daltenia.client.elements;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.util.Stack;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JRootPane;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.impl.AnimatedPane;
import org.daltenia.client.controls.impl.BlockingGlassPane;
import org.daltenia.client.controls.impl.FlatDialog;
import org.daltenia.client.controls.impl.FlatFrame;
import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.PaintPanel;
import org.daltenia.client.controls.layout.FlexLayout;
import org.daltenia.client.controls.util.CCFocusManagement;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.CCWindowOpacityManager;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DefaultWindowListener;
import org.daltenia.client.controls.util.FocusDrawers;
import org.daltenia.client.controls.util.IRenderComment;
import org.daltenia.client.controls.util.PopupPositioner;
import org.daltenia.client.controls.util.RenderCommentComponent;
import org.daltenia.client.controls.util.RenderCommentManager;
import org.daltenia.client.elements.impl.COMBOFIELDElement;
import org.daltenia.client.elements.impl.MODELESSPOPUPElement;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;

public abstract class PageElementPopup extends PageElementContainer
{
    /**
     * Common surface of MyDialog and MyFrame, so the popup code can drive either kind of window
     * through the single field m_dialog. Both inner classes implement the owner, caller,
     * managing-element, destroyDialog, window-state and isDestroyed members themselves. Many other
     * members match the usual java.awt.Window and Swing window method signatures.
     */
    static public interface IDialogOrFrame
    {
        public void setVisible(boolean b);

        public void setResizable(boolean b);

        public Component add(Component component);

        public Component addContentComponent(Component component);

        public void setBackground(Color color);

        public void addWindowListener(WindowListener windowListener);

        public void setIconImage(Image image);

        public void setSize(int width, int height);

        /**
         * Returns the element last set through setPageElemenManagingThisPopup. It is null when
         * nothing was set or once the link has been cleared with null.
         */
        public PageElement getPageElementManagingThisPopup();

        public void setLocation(int x, int y);

        /**
         * The probable owner is the window chosen in createDialogIfNotExists. It serves as the
         * fallback origin in getLocationOnScreen and as the window brought to front by FocusSetter
         * on close.
         */
        public void setProbableOwner(Window owner);

        /**
         * The probable caller is the component the popup was most likely opened from. It picks the
         * screen used for placement and gets the focus back when the popup is destroyed.
         */
        public void setProbableCaller(Component caller);

        public Component getProbableCaller();

        public Window getProbableOwner();

        public void toFront();

        /**
         * Both implementations cast a non-null pe to COMBOFIELDElement, so only combo field
         * elements, or null, may be passed here.
         */
        public void setPageElemenManagingThisPopup(
                PageElement pe,
                String caller);

        public Rectangle getBounds();

        public boolean isVisible();

        public void setBounds(
                int x,
                int y,
                int width,
                int height);

        public void setBounds(Rectangle rect);

        public JRootPane getRootPane();

        /**
         * Only cuts the links to the managing element, the owner and the caller, and unassigns the
         * combo field. It does not hide or dispose the window; destroyElement does that afterwards
         * through disposeWindow.
         */
        public void destroyDialog();

        public void removeAll();

        public void dispose();

        public int getX();

        public int getY();

        public int getWidth();

        public int getHeight();

        public void setDefaultCloseOperation(int i);

        public void setGlassPane(Component glassPane);

        public void setUndecorated(boolean undecorated);

        public void setTitle(String title);

        public void requestFocus();

        public void setFocusable(boolean focusable);

        public void setAlwaysOnTop(boolean value);

        public Window getOwner();

        /**
         * relayout uses these bounds as the size of the content container.
         */
        public Rectangle getRootPaneBounds();

        /**
         * Frames return their extended frame state here. Dialogs return 0 and ignore
         * setWindowState.
         */
        public int getWindowState();

        public void setWindowState(int i);

        /**
         * Both implementations report true once dispose has nulled their focus drawers.
         */
        public boolean isDestroyed();
    }

    /**
     * Dialog-based popup window. All background-paint and focus-border settings are forwarded to
     * the enclosing popup's m_animatedPane. That pane therefore has to exist before those methods
     * run, and createDialogIfNotExists builds it before it constructs the dialog.
     */
    public class MyDialog extends FlatDialog implements
            IBgpaint,
            IRenderComment,
            IDialogOrFrame
    {
        /**
         * Set by createDialogIfNotExists and cleared to null by destroyDialog.
         */
        Window i_probableOwner;

        /**
         * Used by applyComponentData to pick the screen and the placement, and by destroyElement
         * to return the focus.
         */
        Component i_probableCaller;

        /**
         * This is the active link to a managing combo field. MyWindowFocusListener clears it with
         * null after it has forwarded the focus once.
         */
        PageElement i_pageElementManagingThisPopup;

        /**
         * Keeps the managing element after the active link has been cleared, so that destroyDialog
         * can still unassign the combo field from this popup.
         */
        PageElement i_pageElementManagingThisPopupForClose;

        /**
         * Layer that renderComment fills with text and shows. dispose destroys it.
         */
        RenderCommentComponent i_commentUH;

        /**
         * Surface for animateImage. Its images are loaded through the enclosing popup's page.
         */
        PaintPanel i_animationComponent;

        /**
         * dispose sets this to null, and isDestroyed treats null as the destroyed marker. The
         * focus methods check for null so that they do nothing after dispose.
         */
        FocusDrawers i_focusDrawers;

        /**
         * The constructor sets focus traversal to the shared container policy and makes the dialog
         * its own policy provider. It then adds the comment and animation layers and a focus
         * listener that either forwards focus to a managing element or closes other popups that
         * close on a click outside.
         */
        public MyDialog(
                Window owner,
                java.awt.Dialog.ModalityType modalityType)
        {
            super(
                    owner,
                    modalityType);
            setFocusTraversalPolicy(CCFocusManagement.getContainerPolicy());
            setFocusTraversalPolicyProvider(true);
            i_focusDrawers = new FocusDrawers(this);
            i_commentUH = new RenderCommentComponent(this);
            add(i_commentUH);
            i_animationComponent = new PaintPanel();
            // PageElementPopup.this is the enclosing popup, so a MyDialog can only be created from
            // a PageElementPopup instance.
            i_animationComponent.setImageLoader(PageElementPopup.this.getPage());
            add(i_animationComponent);
            this.addWindowFocusListener(new MyWindowFocusListener());
        }

        /**
         * This and the IBgpaint accessors below have no state of their own; they read and write
         * the enclosing popup's animated pane.
         */
        public boolean checkIfDefaultShading()
        {
            return m_animatedPane.checkIfDefaultShading();
        }

        @Override
        public String getBgpaint()
        {
            return m_animatedPane.getBgpaint();
        }

        @Override
        public String getPostBgpaint()
        {
            return m_animatedPane.getPostBgpaint();
        }

        @Override
        public String getPreBgpaint()
        {
            return m_animatedPane.getPreBgpaint();
        }

        @Override
        public void setBgpaint(String value)
        {
            m_animatedPane.setBgpaint(value);
        }

        @Override
        public void setPostBgpaint(String value)
        {
            m_animatedPane.setPostBgpaint(value);
        }

        @Override
        public void setPreBgpaint(String value)
        {
            m_animatedPane.setPreBgpaint(value);
        }

        public void setDrawFocusBorder(boolean value)
        {
            m_animatedPane.setDrawFocusBorder(value);
        }

        public boolean checkIfToDrawFocusBorder()
        {
            return m_animatedPane.checkIfToDrawFocusBorder();
        }

        /**
         * The setters and getters below only store and return the references; the enclosing popup
         * decides what they are set to.
         */
        @Override
        public void setProbableOwner(Window probableOwner)
        {
            i_probableOwner = probableOwner;
        }

        @Override
        public void setProbableCaller(Component caller)
        {
            i_probableCaller = caller;
        }

        @Override
        public Component getProbableCaller()
        {
            return i_probableCaller;
        }

        @Override
        public Window getProbableOwner()
        {
            return i_probableOwner;
        }

        /**
         * A non-null pe must be a COMBOFIELDElement because of the cast. The combo field is told
         * about m_this, which is the enclosing popup element and not this dialog. Passing null
         * clears only the active link; the stored copy for closing is kept.
         */
        @Override
        public void setPageElemenManagingThisPopup(
                PageElement pe,
                String caller)
        {
            if (pe != null)
                ((COMBOFIELDElement) pe).setCurrentlyAssignedPopupElement(m_this);
            // Set after the combo field has been notified, so a failed cast leaves the old link in
            // place.
            i_pageElementManagingThisPopup = pe;
            if (pe != null)
                // the second element is a store of the element so that it can be unassigned on the destroying of the window later
                // to allow the unassigning this is not set to null...
                i_pageElementManagingThisPopupForClose = pe;
        }

        @Override
        public PageElement getPageElementManagingThisPopup()
        {
            return i_pageElementManagingThisPopup;
        }

        /**
         * Unassigns through the stored copy, because MyWindowFocusListener may already have set
         * the active link to null. The owner and caller are nulled, so destroyElement must read
         * them before it calls this method.
         */
        @Override
        public void destroyDialog()
        {
            if (i_pageElementManagingThisPopupForClose != null)
                // this removes the origin link between the page element and this dialog
                ((COMBOFIELDElement) i_pageElementManagingThisPopupForClose).unsetCurrentlyAssignedPopupElement(m_this);
            i_pageElementManagingThisPopup = null;
            i_probableOwner = null;
            i_probableCaller = null;
        }

        /**
         * The text is set before the manager shows the layer, so the layer can be laid out with
         * the new text next to the reference component.
         */
        @Override
        public void renderComment(
                String comment,
                Component reference)
        {
            i_commentUH.setText(comment);
            RenderCommentManager.iuoShowComment(
                    reference,
                    i_commentUH);
        }

        @Override
        public void hideComment()
        {
            RenderCommentManager.iuoHideComment(i_commentUH);
        }

        /**
         * Forwards the image, its screen rectangle, the animation type and the step count to the
         * comment manager, which plays the animation on the dialog's own animation layer.
         */
        @Override
        public void animateImage(
                Image image,
                Rectangle screenPos,
                String animationType,
                int animateStepCount)
        {
            RenderCommentManager.iuoAnimateImage(
                    i_animationComponent,
                    image,
                    screenPos,
                    animationType,
                    animateStepCount);
        }

        @Override
        public void hideFocusAroundComponent(PageElement pageElement)
        {
            if (i_focusDrawers != null)
                i_focusDrawers.hideFocus();
        }

        @Override
        public void showFocusAroundComponent(PageElement pageElement)
        {
            // pageElement must not be null here; only the component it returns is passed on to the
            // drawers.
            if (i_focusDrawers != null)
                i_focusDrawers.showFocus(pageElement.getComponent());
        }

        /**
         * AWT throws IllegalComponentStateException when a window is not yet showing. In that case
         * the position is guessed from the probable owner: an owner at (100, 50) and a dialog with
         * getX/getY of (20, 30) gives (120, 80).
         */
        @Override
        public Point getLocationOnScreen()
        {
            try
            {
                return super.getLocationOnScreen();
            }
            catch (Throwable t)
            {
                CLog.L.log(
                        CLog.LL_INF,
                        "Location on screen not yet available - best guessing...");
                try
                {
                    // Throws when the owner is null or not showing itself; the inner catch then
                    // takes over.
                    Point parentLocation = i_probableOwner.getLocationOnScreen();
                    Point result = new Point(
                            parentLocation.x + getX(),
                            parentLocation.y + getY());
                    return result;
                }
                catch (Throwable th)
                {
                    CLog.L.log(
                            CLog.LL_ERR,
                            "Could not guess location " + th.getMessage());
                    // Last resort, when neither the dialog nor its owner can report a screen
                    // position.
                    return new Point(
                            150,
                            150);
                }
            }
        }

        /**
         * A dialog has no extended state, so it always reports 0, which equals Frame.NORMAL.
         * notifyCallServer therefore sends 0 for every dialog popup.
         */
        public int getWindowState()
        {
            return 0;
        }

        /**
         * Intentionally ignores the value, because dialogs cannot be maximized or iconified
         * through an extended state.
         */
        public void setWindowState(int value)
        {

        }

        /**
         * The window is disposed first and the helper layers afterwards. The helpers are then
         * nulled, so isDestroyed reports true and a second call skips the destroy calls.
         */
        @Override
        public void dispose()
        {
            super.dispose();
            if (i_commentUH != null)
                i_commentUH.destroy();
            if (i_focusDrawers != null)
                i_focusDrawers.destroy();
            i_commentUH = null;
            i_focusDrawers = null;
        }

        /**
         * Only the focus drawers field is checked, so the result becomes true exactly when dispose
         * has run.
         */
        public boolean isDestroyed()
        {
            if (i_focusDrawers == null)
                return true;
            return false;
        }
    }

    /**
     * Frame-based counterpart of MyDialog. createDialogIfNotExists uses it only for modeless
     * popups with openasframe set. It is created without an owner window, so the probable owner is
     * used only as a placement and focus reference.
     */
    public class MyFrame extends FlatFrame implements
            IBgpaint,
            IRenderComment,
            IDialogOrFrame
    {
        Window i_probableOwner;

        Component i_probableCaller;

        PageElement i_pageElementManagingThisPopup;

        PageElement i_pageElementManagingThisPopupForClose;

        RenderCommentComponent i_commentUH;

        PaintPanel i_animationComponent;

        FocusDrawers i_focusDrawers;

        /**
         * Same setup as the MyDialog constructor: a shared focus policy, comment and animation
         * layers, and the window focus listener.
         */
        public MyFrame()
        {
            super();
            setFocusTraversalPolicy(CCFocusManagement.getContainerPolicy());
            setFocusTraversalPolicyProvider(true);
            i_focusDrawers = new FocusDrawers(this);
            i_commentUH = new RenderCommentComponent(this);
            add(i_commentUH);
            i_animationComponent = new PaintPanel();
            // Images for animations are loaded through the enclosing popup's page, as in MyDialog.
            i_animationComponent.setImageLoader(PageElementPopup.this.getPage());
            add(i_animationComponent);
            this.addWindowFocusListener(new MyWindowFocusListener());
        }

        /**
         * The paint and focus-border accessors forward to the enclosing popup's animated pane,
         * exactly as in MyDialog.
         */
        public boolean checkIfDefaultShading()
        {
            return m_animatedPane.checkIfDefaultShading();
        }

        @Override
        public String getBgpaint()
        {
            return m_animatedPane.getBgpaint();
        }

        @Override
        public String getPostBgpaint()
        {
            return m_animatedPane.getPostBgpaint();
        }

        @Override
        public String getPreBgpaint()
        {
            return m_animatedPane.getPreBgpaint();
        }

        @Override
        public void setBgpaint(String value)
        {
            m_animatedPane.setBgpaint(value);
        }

        @Override
        public void setPostBgpaint(String value)
        {
            m_animatedPane.setPostBgpaint(value);
        }

        @Override
        public void setPreBgpaint(String value)
        {
            m_animatedPane.setPreBgpaint(value);
        }

        public void setDrawFocusBorder(boolean value)
        {
            m_animatedPane.setDrawFocusBorder(value);
        }

        public boolean checkIfToDrawFocusBorder()
        {
            return m_animatedPane.checkIfToDrawFocusBorder();
        }

        @Override
        public void setProbableOwner(Window probableOwner)
        {
            i_probableOwner = probableOwner;
        }

        @Override
        public void setProbableCaller(Component caller)
        {
            i_probableCaller = caller;
        }

        @Override
        public Component getProbableCaller()
        {
            return i_probableCaller;
        }

        @Override
        public Window getProbableOwner()
        {
            return i_probableOwner;
        }

        /**
         * Same rules as in MyDialog: a non-null pe must be a COMBOFIELDElement, and only a
         * non-null pe updates the stored copy used on close.
         */
        @Override
        public void setPageElemenManagingThisPopup(
                PageElement pe,
                String caller)
        {
            if (pe != null)
                ((COMBOFIELDElement) pe).setCurrentlyAssignedPopupElement(m_this);
            i_pageElementManagingThisPopup = pe;
            if (pe != null)
                // the second element is a store of the element so that it can be unassigned on the destroying of the window later
                // to allow the unassigning this is not set to null...
                i_pageElementManagingThisPopupForClose = pe;
        }

        @Override
        public PageElement getPageElementManagingThisPopup()
        {
            return i_pageElementManagingThisPopup;
        }

        /**
         * Unassigns the combo field through the stored copy and clears the links. The frame stays
         * open until destroyElement disposes it.
         */
        @Override
        public void destroyDialog()
        {
            if (i_pageElementManagingThisPopupForClose != null)
                // this removes the origin link between the page element and this dialog
                ((COMBOFIELDElement) i_pageElementManagingThisPopupForClose).unsetCurrentlyAssignedPopupElement(m_this);
            i_pageElementManagingThisPopup = null;
            i_probableOwner = null;
            i_probableCaller = null;
        }

        @Override
        public void renderComment(
                String comment,
                Component reference)
        {
            i_commentUH.setText(comment);
            RenderCommentManager.iuoShowComment(
                    reference,
                    i_commentUH);
        }

        @Override
        public void hideComment()
        {
            RenderCommentManager.iuoHideComment(i_commentUH);
        }

        @Override
        public void animateImage(
                Image image,
                Rectangle screenPos,
                String animationType,
                int animateStepCount)
        {
            RenderCommentManager.iuoAnimateImage(
                    i_animationComponent,
                    image,
                    screenPos,
                    animationType,
                    animateStepCount);
        }

        @Override
        public void hideFocusAroundComponent(PageElement pageElement)
        {
            if (i_focusDrawers != null)
                i_focusDrawers.hideFocus();
        }

        @Override
        public void showFocusAroundComponent(PageElement pageElement)
        {
            if (i_focusDrawers != null)
                i_focusDrawers.showFocus(pageElement.getComponent());
        }

        /**
         * An iconified frame is restored to NORMAL and raised before the focus request, so that
         * the request goes to a frame that is on screen.
         */
        @Override
        public void requestFocus()
        {
            // Only ICONIFIED is handled; a maximized frame keeps its extended state.
            if (getState() == Frame.ICONIFIED)
            {
                setState(Frame.NORMAL);
            }
            super.toFront();
            super.requestFocus();
        }

        /**
         * Same fallback chain as MyDialog: the real screen position, then the owner's position
         * plus getX/getY, then the fixed point (150, 150).
         */
        @Override
        public Point getLocationOnScreen()
        {
            try
            {
                return super.getLocationOnScreen();
            }
            catch (Throwable t)
            {
                CLog.L.log(
                        CLog.LL_INF,
                        "Location on screen not yet available - best guessing...");
                try
                {
                    Point parentLocation = i_probableOwner.getLocationOnScreen();
                    Point result = new Point(
                            parentLocation.x + getX(),
                            parentLocation.y + getY());
                    return result;
                }
                catch (Throwable th)
                {
                    CLog.L.log(
                            CLog.LL_ERR,
                            "Could not guess location " + th.getMessage());
                    return new Point(
                            150,
                            150);
                }
            }
        }

        /**
         * The extended state of the frame, for example Frame.MAXIMIZED_BOTH. notifyCallServer
         * sends it as the windowstate, and createDialogIfNotExists applies the server value
         * through setWindowState.
         */
        public int getWindowState()
        {
            return super.getExtendedState();
        }

        public void setWindowState(int value)
        {
            super.setExtendedState(value);
        }

        /**
         * Same order as in MyDialog: dispose the window, destroy the layers, then null them so
         * isDestroyed turns true.
         */
        @Override
        public void dispose()
        {
            super.dispose();
            if (i_commentUH != null)
                i_commentUH.destroy();
            if (i_focusDrawers != null)
                i_focusDrawers.destroy();
            i_commentUH = null;
            i_focusDrawers = null;
        }

        public boolean isDestroyed()
        {
            if (i_focusDrawers == null)
                return true;
            return false;
        }
    }

    /**
     * Icon for dialog windows that have no image attribute. It is loaded once, when the class is
     * initialised.
     */
    static final Image NOTHING = (new SwingClassloaderReader()).readImage(
            "org/daltenia/client/resources/nothing.png",
            true).getImage();

    /**
     * Icon for frame windows that have no image attribute.
     */
    static final Image FRAME = (new SwingClassloaderReader()).readImage(
            "org/daltenia/client/resources/icon_popup.png",
            true).getImage();

    /**
     * Curtain color used by DialogWorker for the flash shown when a popup appears.
     */
    static final Color CURTAIN_COLOR = ValueManager.decodeColor("#8080A030");

    /**
     * A static handoff shared by all popups. The first popup that runs its initial positioning in
     * applyComponentData links itself to this element and resets the field to null, so each value
     * is used once.
     */
    static PageElement s_pageElementManagingNextPopup = null;

    // the page element passed here is connected as managing element to the next popup that is sized
    static public void setPageElementManagingNextPopup(PageElement pageElement)
    {
        s_pageElementManagingNextPopup = pageElement;
    }

    static public interface ISizingExit
    {
        public Dimension recalculateSize(
                PageElementPopup popup,
                IDialogOrFrame dialog,
                int width,
                int height);
    }

    /**
     * When null, the width and height computed in applyComponentData are used unchanged.
     */
    static ISizingExit s_sizingExit;

    /**
     * Static, so the exit set here applies to the first sizing of every popup created afterwards.
     */
    static public void initializeSizingExit(ISizingExit sizingExit)
    {
        s_sizingExit = sizingExit;
    }

    /**
     * Lets inner classes and anonymous runnables refer to the popup element, since this inside
     * them is the inner object.
     */
    PageElementPopup m_this = this;

    /**
     * Null until createDialogIfNotExists runs and null again after destroyElement. The deferred
     * runnables check it before use for that reason.
     */
    IDialogOrFrame m_dialog;

    /**
     * Holds the FlexContainer that getContainer returns. It is created in createDialogIfNotExists
     * and nulled in destroyElement.
     */
    AnimatedPane m_animatedPane;

    /**
     * False until the first applyComponentData. The first call does the full size-and-position
     * pass; later calls only resize when width or height changed.
     */
    boolean m_alreadySized = false;

    /**
     * Installed as the window's glass pane and registered with the page, so the page can block
     * this popup together with its other windows.
     */
    BlockingGlassPane m_blockingGlassPane = new BlockingGlassPane();

    String m_popupid;

    /**
     * Id handed to getPage().getPopupForId in createDialogIfNotExists; the window of the popup
     * found becomes this popup's owner.
     */
    String m_popupowner;

    String m_title;

    /**
     * Raw size strings. applyComponentData decodes them with a default of 200. The value "0" asks
     * for the size to come from the packed content, and registerComponent compares against that
     * exact string.
     */
    String m_width;

    String m_height;

    /**
     * A sentinel for left or top meaning centered in the sizing base window. setLeft and setTop
     * skip scaling for it so the value stays recognisable.
     */
    static int POS_CENTER = 999999;

    /**
     * Integer.MIN_VALUE means no position was given. applyComponentData then lets PopupPositioner
     * compute the position, or centers the popup when its caller is a window.
     */
    int m_left = Integer.MIN_VALUE;

    int m_top = Integer.MIN_VALUE;

    /**
     * Opacity in percent. Integer.MIN_VALUE, meaning not set or not decodable, is treated as 100
     * both when it is applied and in DialogCloser.
     */
    int m_opacity = Integer.MIN_VALUE;

    /**
     * Together with the global animation switch, selects the DialogCloser fade-out in
     * disposeWindow.
     */
    boolean m_withanimation = false;

    /**
     * A prefixed reference such as "idbottom:" followed by an element id, or "centered:".
     * findLefttopReferencePoint turns it into the popup's screen position.
     */
    String m_lefttopreference = null;

    /**
     * Compared as the exact string "true" in the sizing code, so only that spelling counts as
     * undecorated when insets are added.
     */
    String m_undecorated;

    String m_image;

    String m_background;

    String m_bgpaint;

    /**
     * Honoured only when the modality is MODELESS; otherwise a dialog is created anyway.
     */
    boolean m_openasframe = false;

    boolean m_ismaximized = false;

    boolean m_closeonmouseexit = false;

    boolean m_closeonclickoutside = false;

    /**
     * Change flags. Setters raise them and applyComponentData clears them when it applies the
     * value, so each window property is touched only after its attribute changed.
     */
    boolean m_changeUndecorated;

    boolean m_changeTitle;

    /**
     * Starts true, so the first applyComponentData always sets an icon, even when no image
     * attribute arrives.
     */
    boolean m_changeImage = true;

    boolean m_changeBackground;

    boolean m_changeBgpaint;

    boolean m_changeIsmaximized;

    boolean m_changeOpacity;

    boolean m_changeLeft = false;

    boolean m_changeTop = false;

    boolean m_changeWidth = false;

    boolean m_changeHeight = false;

    /**
     * When true, destroyElement does not queue a FocusSetter for the caller. It is set when the
     * caller is a window, when the causing component lies outside a popup owner, or by
     * processWindowClosedWithoutSettingFocus.
     */
    boolean m_avoidFocusSettingWhenClosing = false;

    /**
     * True keeps the page's owning dialog as owner. False, without popupowner, uses the window
     * that contains the component which triggered the popup.
     */
    boolean m_startfromrootwindow = true;

    /**
     * When true, FocusSetter returns at once and the opener gets neither a toFront nor the focus
     * after closing.
     */
    boolean m_avoidfocussingofopener = false;

    /**
     * When true, focusDialogOrCaller sends the focus back to the probable caller after the popup
     * is shown.
     */
    boolean m_avoidfocussingofpopup = false;

    /**
     * Makes applyComponentData call toFront only on its first run.
     */
    boolean m_isNewlyCreated = true;

    /**
     * Set first thing in destroyElement. Deferred runnables and windowClosed check it so that they
     * do not act on, or report, a popup the server already removed.
     */
    boolean m_isDestroyed = false;

    boolean m_firstNotifyPageUpdate = true;

    /**
     * Decoded from the windowstate attribute and applied once, when the window is created.
     */
    int m_windowstate = Frame.NORMAL;

    /**
     * The bounds last reported to the server, in scaled units. The first applyComponentData skips
     * positioning when the server sends these exact values back. The -1 values stand for nothing
     * reported yet.
     */
    Rectangle m_lastSentRectangle = new Rectangle(
            -1,
            -1,
            -1,
            -1);

    /**
     * Bounds saved by maximize before the window fills the screen. They are restored and cleared
     * when ismaximized turns false.
     */
    Rectangle m_lastRectangleBeforeMaximize;

    /**
     * The origin for left/top values both ways: the position applied in applyComponentData and the
     * position reported in notifyCallServer. It starts as the owner and is replaced by the page's
     * owning dialog if it is not showing.
     */
    Window m_sizingBaseWindow = null;

    /**
     * Element that findComponentTriggeringPopup associated with this popup. destroyElement clears
     * the association only if that element still points to this popup.
     */
    PageElement m_associatedPageElement = null;

    /**
     * Extra width and height added to a packed content size for decorated windows. It is static,
     * so registerComponent's measured value replaces the default for all later popups.
     */
    static Dimension DECORATEDPOPUPINSETS = new Dimension(
            16,
            36);

    public PageElementPopup()
    {
    }

    /**
     * A missing or undecodable value falls back to Frame.NORMAL.
     */
    public void setWindowstate(String value)
    {
        m_windowstate = ValueManager.decodeInt(
                value,
                Frame.NORMAL);
    }

    /**
     * Returns the configured state, not the live state of the window.
     */
    public String getWindowstate()
    {
        return "" + m_windowstate;
    }

    public void setPopupid(String value)
    {
        m_popupid = value;
    }

    public String getPopupid()
    {
        return m_popupid;
    }

    public void setPopupowner(String value)
    {
        m_popupowner = value;
    }

    public String getPopupowner()
    {
        return m_popupowner;
    }

    /**
     * A null title is turned into an empty string when it is applied.
     */
    public void setTitle(String value)
    {
        m_title = value;
        m_changeTitle = true;
    }

    public String getTitle()
    {
        return m_title;
    }

    /**
     * maximize applies this later and only once per change, waiting until the window is visible.
     */
    public void setIsmaximized(String value)
    {
        m_ismaximized = ValueManager.decodeBoolean(
                value,
                false);
        m_changeIsmaximized = true;
    }

    public String getIsmaximized()
    {
        return "" + m_ismaximized;
    }

    /**
     * Defaults to true when the value cannot be decoded.
     */
    public void setStartfromrootwindow(String value)
    {
        m_startfromrootwindow = ValueManager.decodeBoolean(
                value,
                true);
    }

    public String getStartfromrootwindow()
    {
        return "" + m_startfromrootwindow;
    }

    /**
     * Read only during the first positioning in applyComponentData.
     */
    public void setLefttopreference(String value)
    {
        m_lefttopreference = value;
    }

    public String getLefttopreference()
    {
        return m_lefttopreference;
    }

    public void setAvoidfocussingofopener(String value)
    {
        m_avoidfocussingofopener = ValueManager.decodeBoolean(
                value,
                false);
    }

    public String getAvoidfocussingofopener()
    {
        return "" + m_avoidfocussingofopener;
    }

    /**
     * An undecodable value becomes Integer.MIN_VALUE, which is later applied as 100 percent.
     */
    public void setOpacity(String value)
    {
        m_opacity = ValueManager.decodeInt(
                value,
                Integer.MIN_VALUE);
        m_changeOpacity = true;
    }

    public String getOpacity()
    {
        return "" + m_opacity;
    }

    /**
     * Defaults to false, so a popup closes without a fade unless this is set.
     */
    public void setWithanimation(String value)
    {
        m_withanimation = ValueManager.decodeBoolean(
                value,
                false);
    }

    public String getWithanimation()
    {
        return "" + m_withanimation;
    }

    public void setAvoidfocussingofpopup(String value)
    {
        m_avoidfocussingofpopup = ValueManager.decodeBoolean(
                value,
                false);
    }

    public String getAvoidfocussingofpopup()
    {
        return "" + m_avoidfocussingofpopup;
    }

    /**
     * Width and height keep the raw string so that "0" can be told apart from a decoded size.
     */
    public void setWidth(String value)
    {
        m_width = value;
        m_changeWidth = true;
    }

    public String getWidth()
    {
        return m_width;
    }

    public String getHeight()
    {
        return m_height;
    }

    public void setHeight(String height)
    {
        m_height = height;
        m_changeHeight = true;
    }

    public String getLeft()
    {
        return "" + m_left;
    }

    /**
     * A missing or undecodable value decodes to 0, not to Integer.MIN_VALUE, so once setLeft is
     * called the position counts as given. The result is scaled like other sizes, except for
     * POS_CENTER: "999999" stays centered, while "50" becomes the scaled value of 50.
     */
    public void setLeft(String left)
    {
        m_left = ValueManager.decodeInt(
                left,
                0);
        // Negative values are allowed, so a popup can be placed left of or above the sizing base
        // window.
        if (m_left != POS_CENTER)
            m_left = Scale.calculateScaledSizeAllowingNegativeValues(m_left);
        m_changeLeft = true;
    }

    public String getTop()
    {
        return "" + m_top;
    }

    /**
     * Same decoding and scaling as setLeft, with POS_CENTER kept unscaled.
     */
    public void setTop(String top)
    {
        m_top = ValueManager.decodeInt(
                top,
                0);
        if (m_top != POS_CENTER)
            m_top = Scale.calculateScaledSizeAllowingNegativeValues(m_top);
        m_changeTop = true;
    }

    public void setUndecorated(String value)
    {
        m_undecorated = value;
        m_changeUndecorated = true;
    }

    public String getUndecorated()
    {
        return m_undecorated;
    }

    /**
     * Raising m_changeImage makes applyComponentData load the new icon through the page.
     */
    public void setImage(String value)
    {
        m_image = value;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    public void setOpened(String value)
    {
    }

    /**
     * Only decides between MyFrame and MyDialog when the window is first built. Changing it later
     * has no effect on an existing window.
     */
    public void setOpenasframe(String value)
    {
        m_openasframe = ValueManager.decodeBoolean(
                value,
                false);
    }

    public String getOpenasframe()
    {
        return "" + m_openasframe;
    }

    /**
     * A true value also makes createDialogIfNotExists set the page's ignore flag for closing modal
     * popups by a click outside.
     */
    public void setCloseonclickoutside(String value)
    {
        m_closeonclickoutside = ValueManager.decodeBoolean(
                value,
                false);
    }

    public String getCloseonclickoutside()
    {
        return "" + m_closeonclickoutside;
    }

    public boolean getCloseonclickoutsideBoolean()
    {
        return m_closeonclickoutside;
    }

    /**
     * Evaluated in reactOnEvent on the mouse exit event.
     */
    public void setCloseonmouseexit(String value)
    {
        m_closeonmouseexit = ValueManager.decodeBoolean(
                value,
                false);
    }

    public String getCloseonmouseexit()
    {
        return "" + m_closeonmouseexit;
    }

    public boolean getCloseonmouseexitBoolean()
    {
        return m_closeonmouseexit;
    }

    /**
     * Any call may build the window and register the popup with the page as a side effect.
     */
    @Override
    public FlexContainer getContainer()
    {
        createDialogIfNotExists();
        return m_animatedPane.getContainer();
    }

    /**
     * Returns the MyDialog or MyFrame itself as the popup's component.
     */
    @Override
    public Component getComponent()
    {
        createDialogIfNotExists();
        return (Component) m_dialog;
    }

    /**
     * Like getContainer, this builds the window on first use.
     */
    public IDialogOrFrame getDialog()
    {
        createDialogIfNotExists();
        return m_dialog;
    }

    /**
     * Orientation is applied to the window and its container in createDialogIfNotExists instead.
     */
    @Override
    public void applyComponentOrientation()
    {
    }

    /**
     * No component is created here; the window is built lazily by createDialogIfNotExists.
     */
    @Override
    public void createComponent()
    {
    }

    /**
     * m_dialog must already exist. The answer is false while a combo field still holds the active
     * link and true otherwise.
     */
    public boolean checkIfCanBeClosedByClickOutside()
    {
        // a popup that is managed by another page element is not closed by clicking outside
        if (m_dialog.getPageElementManagingThisPopup() != null)
        {
            boolean result = false;
            CLog.L.log(
                    CLog.LL_INF,
                    "PAGEELEMENTPOPUP: check if popup can be closed: "
                            + result);
            return result;
        }
        else
            return true;
    }

    /**
     * Returns at once if the window already exists. Otherwise the owner starts as the page's
     * owning dialog and is overridden by a popupowner's window, or by the triggering window when
     * startfromrootwindow is false. Next the modality is chosen, the pane is built, and a frame or
     * dialog is created. Last come the close handling, glass pane, page registrations, orientation
     * and window state.
     */
    public void createDialogIfNotExists()
    {
        Window owner = null;
        if (m_dialog != null)
            return;

        // Stops the page from closing modal popups by a click outside while this popup opens.
        // windowGainedFocus and destroyElement reset the flag.
        if (m_closeonclickoutside)
            getPage().setIgnoreCloseModalPopupsWithClickOutside(true);

        getPage().addNotifiedByPageUpdateElements(this);

        // The default owner, kept unless one of the cases below replaces it.
        owner = getPage().getOwningDialog();

        CLog.L.log(
                CLog.LL_INF,
                "Finding owner for popup (" + getId() + "," + getClass().getSimpleName() + ")");
        CLog.L.log(
                CLog.LL_INF,
                "    startfromrootwindow = " + m_startfromrootwindow);
        CLog.L.log(
                CLog.LL_INF,
                "    popupowner = " + m_popupowner);
        CLog.L.log(
                CLog.LL_INF,
                "    default owner = " + owner);
        // An unknown popupowner id, or a popup without a window, leaves the default owner
        // unchanged.
        if (m_popupowner != null)
        {
            // If the popupowner is indicated, check if there is a pop-up with this id.
            // In this case use its window as owner of this popup - otherwise
            // just use the current owner window as it has been found before
            PageElementPopup pep = getPage().getPopupForId(m_popupowner);
            if (pep != null)
            {
                CLog.L.log(
                        CLog.LL_INF,
                        "    found owner");
                Window pepOwner = (Window) pep.getDialog();
                // getDialog may create the window of the referenced popup if it does not exist
                // yet.
                if (pepOwner != null && pepOwner.isShowing())
                {
                    owner = pepOwner;
                    try
                    {
                        // If the component that caused the server call is not inside the new
                        // owner, focus is not returned to it on close. Any failure, such as there
                        // being no causing element, is ignored.
                        if (!checkIfComponentIsContainedInWindow(
                                getPage().getCausingPageElementCallServer().getComponent(),
                                owner))
                            m_avoidFocusSettingWhenClosing = true; // if the owner is not in hierachy 
                    }
                    catch (Throwable t)
                    {
                        // NOP
                    }
                }
                else if (pepOwner != null && pepOwner.isShowing() == false)
                {
                    // A hidden owner is still used; applyComponentData later swaps the sizing base
                    // window for the owning dialog if it is still not showing.
                    owner = pepOwner;
                    CLog.L.log(
                            CLog.LL_INF,
                            "    the owner exists but is not showing yet");
                }
                else
                {
                    // pepOwner is null here, so the default owner stays in place.
                    CLog.L.log(
                            CLog.LL_WAR,
                            "The popup owner is either null or not showing yet: " + pepOwner);
                }
            }
            else
            {
                CLog.L.log(
                        CLog.LL_INF,
                        "    NO owner found");
            }
        }

        // if the popup shall start from the owning window the default owner shall stay
        // (which was determined in the very beginning of this method)
        // if the popup shall start from the last active window, let's find this window now
        if (m_startfromrootwindow == false && m_popupowner == null)
        {
            CLog.L.log(
                    CLog.LL_INF,
                    "Trying to find window from which the popup was opened");
            // findWindowTriggeringPopup falls back to the owning dialog when no triggering window
            // can be found.
            owner = findWindowTriggeringPopup(getPage().getOwningDialog());
            CLog.L.log(
                    CLog.LL_INF,
                    "...now the owner is: " + owner);
        }

        // The subclass decides the modality. For example, a modal request with
        // s_avoidmodalpopupdialogs set and no popup window registered yet becomes MODELESS, while
        // a nested popup opened over an existing one keeps its modality.
        Dialog.ModalityType modalityType = defineModalityType();
        if (modalityType != Dialog.ModalityType.MODELESS && LocalClientConfiguration.s_avoidmodalpopupdialogs && getPage().getNumberOfPopupWindows() == 0)
            modalityType = Dialog.ModalityType.MODELESS;

        // The page is passed in both roles the pane needs. The name carries the popup's id.
        m_animatedPane = new AnimatedPane(
                getPage(),
                getPage(),
                "POPUP:" + getId());

        // A modal popup with openasframe set still gets a dialog, because only a modeless popup
        // can be a frame.
        if (modalityType == Dialog.ModalityType.MODELESS && m_openasframe)
        {
            CLog.L.log(
                    CLog.LL_INF,
                    "Opening FRAME " + getId());
            // in this case a frame will be opened
            m_dialog = new MyFrame();
        }
        else
        {
            CLog.L.log(
                    CLog.LL_INF,
                    "Opening DIALOG " + getId());
            // The owner may be null here when the page has no owning dialog.
            m_dialog = new MyDialog(
                    owner,
                    modalityType);
        }
        // Must come before the window becomes displayable, since AWT rejects setUndecorated on a
        // displayable window.
        if (LocalClientConfiguration.s_avoiddecoratedpopups)
            m_dialog.setUndecorated(true);
        // The animated pane becomes the window's content, and its container is what getContainer
        // returns.
        m_dialog.addContentComponent(m_animatedPane);

        // make sure the popup is not always on top
        try
        {
            // Errors are only logged; a platform that rejects alwaysOnTop still gets a working
            // popup.
            m_dialog.setAlwaysOnTop(false);
        }
        catch (Throwable t)
        {
            CLog.L.log(
                    CLog.LL_ERR,
                    "Error when settin alwaysOnTop",
                    t);
        }

        // The owner doubles as the origin for left/top placement and for the position reported to
        // the server.
        m_sizingBaseWindow = owner;

        m_dialog.setProbableOwner(owner);
        // Besides returning the caller, this links the popup with the causing page element through
        // setAssociatedPopup.
        Component probableCaller = findComponentTriggeringPopup(owner);
        CLog.L.log(
                CLog.LL_INF,
                "The probable caller of this popup is: " + probableCaller);
        m_dialog.setProbableCaller(probableCaller);
        // A window caller is also centered during the first positioning when no left/top was
        // given.
        if (probableCaller != null && probableCaller instanceof Window)
            m_avoidFocusSettingWhenClosing = true; // if the caller is a window then there shall be no focus setting

        // The close button does not close the window itself. MyWindowListener turns it into a
        // close(normal) request, and the window goes away only when the server destroys the popup.
        m_dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        m_dialog.addWindowListener(new MyWindowListener());
        // register for call server notifications
        getPage().addNotifiedByCallServerElements(this);
        // register for page update notifications
        getPage().addNotifiedByPageUpdateElements(this);
        // the glass pane of the popup is managed together with the other blocking glass panes of the page
        m_blockingGlassPane.unblock();
        // The glass pane is unblocked before it is installed, so a new popup starts out usable
        // until the page blocks it.
        m_dialog.setGlassPane(m_blockingGlassPane);
        // destroyElement removes the glass pane from the page again.
        getPage().addBlockingGlassPane(m_blockingGlassPane);
        // register the popup window and the popup at the page
        getPage().addPopupWindow((Window) m_dialog);
        getPage().addPopup(this);
        // Both the window and the content container get the current component orientation, which
        // matters for the idright/idleft references.
        ComponentOrientator.orientate((Component) m_dialog);
        ComponentOrientator.orientate(m_animatedPane.getContainer());
        // set the windowstate
        m_dialog.setWindowState(m_windowstate);

    }

    /**
     * Subclasses choose the modality. MODELESS enables the frame option, and for
     * MODELESSPOPUPElement it also enables the offset for stacked popups.
     */
    abstract protected Dialog.ModalityType defineModalityType();

    /**
     * The window is guaranteed to exist after createDialogIfNotExists. Then come undecorated,
     * title, opacity and icon, each only when flagged, followed by the resize or first-placement
     * pass, maximizing, and toFront on the first run.
     */
    @Override
    public void applyComponentData()
    {

        // The inherited data is applied before the window may be created, so the content elements
        // are already processed when it is built.
        super.applyComponentData();

        createDialogIfNotExists();

        // Skipped when the client configuration forces undecorated popups, so that the server
        // cannot turn the decoration back on.
        if (m_changeUndecorated)
        {
            m_changeUndecorated = false;
            boolean undecorated = ValueManager.decodeBoolean(
                    m_undecorated,
                    false);
            if (LocalClientConfiguration.s_avoiddecoratedpopups == false)
            {
                // AWT throws when the decoration of an already displayable window is changed. That
                // error is swallowed, so a later change only takes effect on a window that is not
                // yet displayable.
                try
                {
                    m_dialog.setUndecorated(undecorated);
                }
                catch (Throwable t)
                {

                }
            }
        }

        if (m_changeTitle)
        {
            m_changeTitle = false;
            if (m_title == null)
                m_title = "";
            m_dialog.setTitle(m_title);
        }

        // The percentage becomes a 0..1 float: 80 gives 0.8f. An unset value becomes 100 and is
        // applied as exactly 1.0f.
        if (m_changeOpacity)
        {
            m_changeOpacity = false;
            if (m_opacity == Integer.MIN_VALUE)
                m_opacity = 100;
            if (m_opacity == 100)
                CCWindowOpacityManager.setWindowOpacity(
                        (Window) m_dialog,
                        1.0f);
            else
                CCWindowOpacityManager.setWindowOpacity(
                        (Window) m_dialog,
                        m_opacity / (float) 100);
        }

        // The flag starts true, so a popup without an image still gets the NOTHING or FRAME icon
        // on the first apply.
        if (m_changeImage)
        {
            m_changeImage = false;
            if (m_image != null)
            {
                // The icon is loaded through the page, like other images of the page.
                ImageIcon ii = getPage().loadImageIcon(m_image);
                m_dialog.setIconImage(ii.getImage());
            }
            else
            {
                // java.awt.Dialog instances get the blank icon, and all other windows, the frames,
                // get the popup icon.
                if (m_dialog instanceof java.awt.Dialog)
                {
                    m_dialog.setIconImage(NOTHING);
                }
                else
                {
                    m_dialog.setIconImage(FRAME);
                }
            }
        }

        // sizing 
        int height = ValueManager.decodeSize(
                m_height,
                200);
        // Width and height fall back to 200 when missing or not decodable, and to the packed size
        // when zero.
        int width = ValueManager.decodeSize(
                m_width,
                200);

        // Resize path for popups that are already placed. A non-positive width or height takes the
        // packed content size plus the insets when decorated, at least 20 pixels. For example,
        // width "0" with packed content 300 wide and default insets gives 316. The position is
        // kept.
        if (m_alreadySized && (m_changeWidth || m_changeHeight))
        {
            // The bounds are cloned so that changing r does not alter a Rectangle the window might
            // still hold.
            Rectangle r = (Rectangle) m_dialog.getBounds().clone();
            Dimension dim = null;
            if (width <= 0 || height <= 0)
            {
                // The preferred size is cleared before measuring and set again to the new bounds
                // afterwards, so the measurement starts from the content rather than the old
                // preferred size.
                m_animatedPane.setPreferredSize(new Dimension(
                        Integer.MIN_VALUE,
                        Integer.MIN_VALUE));
                // dim is computed only when one side is non-positive, and only those sides read it
                // below.
                dim = getPackedPopupSize();
            }
            if (m_changeWidth)
            {
                r.width = width;
                if (r.width <= 0)
                {
                    r.width = dim.width;
                    // Insets are skipped only for the exact string "true"; any other value counts
                    // as decorated.
                    if (!"true".equals(m_undecorated))
                        r.width += DECORATEDPOPUPINSETS.width;
                }
            }
            if (m_changeHeight)
            {
                r.height = height;
                if (r.height <= 0)
                {
                    r.height = dim.height;
                    if (!"true".equals(m_undecorated))
                        r.height += DECORATEDPOPUPINSETS.height;
                }
            }
            // The 20-pixel floor keeps a packed popup with little or no content from shrinking to
            // nothing.
            if (width <= 0 || height <= 0)
            {
                if (r.width < 20)
                    r.width = 20;
                if (r.height < 20)
                    r.height = 20;
                m_animatedPane.setPreferredSize(new Dimension(
                        r.width,
                        r.height));
            }
            // setBounds keeps the current x and y, because the clone carried them over.
            m_dialog.setBounds(r);
            // Validation runs after the pending events, and the null check covers a popup
            // destroyed in between.
            CCSwingUtil.invokeMuchLater(new Runnable()
            {
                public void run()
                {
                    if (m_dialog != null)
                    {
                        m_dialog.getRootPane().validate();
                    }
                }
            });
        }

        // reset the change flags
        m_changeLeft = false;
        // left and top changes arriving after the first placement are dropped here; only width and
        // height trigger the resize above.
        m_changeTop = false;
        m_changeWidth = false;
        m_changeHeight = false;

        // The first placement runs once. Unlike the resize path, only an exact 0 in width or
        // height asks for the packed size.
        if (m_alreadySized == false)
        {
            m_alreadySized = true;
            // Example: with width "0" the packed width plus 16 default inset pixels is used, so
            // 300 content pixels become a 316-pixel window.
            if (width == 0 || height == 0)
            {
                Dimension dim = getPackedPopupSize();
                width = dim.width;
                height = dim.height;
                if (!"true".equals(m_undecorated))
                {
                    width += DECORATEDPOPUPINSETS.width;
                    height += DECORATEDPOPUPINSETS.height;
                }
            }
            // When the server returns exactly the scaled bounds notifyCallServer last sent, the
            // window is already where the client put it and is not moved.
            if (m_lastSentRectangle.x == Scale.calculateSize(m_left) && m_lastSentRectangle.y == Scale.calculateSize(m_top) && m_lastSentRectangle.width == Scale.calculateSize(width) && m_lastSentRectangle.height == Scale.calculateSize(height))
            {
                CLog.L.log(
                        CLog.LL_INF,
                        "Sizing not executed - same size as transferred to server");
            }
            else
            {
                CLog.L.log(
                        CLog.LL_INF,
                        "Sizing to be executed");

                // Special situation could be that the popup has been called from another
                // page element (e.g. from a combofieldelement). In this case the
                // page element that is the owner of the popup is going to be registered
                // within the dialog
                if (s_pageElementManagingNextPopup != null)
                {
                    CLog.L.log(
                            CLog.LL_INF,
                            "Connecting this popup with the managing element: " + s_pageElementManagingNextPopup.getClass().getName());
                    // The static handoff is consumed here, so only the first popup sized after
                    // setPageElementManagingNextPopup is linked.
                    setPageElemenManagingThisPopup(s_pageElementManagingNextPopup);
                    s_pageElementManagingNextPopup = null;
                }

                // fall back to the owning dialog if the sizing base window is not showing
                CLog.L.log(
                        CLog.LL_INF,
                        "m_sizingBaseWindow = " + m_sizingBaseWindow);
                // m_sizingBaseWindow must not be null at this point. If it is hidden, for example
                // a popup owner not shown yet, the page's owning dialog becomes the origin.
                if (!m_sizingBaseWindow.isShowing())
                {
                    CLog.L.log(
                            CLog.LL_WAR,
                            "m_sizingBaseWindow is NOT showing ==> replaced by the default window");
                    // This replacement is kept, so notifyCallServer also reports relative to the
                    // owning dialog afterwards.
                    m_sizingBaseWindow = getPage().getOwningDialog();
                    CLog.L.log(
                            CLog.LL_INF,
                            "m_sizingBaseWindow was changed, now = " + m_sizingBaseWindow);
                    CLog.L.log(
                            CLog.LL_INF,
                            "m_sizingBaseWindow is showing now?? result = " + m_sizingBaseWindow.isShowing());
                }

                // by default the graphic element that defines the screen is the screen of the owner window
                // it gets re-interpreted if the element that called the popup could be found.
                Rectangle gdRect = CCSwingUtil.findScreenRectForComponent(m_sizingBaseWindow);
                // The caller's screen wins over the base window's screen, so on multi-monitor
                // setups the popup appears next to where it was opened.
                if (m_dialog.getProbableCaller() != null)
                    if (m_dialog.getProbableCaller().isShowing())
                    {
                        // The screen that is now relevant for placement of the popup is the screen
                        // on which the probable caller of this popup is located. 
                        try
                        {
                            // Failures keep the base window's screen rectangle.
                            gdRect = CCSwingUtil.findScreenRectForComponent(m_dialog.getProbableCaller());
                        }
                        catch (Throwable t)
                        {
                            // NOP
                        }
                    }

                // Starts from the given left/top. The branches below replace it when the popup is
                // centered or when a position is missing.
                PopupPositioner.LeftTop lt = new PopupPositioner.LeftTop(
                        m_left,
                        m_top);

                CLog.L.log(
                        CLog.LL_INF,
                        "********** Finding the x,y posiiton to start popup...");
                // Logging only; it calls getLocationOnScreen, which throws when the base window is
                // hidden, so it relies on the showing check above.
                if (m_sizingBaseWindow != null)
                {
                    CLog.L.log(
                            CLog.LL_INF,
                            "Sizing Based Window: " + m_sizingBaseWindow);
                    CLog.L.log(
                            CLog.LL_INF,
                            "Sizing Based Window screen location: " + m_sizingBaseWindow.getLocationOnScreen().x + "/" + m_sizingBaseWindow.getLocationOnScreen().y);
                }

                // if no position is given and the caller is a window, the popup is centered
                if (m_left == Integer.MIN_VALUE && m_top == Integer.MIN_VALUE)
                    if (m_dialog.getProbableCaller() != null && m_dialog.getProbableCaller() instanceof Window)
                    {
                        // Both values become POS_CENTER, so the centering branch below handles the
                        // popup.
                        m_left = POS_CENTER;
                        m_top = POS_CENTER;
                        CLog.L.log(
                                CLog.LL_INF,
                                "The popup will be centered: " + m_left + "/" + m_top);
                    }

                // no position is yet pre-determined => take left/top from spot calculation
                if (m_left == Integer.MIN_VALUE || m_top == Integer.MIN_VALUE)
                {
                    // at this point of time width and height must be determined

                    lt = PopupPositioner.calculateLeftTop(
                            m_sizingBaseWindow,
                            gdRect,
                            m_dialog.getProbableCaller(),
                            width,
                            height);

                    // The positioner result replaces both coordinates, even when only one of left
                    // or top was missing.
                    CLog.L.log(
                            CLog.LL_INF,
                            "Lefttop calculation result: " + lt.getLeft() + "/" + lt.getTop());
                    CLog.L.log(
                            CLog.LL_INF,
                            "Problable caller is: " + m_dialog.getProbableCaller());
                }

                // Example: a base window of 800x600 and a popup of 316x200 give left 400-158=242
                // and top 300-100=200, relative to the base window.
                if (m_left == POS_CENTER || m_top == POS_CENTER)
                {
                    // center the popup within the sizing base window
                    int top = m_sizingBaseWindow.getHeight() / 2 - height / 2;
                    // Integer division, so odd sizes are centered one pixel toward the top left.
                    int left = m_sizingBaseWindow.getWidth() / 2 - width / 2;
                    lt = new PopupPositioner.LeftTop(
                            left,
                            top);
                    CLog.L.log(
                            CLog.LL_INF,
                            "Lefttop after apply CENTER: " + lt.getLeft() + "/" + lt.getTop());
                }

                // the popup is not larger than the screen
                if (width > gdRect.width)
                    width = gdRect.width;
                // Capping the size to the screen first lets the position clamps below keep the
                // whole popup on that screen.
                if (height > gdRect.height)
                    height = gdRect.height;

                // The exit sees the already capped size and may change it; its result is not
                // clamped to the screen again.
                if (s_sizingExit != null)
                {
                    Dimension newDim = s_sizingExit.recalculateSize(
                            this,
                            m_dialog,
                            width,
                            height);
                    width = newDim.width;
                    height = newDim.height;
                }
                // The size is set before the location, so the reference and overlap checks below
                // work with the final size.
                m_dialog.setSize(
                        width,
                        height);
                // op stays (0,0) if the base window's screen position cannot be read, and left/top
                // are then taken as screen coordinates.
                Point op = new Point(
                        0,
                        0);
                int posX = lt.getLeft();
                int posY = lt.getTop();

                try
                {
                    // the left/top coordinates are relative to the sizing base window
                    op = m_sizingBaseWindow.getLocationOnScreen();
                    // left/top are relative to the base window: a base window at (100,80) with
                    // left 242 and top 200 gives (342,280).
                    posX = op.x + lt.getLeft();
                    posY = op.y + lt.getTop();
                    CLog.L.log(
                            CLog.LL_INF,
                            "Screen position of dialog: " + posX + "/" + posY);
                }
                catch (Throwable t)
                {
                    CLog.L.log(
                            CLog.LL_ERR,
                            "Error occurred: " + toString());
                }

                // A reference point replaces the position computed so far. An unknown prefix or a
                // failed lookup returns op, the base window's origin, without the left/top offset.
                if (m_lefttopreference != null)
                {
                    CLog.L.log(
                            CLog.LL_INF,
                            "Left top reference was passed: " + m_lefttopreference);
                    Point newop = findLefttopReferencePoint(
                            op,
                            width,
                            height);
                    CLog.L.log(
                            CLog.LL_INF,
                            "XY Position of left top reference: " + newop.x + "/" + newop.y);
                    posX = newop.x;
                    posY = newop.y;
                }

                // The right and bottom edges are clamped first, then the left and top edges. On a
                // 0,0,1920x1080 screen a 400-wide popup at x 1700 moves to 1520.
                if (posX > gdRect.x + gdRect.width - width)
                {
                    posX = gdRect.x + gdRect.width - width;
                    CLog.L.log(
                            CLog.LL_INF,
                            "posX adjustment (>): " + posX);
                }
                if (posY > gdRect.y + gdRect.height - height)
                {
                    posY = gdRect.y + gdRect.height - height;
                    CLog.L.log(
                            CLog.LL_INF,
                            "posY adjustment (>): " + posY);
                }

                // The left and top clamps come last, so on a screen not at the origin the popup is
                // never placed before the screen's start.
                if (posX < gdRect.x)
                {
                    posX = gdRect.x;
                    CLog.L.log(
                            CLog.LL_INF,
                            "posX adjustment (<): " + posX);
                }
                if (posY < gdRect.y)
                {
                    posY = gdRect.y;
                    CLog.L.log(
                            CLog.LL_INF,
                            "posY adjustment (<): " + posY);
                }

                // modeless popups opened at the same position as another popup
                // are shown with an offset
                if (getClass() == MODELESSPOPUPElement.class && m_closeonclickoutside == false)
                    while (getPage().checkIfAnyPopupIsAtSamePosition(
                            posX,
                            posY,
                            this))
                    {
                        // the offset is only applied if no element other than a combo field manages this popup
                        if (m_dialog.getPageElementManagingThisPopup() == null || m_dialog.getPageElementManagingThisPopup().getClass() == COMBOFIELDElement.class)
                        {
                            // OFFSET
                            posX += 20;
                            // Each overlap moves the popup 20 pixels right and down, checked again
                            // until no popup of the page sits at that point. This applies only to
                            // the exact MODELESSPOPUPElement class, not to subclasses.
                            posY += 20;
                            CLog.L.log(
                                    CLog.LL_INF,
                                    "posX/Y adjustment due to popup already at same point: " + posX + "/" + posY);
                        }
                    }
                // The position is set even when the sizing was skipped for the window of a
                // managing combo field.
                m_dialog.setLocation(
                        posX,
                        posY);
                CLog.L.log(
                        CLog.LL_INF,
                        "Popup Location was set to: " + posX + "/" + posY);

                // make sure the popup is not always on top
                if (!m_dialog.isVisible())
                    try
                    {
                        // Repeated here because some window managers may have raised the flag
                        // while the window was being built.
                        m_dialog.setAlwaysOnTop(false);
                    }
                    catch (Throwable t)
                    {
                        CLog.L.log(
                                CLog.LL_ERR,
                                "Error when settin alwaysOnTop",
                                t);
                    }

            }
        }

        // maximize case
        if (m_changeIsmaximized)
        {
            // the flag is only applied once
            m_changeIsmaximized = false;
            // maximize waits until the window is visible before it acts.
            maximize();
        }
        // Only the first application raises the window. Later updates leave the stacking order to
        // the user.
        if (m_isNewlyCreated)
        {
            m_dialog.toFront();
        }

        // Cleared after toFront, so later applyComponentData calls do not steal the front
        // position.
        m_isNewlyCreated = false;
    }

    /**
     * The caller string only labels the call. pe must be a COMBOFIELDElement or null, as the
     * dialog casts it.
     */
    public void setPageElemenManagingThisPopup(PageElement pe)
    {
        m_dialog.setPageElemenManagingThisPopup(
                pe,
                "PAgeELementPopup");
    }

    /**
     * Returns a screen point for the lefttopreference prefix. "id:" gives the referenced
     * component's top left, "idbottom:" its bottom left, and "idtop:" the point one popup height
     * above it. "idright:" and "idleft:" go beside it depending on orientation, and "centered:"
     * centers in the base window. Set left/top values are added as offsets in every case. Any
     * exception returns defaultPoint.
     */
    private Point findLefttopReferencePoint(
            Point defaultPoint,
            int width,
            int height)
    {
        try
        {
            // The id "this" means the element that caused the server call. Other ids are searched
            // from that element, or from this popup when there is none.
            if (m_lefttopreference.startsWith("id:"))
            {
                String referencedId = m_lefttopreference.substring("id:".length());
                PageElement referencedPageElement = null;
                // A missing element makes getComponent throw, and the catch at the end returns
                // defaultPoint.
                if (referencedId.equals("this"))
                    referencedPageElement = getPage().getCausingPageElementCallServer();
                else
                {
                    if (getPage().getCausingPageElementCallServer() != null)
                        referencedPageElement = getPage().getCausingPageElementCallServer().findPageElementById(referencedId);
                    else
                        referencedPageElement = findPageElementById(referencedId);
                }
                // getLocationOnScreen throws for a component that is not showing, which also leads
                // to defaultPoint.
                Component referencedComponent = referencedPageElement.getComponent();
                Point result = referencedComponent.getLocationOnScreen();
                // POS_CENTER and an unset value add no offset; any other left/top value shifts the
                // point.
                if (m_left != Integer.MIN_VALUE && m_left != POS_CENTER)
                    result.x += m_left;
                if (m_top != Integer.MIN_VALUE && m_top != POS_CENTER)
                    result.y += m_top;
                return result;
            }
            else if (m_lefttopreference.startsWith("idbottom:"))
            {
                // Example: a component at screen (500,300) that is 24 high, with left 10 and top
                // unset, gives (510,324), just below the component.
                String referencedId = m_lefttopreference.substring("idbottom:".length());
                PageElement referencedPageElement = null;
                if (referencedId.equals("this"))
                    referencedPageElement = getPage().getCausingPageElementCallServer();
                else
                {
                    if (getPage().getCausingPageElementCallServer() != null)
                        referencedPageElement = getPage().getCausingPageElementCallServer().findPageElementById(referencedId);
                    else
                        referencedPageElement = findPageElementById(referencedId);
                }
                Component referencedComponent = referencedPageElement.getComponent();
                Point result = referencedComponent.getLocationOnScreen();
                // The component's height moves the point from its top edge to its bottom edge.
                result.y += referencedComponent.getHeight();
                if (m_left != Integer.MIN_VALUE && m_left != POS_CENTER)
                    result.x += m_left;
                if (m_top != Integer.MIN_VALUE && m_top != POS_CENTER)
                    result.y += m_top;
                return result;
            }
            else if (m_lefttopreference.startsWith("idtop:"))
            {
                // Places the popup above the component, so the popup's bottom edge meets the
                // component's top.
                String referencedId = m_lefttopreference.substring("idtop:".length());
                PageElement referencedPageElement = null;
                if (referencedId.equals("this"))
                    referencedPageElement = getPage().getCausingPageElementCallServer();
                else
                {
                    if (getPage().getCausingPageElementCallServer() != null)
                        referencedPageElement = getPage().getCausingPageElementCallServer().findPageElementById(referencedId);
                    else
                        referencedPageElement = findPageElementById(referencedId);
                }
                Component referencedComponent = referencedPageElement.getComponent();
                Point result = referencedComponent.getLocationOnScreen();
                // Uses the popup height passed in, which is already capped to the screen.
                result.y -= height;
                if (m_left != Integer.MIN_VALUE && m_left != POS_CENTER)
                    result.x += m_left;
                if (m_top != Integer.MIN_VALUE && m_top != POS_CENTER)
                    result.y += m_top;
                return result;
            }
            else if (m_lefttopreference.startsWith("idright:"))
            {
                // In a left-to-right layout the popup starts at the component's right edge; right
                // to left it ends at the component's left edge.
                String referencedId = m_lefttopreference.substring("idright:".length());
                PageElement referencedPageElement = null;
                if (referencedId.equals("this"))
                    referencedPageElement = getPage().getCausingPageElementCallServer();
                else
                {
                    if (getPage().getCausingPageElementCallServer() != null)
                        referencedPageElement = getPage().getCausingPageElementCallServer().findPageElementById(referencedId);
                    else
                        referencedPageElement = findPageElementById(referencedId);
                }
                Component referencedComponent = referencedPageElement.getComponent();
                Point result = referencedComponent.getLocationOnScreen();
                if (ComponentOrientator.isLeftToRight())
                {
                    result.x += referencedComponent.getWidth();
                    if (m_left != Integer.MIN_VALUE && m_left != POS_CENTER)
                        result.x += m_left;
                    if (m_top != Integer.MIN_VALUE && m_top != POS_CENTER)
                        result.y += m_top;
                    return result;
                }
                else
                {
                    // Right to left the popup is moved left by its own width, so it sits before
                    // the component in reading order.
                    result.x -= width;
                    if (m_left != Integer.MIN_VALUE && m_left != POS_CENTER)
                        result.x += m_left;
                    if (m_top != Integer.MIN_VALUE && m_top != POS_CENTER)
                        result.y += m_top;
                    return result;
                }
            }
            else if (m_lefttopreference.startsWith("idleft:"))
            {
                // Mirror of "idright:": left to right the popup ends at the component's left edge,
                // right to left it starts at its right edge.
                String referencedId = m_lefttopreference.substring("idleft:".length());
                PageElement referencedPageElement = null;
                if (referencedId.equals("this"))
                    referencedPageElement = getPage().getCausingPageElementCallServer();
                else
                {
                    if (getPage().getCausingPageElementCallServer() != null)
                        referencedPageElement = getPage().getCausingPageElementCallServer().findPageElementById(referencedId);
                    else
                        referencedPageElement = findPageElementById(referencedId);
                }
                Component referencedComponent = referencedPageElement.getComponent();
                Point result = referencedComponent.getLocationOnScreen();
                if (ComponentOrientator.isLeftToRight())
                {
                    result.x -= width;
                    if (m_left != Integer.MIN_VALUE && m_left != POS_CENTER)
                        result.x += m_left;
                    if (m_top != Integer.MIN_VALUE && m_top != POS_CENTER)
                        result.y += m_top;
                    return result;
                }
                else
                {
                    result.x += referencedComponent.getWidth();
                    if (m_left != Integer.MIN_VALUE && m_left != POS_CENTER)
                        result.x += m_left;
                    if (m_top != Integer.MIN_VALUE && m_top != POS_CENTER)
                        result.y += m_top;
                    return result;
                }
            }
            else if (m_lefttopreference.startsWith("centered:"))
            {
                // Same centering as in applyComponentData, but converted to screen coordinates
                // below, because this method returns screen points.
                int top = m_sizingBaseWindow.getHeight() / 2 - height / 2;
                int left = m_sizingBaseWindow.getWidth() / 2 - width / 2;
                Point result = new Point(
                        left,
                        top);
                if (m_left != Integer.MIN_VALUE && m_left != POS_CENTER)
                    result.x += m_left;
                if (m_top != Integer.MIN_VALUE && m_top != POS_CENTER)
                    result.y += m_top;
                // Throws when the base window is hidden, and the catch then returns defaultPoint.
                Point op = m_sizingBaseWindow.getLocationOnScreen();
                result.x = op.x + result.x;
                result.y = op.y + result.y;
                return result;
            }
            else
            {
                // Any unrecognised prefix keeps the default point.
                return defaultPoint;
            }
        }
        catch (Throwable t)
        {
            // Every lookup or position failure ends here, so a bad reference never stops the popup
            // from opening.
            return defaultPoint;
        }
    }

    /**
     * While the window is hidden, it reschedules itself on the event thread until the window
     * shows. Maximizing saves the bounds, fills the whole bounds of the window's screen device and
     * disables resizing. Un-maximizing restores the saved bounds once and allows resizing again.
     */
    private void maximize()
    {
        // The call repeats itself until the window shows, so the bounds of a not-yet-visible
        // window are never changed here.
        if (m_dialog.isVisible() == false)
        {
            CCSwingUtil.invokeLater(new Runnable()
            {
                public void run()
                {
                    maximize();
                }
            });
            return;
        }
        else
        {
            if (m_ismaximized)
            {
                // Saved so that a later ismaximized=false can return to the window's previous size
                // and place.
                m_lastRectangleBeforeMaximize = m_dialog.getBounds();
                GraphicsDevice gd = CCSwingUtil.findScreenForComponent((Component) m_dialog);
                // Uses the full device bounds, so the maximized popup covers the whole screen area
                // of that device.
                Rectangle gdrect = gd.getDefaultConfiguration().getBounds();
                m_dialog.setBounds(
                        gdrect.x,
                        gdrect.y,
                        gdrect.width,
                        gdrect.height);
                // Resizing is disabled so the user cannot shrink a maximized popup.
                m_dialog.setResizable(false);

            }
            else
            {
                // Without saved bounds the window keeps its size and only becomes resizable again.
                if (m_lastRectangleBeforeMaximize != null)
                {
                    m_dialog.setBounds(m_lastRectangleBeforeMaximize);
                    m_lastRectangleBeforeMaximize = null;
                }
                m_dialog.setResizable(true);
            }
        }
    }

    /**
     * While the page is still processing XML and an originator is given, the relayout is deferred
     * to the page's pass after processing. Otherwise it is queued on the event thread. It always
     * returns true.
     */
    @Override
    public boolean handleChangeOfControlSize(PageElement originator)
    {
        // getPage() may be null, and then the relayout is just queued.
        if (getPage() != null && getPage().isJustProcessingXML() && originator != null)
            // while the page XML is processed, the relayout is deferred until processing is finished
            getPage().registerControlForResizeAfterXMLProcessing(this);
        else
            relayoutLater();
        return true;
    }

    /**
     * relayoutLater raises the request counter; the queued run compares it with the executed
     * counter.
     */
    int m_relayoutRequestCounter = 0;

    int m_relayoutExecutedCounter = 0;

    /**
     * Each call queues a relayout on the event thread, so several size changes in one event may
     * each cause a relayout.
     */
    public void relayoutLater()
    {
        m_relayoutRequestCounter++;
        CCSwingUtil.invokeLater(new Runnable()
        {
            public void run()
            {
                if (m_relayoutRequestCounter >= m_relayoutExecutedCounter)
                {
                    relayout();
                }
            }
        });
    }

    /**
     * Returns true without work when there is no window or root pane yet. Otherwise it sizes the
     * content container to the root pane bounds at the origin, runs the FlexLayout and repaints.
     * Any error is logged and false is returned.
     */
    @Override
    public boolean relayout()
    {
        try
        {
            if (m_dialog == null)
                return true;
            if (m_dialog.getRootPane() == null)
                return true;
            // The root pane bounds are the area the content may fill; only width and height are
            // used.
            Rectangle ins = m_dialog.getRootPaneBounds();
            getContainer().setBounds(
                    0,
                    0,
                    ins.width,
                    ins.height);
            // The cast requires the container's layout to be a FlexLayout; any other layout ends
            // in the catch.
            FlexLayout fl = (FlexLayout) getContainer().getLayout();
            fl.relayout();
            m_animatedPane.repaint();
            return true;
        }
        catch (Throwable t)
        {
            CLog.L.log(
                    CLog.LL_ERR,
                    "Error when relayouting the popup",
                    t);
            return false;
        }
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
        super.invalidateLayoutSizeBuffer();
    }

    /**
     * Shows the window once, and only if the popup is not destroyed and the window is still
     * hidden. It queues a check for windows on another screen than their owner, shows the window
     * only if the page's top window is visible, and queues extra focus requests for frames. Any
     * error is logged.
     */
    public void makeDialogVisible()
    {
        try
        {
            // A popup destroyed before its queued show ran stays hidden.
            if (!m_isDestroyed)
            {
                // Repeated calls for a popup that is already visible do nothing.
                if ((m_dialog.isVisible() == false))
                {
                    ((Component) m_dialog).validate();
                    // Runs well after showing. If the popup sits on a different screen than its
                    // owner, its size is nudged by one pixel so the window is laid out again on
                    // the new screen.
                    CCSwingUtil.invokeMuchLater(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                if (m_isDestroyed)
                                    return;
                                Rectangle r1 = CCSwingUtil.findScreenRectForComponent((Component) m_dialog);
                                Rectangle r2 = CCSwingUtil.findScreenRectForComponent(m_dialog.getOwner());

                                // A frame has no owner, so its check ends in the catch and only
                                // logs.
                                if (r1.equals(r2) == false)
                                {
                                    resizeandsize();
                                    return;
                                }
                            }
                            catch (Throwable t)
                            {
                                CLog.L.log(
                                        CLog.LL_INF,
                                        "",
                                        t);
                            }
                        }

                        // Example: bounds of 400x300 are set to 400x301 and then back to 400x300,
                        // a real size change that ends where it started.
                        private void resizeandsize()
                        {
                            Rectangle rectSize = m_dialog.getBounds();
                            ((Component) m_dialog).setSize(
                                    rectSize.width,
                                    rectSize.height + 1);
                            ((Component) m_dialog).setSize(
                                    rectSize.width,
                                    rectSize.height);
                        }
                    });
                    // the dialog is only made visible if the top window is visible
                    boolean topWindowIsVisible = true;
                    // If the top window cannot be found, the popup is still shown, because the
                    // flag stays true.
                    try
                    {
                        Window topWindow = CCSwingUtil.findTopWindow(getPage().getOwningDialog());
                        topWindowIsVisible = topWindow.isVisible();
                    }
                    catch (Throwable t)
                    {
                        CLog.L.log(
                                CLog.LL_ERR,
                                "Error when finding top window",
                                t);
                    }
                    // The popup is shown only while the page's top window is visible; otherwise it
                    // is just raised and stays hidden.
                    if (topWindowIsVisible)
                    {
                        // focusDialogOrCaller runs right after setVisible(true) in the same event,
                        // so it sees the window already shown.
                        CCSwingUtil.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                m_dialog.setVisible(true);
                                focusDialogOrCaller();
                            }
                        });
                        // The toFront and the flash sit in their own queued runnable, so they
                        // still run while a modal dialog's setVisible(true) blocks.
                        CCSwingUtil.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                if (m_dialog != null)
                                    m_dialog.toFront();
                                (new DialogWorker()).run();
                            }
                        });
                    }
                    else
                    {
                        // The window is raised even though it stays hidden, so it is already in
                        // front when it is later shown.
                        try
                        {
                            m_dialog.toFront();
                        }
                        catch (Throwable t)
                        {
                            CLog.L.log(
                                    CLog.LL_ERR,
                                    "",
                                    t);
                        }
                    }
                    // Frames get two more focus requests: one much later, and one after 100 ms if
                    // the focus owner is still in another window.
                    if (m_dialog instanceof java.awt.Frame)
                    {
                        // the focus request for frames is repeated later, as the first
                        // request may not take effect
                        CCSwingUtil.invokeMuchMuchLater(new Runnable()
                        {
                            public void run()
                            {
                                executeSetFocus(
                                        (Frame) m_dialog,
                                        true);
                            }
                        });
                        // The delay repeats the request only when focus has not reached this frame
                        // by then.
                        CCSwingUtil.invokeWithDelay(new Runnable()
                        {
                            public void run()
                            {
                                Component c = FocusManager.getCurrentManager().getFocusOwner();
                                Window w = CCSwingUtil.findDialogOrFrameOfComponent(c);
                                // findDialogOrFrameOfComponent maps the focused component to its
                                // window, so focus anywhere inside this frame counts.
                                if (w != m_dialog)
                                    executeSetFocus(
                                            (Frame) m_dialog,
                                            true);
                            }
                        },
                                100);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(
                    CLog.LL_ERR,
                    "Error occurred when making dialog visible",
                    t);
        }
    }

    /**
     * Flashes a curtain over the new popup in 15 steps without going back. It does nothing when
     * client animation is switched off.
     */
    class DialogWorker implements Runnable
    {
        public void run()
        {
            // Returns before touching m_animatedPane, so no curtain is set up when animation is
            // off.
            if (LocalClientConfiguration.getAnimate() == false)
                return;
            m_animatedPane.setCurtainColor(CURTAIN_COLOR);
            m_animatedPane.setStepCount(15);
            m_animatedPane.setAutoBack(false);
            m_animatedPane.flashCurtain();
        }
    }

    /**
     * Queued by destroyElement to give the opener back its window and focus. The component gets
     * the focus only if it lies in that window. Any error is swallowed, as the popup is already
     * gone.
     */
    class FocusSetter implements Runnable
    {
        Window i_window;

        Component i_component;

        public FocusSetter(
                Component component,
                Window window)
        {
            i_component = component;
            i_window = window;
        }

        public void run()
        {
            // The opener is left alone entirely, neither raised nor focused, when
            // avoidfocussingofopener is set.
            if (m_avoidfocussingofopener)
                return;
            try
            {
                CLog.L.log(
                        CLog.LL_INF,
                        "Focus Setter: toFront");
                // A null window makes this throw, and then nothing else happens, because the catch
                // swallows it.
                i_window.toFront();
                if (i_component != null)
                {
                    // the component is only focussed if it is located in the window
                    Window componentWindow = CCSwingUtil.findWindowOfComponent(i_component);
                    // The component is focused only if it still belongs to the window that was
                    // raised, so focus is not sent into a different window.
                    if (componentWindow == i_window)
                    {
                        CLog.L.log(
                                CLog.LL_INF,
                                "Requesting focus for component that started popup " + i_component.getClass());
                        CLog.L.log(
                                CLog.LL_INF,
                                "Focus Setter: Request focus");
                        CCFocusSetter.requestFocus(
                                i_component,
                                this);
                        CLog.L.log(
                                CLog.LL_INF,
                                "Focus Setter: Request focus finished");
                    }
                }
                CLog.L.log(
                        CLog.LL_INF,
                        "Focus Setter: finished");
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Marks the popup destroyed first, so queued runnables and windowClosed do not report a close.
     * It then unregisters from the page and runs the inherited destroy. Caller and owner are read
     * before destroyDialog clears them, the focus return is queued, the content is removed, and
     * the window is disposed or faded. Last, the fields and the association are cleared.
     */
    @Override
    public void destroyElement()
    {
        // Must be first: disposing the window fires windowClosed, which would otherwise send a
        // close(forced) to the server.
        m_isDestroyed = true;

        CLog.L.log(
                CLog.LL_INF,
                "Destroying popup " + getClass().getName());

        // The page stops managing the glass pane and the popup before the window goes away.
        getPage().removeBlockingGlassPane(m_blockingGlassPane);
        getPage().removePopup(this);
        if (m_closeonclickoutside)
            getPage().setIgnoreCloseModalPopupsWithClickOutside(false);

        // The inherited destroy runs while m_dialog still exists, so child elements can still
        // reach the window.
        super.destroyElement();

        // Read before destroyDialog sets these fields to null.
        Component probableCaller = m_dialog.getProbableCaller();
        Window probableOwner = m_dialog.getProbableOwner();

        // The focus goes back after the current event, unless one of the cases that set
        // m_avoidFocusSettingWhenClosing applies.
        if (probableCaller != null)
            if (m_avoidFocusSettingWhenClosing == false)
                CCSwingUtil.invokeLater(new FocusSetter(
                        probableCaller,
                        probableOwner));

        m_sizingBaseWindow = null;

        CLog.L.log(
                CLog.LL_INF,
                "Destroying dialog");
        // Unassigns any combo field still linked, before the window content is removed.
        m_dialog.destroyDialog();
        ((Window) m_dialog).remove(m_animatedPane);
        ((Window) m_dialog).removeAll();
        m_animatedPane = null;
        CLog.L.log(
                CLog.LL_INF,
                "Disposing dialog");
        // With animation, the window is faded out and disposed later by DialogCloser; otherwise it
        // is hidden and disposed now.
        disposeWindow((Window) m_dialog);
        m_dialog = null;

        m_lastRectangleBeforeMaximize = null;
        m_lastSentRectangle = null;

        m_avoidFocusSettingWhenClosing = false;

        // The association is cleared only if the element still points to this popup, so a newer
        // popup associated meanwhile keeps its link.
        if (m_associatedPageElement != null)
            if (m_associatedPageElement.getAssociatedPopup() == this)
                m_associatedPageElement.setAssociatedPopup(null);
        m_associatedPageElement = null;

        CLog.L.log(
                CLog.LL_INF,
                "Destroying popup finished");
    }

    /**
     * A heartbeat listener that fades a closing window in steps at least 40 ms apart, then hides
     * and disposes it and removes itself.
     */
    class DialogCloser implements IHeartbeatListener
    {
        /**
         * Eight steps give seven fade steps and a final step that closes the window, so the fade
         * lasts at least 320 ms.
         */
        int i_step = 8;

        long i_lastBeat;

        /**
         * The popup opacity in percent, 100 when none was set.
         */
        int i_opacity;

        Window i_dialog;

        public DialogCloser(
                Window dialog,
                int opacity)
        {
            i_dialog = dialog;
            i_opacity = opacity;
            i_lastBeat = System.currentTimeMillis();
        }

        /**
         * A heartbeat reset restarts the 40 ms wait from now.
         */
        public void reactOnReset(long delta)
        {
            i_lastBeat = System.currentTimeMillis();
        }

        /**
         * Beats closer than 40 ms to the last counted one are ignored, so the fade speed does not
         * depend on how often heartbeats arrive.
         */
        public void reactOnHeartbeat()
        {
            // check if step shall be executed
            long nowBeat = System.currentTimeMillis();
            if (nowBeat - i_lastBeat < 40)
                return;

            i_step--;
            i_lastBeat = nowBeat;

            // On the last step the window is hidden and disposed on the event thread, and the
            // listener removes itself, so it never runs again.
            if (i_step == 0)
            {
                CCSwingUtil.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        i_dialog.setVisible(false);
                        i_dialog.dispose();
                    }
                });
                ClientMessageGenerator.getInstance().removeHeartbeatListener(this);
            }
            else
            {
                // Example: opacity 80 at step 4 gives 0.8 * 4 * 0.125 = 0.4; at step 1 it gives
                // 0.1.
                final float opacity = (i_opacity / (float) 100) * i_step * 0.125f;
                CCSwingUtil.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        CLog.L.log(
                                CLog.LL_INF,
                                "OPACITY = " + opacity);
                        CCWindowOpacityManager.setWindowOpacity(
                                i_dialog,
                                opacity);
                    }
                });
            }
        }
    }

    /**
     * Fades only when both the global animation switch and withanimation are on. Otherwise the
     * window is hidden and disposed immediately.
     */
    private void disposeWindow(Window w)
    {
        // The fade starts from the popup's own opacity, so a half-transparent popup fades from 50
        // percent down.
        if (LocalClientConfiguration.getAnimate() && m_withanimation)
        {
            ClientMessageGenerator.getInstance().addHeartbeatListener(new DialogCloser(
                    w,
                    m_opacity == Integer.MIN_VALUE ? 100 : m_opacity));
        }
        else
        {
            CLog.L.log(
                    CLog.LL_INF,
                    "Disposing window: w.setVisible(false);");
            w.setVisible(false);
            CLog.L.log(
                    CLog.LL_INF,
                    "Disposing window: w.dispose();");
            w.dispose();
            CLog.L.log(
                    CLog.LL_INF,
                    "Disposing window: finished");
        }
    }

    /**
     * After the inherited notification, reports the window bounds as dirty values: left and top
     * relative to the sizing base window, or else the owning dialog, plus width, height and window
     * state, all in scaled units. Example: a base at (100,100) and a dialog at (350,260) sized
     * 400x300 report 250/160/400/300 before scaling.
     */
    @Override
    public boolean notifyCallServer()
    {

        // The inherited notification runs first, even when no window exists yet.
        super.notifyCallServer();

        if (m_dialog != null)
            if (getPage() != null && getPage().getOwningDialog() != null)
            {
                // the position is sent relative to the sizing base window
                Component c = getPage().getOwningDialog();
                // Uses the same origin as the placement in applyComponentData, so the values sent
                // back match what the server sends.
                if (m_sizingBaseWindow != null)
                    c = m_sizingBaseWindow;
                // getLocation of a top-level window is its screen position, which matches the
                // dialog's getX/getY.
                Point op = c.getLocation();
                m_lastSentRectangle = new Rectangle(
                        ValueManager.calculateScaledSize(m_dialog.getX() - op.x),
                        ValueManager.calculateScaledSize(m_dialog.getY() - op.y),
                        ValueManager.calculateScaledSize(m_dialog.getWidth()),
                        ValueManager.calculateScaledSize(m_dialog.getHeight()));

                // Remembered in m_lastSentRectangle, so the first applyComponentData can tell an
                // echo of these values from a real change.
                registerDirtyInformation(
                        getId() + ".left",
                        "" + m_lastSentRectangle.x);
                registerDirtyInformation(
                        getId() + ".top",
                        "" + m_lastSentRectangle.y);
                registerDirtyInformation(
                        getId() + ".width",
                        "" + m_lastSentRectangle.width);
                registerDirtyInformation(
                        getId() + ".height",
                        "" + m_lastSentRectangle.height);
                // For dialogs this is always 0, because MyDialog has no extended state.
                registerDirtyInformation(
                        getId() + ".windowstate",
                        "" + m_dialog.getWindowState());
            }
        return true;
    }

    /**
     * When width or height is "0", the window is packed around the content. For decorated windows
     * larger than 100x50, the decoration size is measured and stored in DECORATEDPOPUPINSETS.
     * Showing is queued afterwards.
     */
    @Override
    public void registerComponent()
    {
        super.registerComponent();
        // Only the exact string "0" triggers packing.
        if ("0".equals(m_width) || "0".equals(m_height))
        {
            Dimension dim = getPackedPopupSize();
            m_animatedPane.setPreferredSize(dim);
            ((java.awt.Window) m_dialog).pack();
            if (!"true".equals(m_undecorated))
            {
                // Example: content of 300x120 packed into a 316x159 window sets the insets to
                // 16x39 for all later popups. Smaller content leaves the stored insets unchanged.
                if (dim.height > 50 && dim.width > 100)
                {
                    // Calculating the windows insets to correct the built size for sized popups
                    // to act correctly
                    DECORATEDPOPUPINSETS = new Dimension(
                            m_dialog.getWidth() - dim.width,
                            m_dialog.getHeight() - dim.height);
                }
            }
        }
        // Showing is queued, so the window is shown after this registration and the queued sizing
        // work.
        CCSwingUtil.invokeLater(new Runnable()
        {
            public void run()
            {
                makeDialogVisible();
            }
        });
    }

    /**
     * Starts from the pane's minimum size. Any side whose attribute decodes to a positive number
     * takes the window's current size instead; missing or undecodable values count as 1 and do so
     * too. Example: width "0" with height missing gives the minimum width and the current window
     * height.
     */
    private Dimension getPackedPopupSize()
    {
        Dimension sizedDim = ((Window) m_dialog).getSize();
        // The minimum size of the pane reflects the content, which is what a zero size attribute
        // asks for.
        Dimension result = m_animatedPane.getMinimumSize();
        int width = ValueManager.decodeInt(
                m_width,
                1);
        int height = ValueManager.decodeInt(
                m_height,
                1);
        // Only a side given as zero or negative uses the content measurement.
        if (width > 0)
        {
            result.width = sizedDim.width;
        }
        if (height > 0)
        {
            result.height = sizedDim.height;
        }
        return result;
    }

    /**
     * Acts only when the inherited handling accepted the event. Escape closes dialog popups and
     * stops further handling by returning false. A mouse exit closes the popup when
     * closeonmouseexit is set and the pointer is really outside.
     */
    @Override
    protected boolean reactOnEvent(
            AWTEvent e,
            Stack<PageElement> elementStack,
            int eventId)
    {
        // here the event processing for the popup starts
        boolean result = super.reactOnEvent(
                e,
                elementStack,
                eventId);
        if (result)
        {
            // The event ids 7 and 11 are compared directly, with the meanings given in the code's
            // own comments.
            if (eventId == 7) // key event
            {
                KeyEvent ke = (KeyEvent) e;
                if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    // Only Swing dialogs close on Escape, so frame popups ignore the key.
                    if (m_dialog instanceof JDialog)
                    {
                        processWindowClosing();
                        return false;
                    }
                }
            }
            else if (eventId == 11) // mouse exit
            {
                // The exit event may come from a child component, so the popup's own area is
                // checked before closing.
                boolean mouseInside = checkIfMouseIsInPopup(
                        this,
                        (MouseEvent) e);
                if (!mouseInside)
                {
                    if (m_closeonmouseexit)
                    {
                        processWindowClosing();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only asks the server with close(normal); the window stays until the server destroys the
     * popup.
     */
    public void processWindowClosing()
    {
        if (getPage() != null)
            getPage().callServer(
                    this,
                    getId() + ".action",
                    "close(normal)");
    }

    /**
     * Reports a close the server did not start. The logged Exception only records where the call
     * came from.
     */
    public void processWindowClosed(boolean withSettingCausingPageElement)
    {
        if (getPage() != null)
        {
            // The Exception is created only to carry a stack trace in the info log; it is not
            // thrown.
            CLog.L.log(
                    CLog.LL_INF,
                    "Window is closed. This is an info - no error!",
                    new Exception(
                            "window closed"));
            getPage().callServer(
                    this,
                    getId() + ".action",
                    "close(forced)",
                    withSettingCausingPageElement);
        }
    }

    /**
     * Sets the flag first, so that the destroyElement following the forced close does not queue a
     * FocusSetter. Errors are swallowed.
     */
    public void processWindowClosedWithoutSettingFocus(boolean withSettingCausingPageElement)
    {
        try
        {
            m_avoidFocusSettingWhenClosing = true;
            processWindowClosed(withSettingCausingPageElement);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Turns window events into server calls. The close button sends close(normal). A window closed
     * while the popup was not destroyed sends close(forced). Activation and opening are ignored.
     */
    class MyWindowListener extends DefaultWindowListener
    {
        /**
         * The inherited handling runs before the close request is sent.
         */
        @Override
        public void windowClosing(WindowEvent e)
        {
            CLog.L.log(
                    CLog.LL_INF,
                    "WINDOW CLOSING: " + getId());
            super.windowClosing(e);
            processWindowClosing();
        }

        @Override
        public void windowActivated(WindowEvent e)
        {

        }

        /**
         * destroyElement sets m_isDestroyed before disposing, so server-driven closes end here
         * without sending anything.
         */
        @Override
        public void windowClosed(WindowEvent e)
        {
            CLog.L.log(
                    CLog.LL_INF,
                    "WINDOW CLOSED: " + getId());
            // Only windows closed by other means, with the popup still alive, are reported with
            // close(forced).
            if (!m_isDestroyed)
            // the window was closed without the popup having been destroyed from server side
            {
                CLog.L.log(
                        CLog.LL_INF,
                        "Window needs to be closed that is not closed from server side => send server side closeForced signal" + getId());
                processWindowClosed(true);
            }
        }

        @Override
        public void windowOpened(WindowEvent e)
        {
        }
    }

    /**
     * Returns the dialog or frame that holds the triggering component, and defaultResult when
     * there is none or when an error happens.
     */
    private Window findWindowTriggeringPopup(Window defaultResult)
    {
        try
        {
            // This also associates the popup with the causing page element as a side effect.
            Component trigger = findComponentTriggeringPopup(defaultResult);
            if (trigger == null)
                return defaultResult;
            // A component not placed in any dialog or frame leaves the default window.
            Window result = CCSwingUtil.findDialogOrFrameOfComponent(trigger);
            if (result == null)
                return defaultResult;
            return result;
        }
        catch (Throwable t)
        {
            CLog.L.log(
                    CLog.LL_WAR,
                    "Problem when finding currently active dialog:" + t);
            return defaultResult;
        }
    }

    /**
     * Starts from the element that caused the server call, or, if that is missing or destroyed,
     * the causing popup element. That element is associated with this popup. Its component is then
     * used, replaced in turn by the component focused before the call, by the causing popup's
     * component when not showing, and finally by defaultComponent.
     */
    private Component findComponentTriggeringPopup(Component defaultComponent)
    {
        PageElement pe = getPage().getCausingPageElementCallServer();
        CLog.L.log(
                CLog.LL_INF,
                "getPage().getCausingPageElementCallServer() = " + getPage().getCausingPageElementCallServer());
        boolean flagSelectedPopupForDestoryedComponent = false;
        // A missing or destroyed causing element falls back to the popup that caused the call, and
        // the flag records that choice.
        if (pe == null || pe.isDestroyed())
        {
            pe = getPage().getCausingPageElementCallServerPopup();
            flagSelectedPopupForDestoryedComponent = true;
        }
        // Without a live element there is no association and the default is returned.
        if (pe != null && !pe.isDestroyed())
        {
            //  if a causing page element is found this popup is associated with it
            pe.setAssociatedPopup(this);
            // destroyElement uses this field to undo the association.
            m_associatedPageElement = pe;

            Component result = pe.getComponent();

            // if a dialog consist of window components it shall not be possible to register the popup
            // under the component as its owner component
            if (result instanceof Window && !flagSelectedPopupForDestoryedComponent)
            {
                // A window component is only kept when it came from the fallback popup. Otherwise
                // the focus owner before the server call is used.
                result = null;
            }

            // without a component the component focussed before the server call is used
            if (result == null)
            {
                // This may also be null, and then defaultComponent is the result.
                Component c = getPage().getFocussedComponentBeforeCallServer();
                result = c;
            }
            // a component that is not showing is replaced by the component of the popup causing the server call
            if (result != null && result.isShowing() == false)
            {
                // When there is no causing popup, the hidden component is kept as the result.
                if (getPage().getCausingPageElementCallServerPopup() != null)
                    result = getPage().getCausingPageElementCallServerPopup().getComponent();
            }
            // The default is the last resort, so the method returns null only if defaultComponent
            // is null.
            if (result == null)
            {
                result = defaultComponent;
            }
            return result;
        }
        else
        {
            return defaultComponent;
        }
    }

    /**
     * Walks up the parent chain from the component. It returns true on reaching the window, and
     * false on meeting another window or running out of parents. A component that is the window
     * itself returns true, and a null component returns false.
     */
    private boolean checkIfComponentIsContainedInWindow(Component component, Window window)
    {
        // The loop ends as soon as current is the window, so the checks inside only see components
        // below it.
        for (Component current = component; current != window; current = current.getParent())
        {
            // A different window was reached first, so the component belongs to another window.
            if (current instanceof Window)
            {
                // we must have hit the actual window before we found the components owner
                return false;
            }
            // A null parent means the component is not attached to any window.
            if (current == null)
            {
                // this shall not happen as the root of all components shall always be a window
                return false;
            }
        }
        // The loop reached the window, so the component lies inside it.
        return true;
    }

    // the focus is always requested for the popup window itself
    @Override
    protected void executeSetFocus(
            Component comp,
            boolean focusInWindow)
    {
        // Ignores both arguments and always targets the popup window. getComponent may build the
        // window if it does not exist yet.
        CCFocusSetter.requestFocus(
                getComponent(),
                m_this);
    }

    // if the popup shall not be focussed, the focus is given back to the probable caller
    protected void focusDialogOrCaller()
    {
        // Focus goes back to the caller only when one is known. Otherwise the popup keeps the
        // focus it got from setVisible.
        if (m_avoidfocussingofpopup && m_dialog.getProbableCaller() != null)
        {
            // The request is queued well after showing, so it comes after the focus the new window
            // takes.
            CCSwingUtil.invokeMuchLater(new Runnable()
            {
                public void run()
                {
                    CCFocusSetter.requestFocus(
                            m_dialog.getProbableCaller(),
                            this);
                }
            });
        }
    }

    /**
     * Focus on the popup either passes on to a managing combo field, once per link, or closes the
     * modal popups that close on a click outside. Losing focus clears alwaysOnTop.
     */
    class MyWindowFocusListener implements WindowFocusListener
    {
        public void windowGainedFocus(WindowEvent e)
        {
            // if the popup is going to be destroyed then nothing will happen with the got-focus event...
            if (m_dialog == null)
                return;
            // if the popup is managed by another page element the focus is transferred to this element
            PageElement pe = m_dialog.getPageElementManagingThisPopup();
            // Forwarding runs later and then clears the active link, so only the first focus gain
            // after linking moves the focus. The stored copy stays for destroyDialog.
            if (pe != null)
            {
                CLog.L.log(
                        CLog.LL_INF,
                        "Window Focus Listener reacts on windowGainedFocus and is starting a couple of request ofcus events...");
                CLog.L.log(
                        CLog.LL_INF,
                        "focus in popup => " + m_this.getClass().getName());
                // The forwarding runs later and reads m_dialog again. It expects the window and
                // the managing element to still be there at that time.
                CCSwingUtil.invokeMuchLater(new Runnable()
                {
                    public void run()
                    {

                        CLog.L.log(
                                CLog.LL_INF,
                                "focus in popup => transferring to managing page element");

                        CLog.L.log(
                                CLog.LL_INF,
                                "focus in popup => " + "m_dialog " + m_dialog);
                        CLog.L.log(
                                CLog.LL_INF,
                                "focus in popup => " + "m_dialog.getPageElementManagingThisPopup() " + m_dialog.getPageElementManagingThisPopup());
                        CLog.L.log(
                                CLog.LL_INF,
                                "focus in popup => " + "m_dialog.getPageElementManagingThisPopup().getComponent() " + m_dialog.getPageElementManagingThisPopup().getComponent());

                        CCFocusSetter.requestFocus(
                                m_dialog.getPageElementManagingThisPopup().getComponent(),
                                this);
                        // The active link is cleared after the focus request, so later focus gains
                        // handle click-outside closing instead.
                        m_dialog.setPageElemenManagingThisPopup(
                                null,
                                "QUUUUUUEEEEEUUUEEEDDDD");
                    }
                });
            }
            else
            {
                // the focus in this popup counts as a click outside for the modal popups
                // that are closed by a click outside
                if (getPage() != null)
                    getPage().closeModalPopupsWithClickOutside(
                            (Component) m_dialog,
                            null);
                // the ignore flag is reset later, after the queued events are processed
                if (m_closeonclickoutside)
                    CCSwingUtil.invokeMuchMuchLater(new Runnable()
                    {
                        // Runs only for popups that close on a click outside, clearing the page's
                        // ignore flag set in createDialogIfNotExists once the queued events are
                        // done.
                        public void run()
                        {
                            if (getPage() != null)
                            {
                                CLog.L.log(
                                        CLog.LL_INF,
                                        "getPage().setIgnoreCloseModalPopupsWithClickOutside(false)");
                                CLog.L.log(
                                        CLog.LL_INF,
                                        "getPage().setIgnoreCloseModalPopupsWithClickOutside(false)");
                                CLog.L.log(
                                        CLog.LL_INF,
                                        "getPage().setIgnoreCloseModalPopupsWithClickOutside(false)");
                                CLog.L.log(
                                        CLog.LL_INF,
                                        "getPage().setIgnoreCloseModalPopupsWithClickOutside(false)");
                                CLog.L.log(
                                        CLog.LL_INF,
                                        "getPage().setIgnoreCloseModalPopupsWithClickOutside(false)");
                                // After this, a click outside can close this popup again.
                                getPage().setIgnoreCloseModalPopupsWithClickOutside(false);
                            }
                        }
                    });
            }
        }

        /**
         * On focus loss, alwaysOnTop is switched off again in case it was set meanwhile. Errors
         * are logged, and a destroyed popup with no window is skipped.
         */
        public void windowLostFocus(WindowEvent e)
        {
            if (m_dialog != null)
            {
                try
                {
                    m_dialog.setAlwaysOnTop(false);
                }
                catch (Throwable t)
                {
                    CLog.L.log(
                            CLog.LL_ERR,
                            "Error when settin alwaysOnTop",
                            t);
                }
            }
        }
    }

}
