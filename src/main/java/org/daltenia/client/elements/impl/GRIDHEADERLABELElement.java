/*
 * Builds and drives the header cell of one grid column: a label inside a one-row flex container,
 * wrapped in a resizable pane that is handed to the page as the component. Setters store the
 * string values sent for the element and raise change flags. applyComponentData later copies only
 * the flagged values into the label and pane, then clears the flags. Sort clicks and keys,
 * right-click search popups, column resizing and drops are passed up to the nearest FIXGRIDElement
 * ancestor. Sort and focus state are drawn by editing "sortup(...);", "sortdown(...);" and
 * "focus();" instructions in the pane's post-background paint string.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.SizeablePane;
import org.daltenia.client.controls.layout.IWrapFlexContainer;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DefaultDocumentListener;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.elements.IComponentWithSubComponents;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.IRowProvider;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class GRIDHEADERLABELElement extends PageElementColumn implements SizeablePane.ISizeChangedListener, IPageElementAlignable, IRowProvider {

    /**
     * These four are null until createComponent runs; the nested listeners and the pane
     * dereference them, so no event or applyComponentData call may come before createComponent.
     */
    MySizeablePane m_pane;
    MyLabel m_label;
    MyFlexTableContainer m_container;
    Row m_containerRow;

    /**
     * Text field shown in the right-click search popup; every document change schedules a delayed
     * search, and only the last change of a burst actually searches.
     */
    public class MySearchField extends JTextField {
        /**
         * Counts document changes; each scheduled runner keeps a snapshot of it, and a runner
         * whose snapshot no longer matches has been superseded by a later edit.
         */
        int m_changeIndex;

        public MySearchField() {
            getDocument().addDocumentListener(new MyDocumentListener());
        }

        public class MyDocumentListener extends DefaultDocumentListener {
            public void changedUpdate(DocumentEvent e) {
                onChange();
            }

            public void insertUpdate(DocumentEvent e) {
                onChange();

            }

            public void removeUpdate(DocumentEvent e) {
                onChange();
            }

            // the search is only run if no further change happened within the flush time
            private void onChange() {
                // Example: typing "ab" quickly schedules runners holding 1 and 2; when runner 1
                // fires, m_changeIndex is already 2 so it returns, and only runner 2 searches for
                // "ab".
                m_changeIndex++;
                MyFlushRunner runner = new MyFlushRunner();
                Date at = new Date();
                // Due time is now plus m_flushtimer milliseconds; ClientMessageGenerator is asked
                // to run the runner at that time.
                at = new Date(at.getTime() + m_flushtimer);
                ClientMessageGenerator.getInstance().invokeRunnableAt(runner, at);
            }
        }

        class MyFlushRunner implements Runnable {
            int i_currentChangeIndex;

            MyFlushRunner() {
                i_currentChangeIndex = m_changeIndex;
            }

            public void run() {
                if (i_currentChangeIndex != m_changeIndex)
                    return;
                CLog.L.log(CLog.LL_INF, "Processing search! Text = " + getText() );
                // The text is read when the runner fires, not when it was scheduled, so the search
                // uses the field's content at that time.
                processSearch(getText());
            }
        }

        /**
         * Debounce delay in milliseconds between the last edit and the search.
         */
        int m_flushtimer = 1000;
    }

    /**
     * Transparent, non-focusable label that shows the header text and icon; clicks move focus to
     * the pane, and a cut-off text is offered as a tooltip.
     */
    public class MyLabel extends JLabel {
        Font m_nullFont;

        public MyLabel() {
            this.setBackground(null);
            setOpaque(false);
            setFocusable(false);
            // Remembers the initial font so that setFont(null) restores it instead of leaving the
            // label without a font.
            m_nullFont = this.getFont();
            addMouseListener(new DefaultMouseListener() {
                public void mouseClicked(MouseEvent e) {
                    // Focus goes to the pane because the label itself is not focusable; the pane's
                    // focus listener then adds the "focus();" paint instruction.
                    CCFocusSetter.requestFocus(m_pane, this);
                }
            });
            addMouseListener(new MyMouseListenerForSorting());
        }

        public void setFont(Font font) {
            if (font != null)
                super.setFont(font);
            else
                super.setFont(m_nullFont);
        }

        /**
         * True while the tooltip shown is the header text put there because the label was too
         * narrow, rather than the element's own tooltip.
         */
        boolean i_toolTipSetDueToSizing = false;

        public void setText(String text) {
            super.setText(text);
            CCSwingUtil.invokeLater(new Runnable() {
                public void run() {
                    checkIfToSetToolTipText();
                }
            });
        }

        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            checkIfToSetToolTipText();
        }

        /**
         * First undoes a sizing tooltip by restoring getTooltip(), then sets m_text as tooltip
         * again if the label is narrower than its minimum width and no tooltip is configured.
         * Example: text needs 120 px, label is 80 px wide, no tooltip: the tooltip becomes m_text
         * and the flag is set; after widening to 150 px the next call restores the null tooltip
         * and clears the flag. m_text is the raw text, not the converted smart-label HTML.
         */
        private void checkIfToSetToolTipText() {
            if (i_toolTipSetDueToSizing) {
                setToolTipText(m_this.getTooltip());
                i_toolTipSetDueToSizing = false;
            }
            // With m_textcutwidth the minimum width is 0, so this never holds and no sizing
            // tooltip appears.
            if (getMinimumSize().width > getWidth()) {
                if (m_this.getTooltip() == null) {
                    setToolTipText(m_text);
                    i_toolTipSetDueToSizing = true;
                }
            }
        }

        /**
         * With m_textcutwidth the minimum width drops to 0 so the layout may shrink the label
         * below its text width; the height is kept.
         */
        public Dimension getMinimumSize() {
            Dimension dim = super.getMinimumSize();
            if (m_textcutwidth)
                dim = new Dimension(0, dim.height);
            return dim;
        }

    }

    /**
     * Installed on the pane, which is the part that can hold focus; Space or Enter sorts under the
     * same conditions as a left click.
     */
    public class MyKeyListenerForSorting extends DefaultKeyListener {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (m_sortenabled == false)
                    return;
                if (m_sortreference == null)
                    return;
                CCFocusSetter.requestFocus(m_label, this);
                processSort();
            }
        }
    }

    public class MyMouseListenerForSorting extends DefaultMouseListener {

        @Override
        public void mousePressed(MouseEvent e) {

            super.mousePressed(e);
        }

        /**
         * Left click sorts when sorting is enabled and a sort reference is set; right click opens
         * the search popup at the click point when search is enabled; other buttons do nothing.
         */
        public void mouseClicked(MouseEvent e) {

            if (e.getButton() == MouseEvent.BUTTON1) {
                if (m_sortenabled == false)
                    return;
                if (m_sortreference == null)
                    return;
                CCFocusSetter.requestFocus(m_label, this);
                processSort();
            } else if (e.getButton() == MouseEvent.BUTTON3) {
                if (m_searchenabled) {
                    CLog.L.log(CLog.LL_INF, "Right mouse button pressed opening search menu");
                    openSearch(e.getPoint());
                }

            }
        }
    }

    /**
     * Marks focus in the pane's paint string: gaining focus prepends "focus();", losing focus
     * strips it.
     */
    public class MyFocusListener extends DefaultFocusListener {
        public void focusGained(FocusEvent e) {
            String postBgpaint = m_pane.getPostBgpaint();
            if (postBgpaint == null)
                postBgpaint = "";
            postBgpaint = "focus();" + postBgpaint;
            m_pane.setPostBgpaint(postBgpaint);
        }

        public void focusLost(FocusEvent e) {
            String postBgpaint = m_pane.getPostBgpaint();
            if (postBgpaint == null)
                postBgpaint = "";
            // replace removes every occurrence, so several gains without a loss in between are all
            // cleared at once.
            postBgpaint = postBgpaint.replace("focus();", "");
            m_pane.setPostBgpaint(postBgpaint);
        }
    }

    /**
     * The label covers the pane, so mouse and motion listeners, tooltip, foreground and font set
     * on the pane are also put on the label to make both act as one component.
     */
    class MySizeablePane extends SizeablePane implements IWrapFlexContainer, IAccessComponentContent {

        public MySizeablePane(JComponent content, org.daltenia.client.controls.impl.SizeablePane.ISizeChangedListener listener, IImageLoader imageLoader) {
            super(content, listener, imageLoader);
            addKeyListener(new MyKeyListenerForSorting());
        }

        public synchronized void addMouseMotionListener(java.awt.event.MouseMotionListener l) {
            super.addMouseMotionListener(l);
            m_label.addMouseMotionListener(l);
        };

        public synchronized void removeMouseMotionListener(java.awt.event.MouseMotionListener l) {
            super.removeMouseMotionListener(l);
            m_label.removeMouseMotionListener(l);
        };

        /**
         * Because every listener added here also lands on the label, changeLabelIntoSortableLabel
         * removes its sort listener from the label again, otherwise a label click would reach two
         * sort listeners.
         */
        public synchronized void addMouseListener(java.awt.event.MouseListener l) {
            super.addMouseListener(l);
            m_label.addMouseListener(l);
        }

        ;

        public synchronized void removeMouseListener(java.awt.event.MouseListener l) {
            super.removeMouseListener(l);
            m_label.removeMouseListener(l);
        }

        ;

        public void setToolTipText(String text) {
            super.setToolTipText(text);
            m_label.setToolTipText(text);
        }

        public void setFocusable(boolean focusable) {
            super.setFocusable(focusable);
        }

        /**
         * Returns the same fixed (-100, -100) that createComponent gives the container and label,
         * whatever the content.
         */
        public Dimension getPreferredSize() {
            return new Dimension(-100, -100);
        }

        public FlexContainer[] getFlexContainers() {
            return new FlexContainer[] { m_container };
        }

        /**
         * After each resize the container is stretched over the whole pane and the cached layout
         * sizes of container and row are cleared before sizeContent, so sizes computed for the old
         * bounds are not reused.
         */
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            m_container.setBounds(0, 0, width, height);
            m_container.getLayout().invalidateSizeBuffer();
            m_containerRow.invalidateSizeBuffer();
            sizeContent();
        }

        public void setForeground(java.awt.Color value) {
            super.setForeground(value);
            if (m_label != null)
                m_label.setForeground(value);
        }

        public void setFont(java.awt.Font value) {
            super.setFont(value);
            if (m_label != null)
                m_label.setFont(value);
        }

        /**
         * Content accessors return the raw m_text, not the HTML the label may show; there is no
         * text component, hence null.
         */
        public Object getContent() {
            return m_text;
        }

        public String getContentAsPlainText() {
            return m_text;
        }

        public JTextComponent getTextComponent() {
            return null;
        }
    }

    /**
     * Container for the label row; it offers all its children for drop-target setup and reports no
     * focusable child.
     */
    public class MyFlexTableContainer extends FlexTableContainer implements IComponentWithSubComponents {
        public MyFlexTableContainer(IImageLoader imageLoader, String comment) {
            super(imageLoader, comment);
        }

        public Component[] getSubComponentForSetDropTarget() {
            return getComponents();
        }

        public boolean hasFocusableSubComponent() {
            return false;
        }
    }

    /**
     * Popup and field are built on the first openSearch and reused afterwards, so the last search
     * text is still there when the popup reopens.
     */
    JPopupMenu m_positioningMenu = null;
    MySearchField m_positioningSearchField = null;

    String m_text;
    String m_image;
    String m_sortstatus;
    int m_sortsequence;
    String m_sortreference;
    boolean m_columnresizingenabled = true;
    Color m_columnresizerbackground = null;
    boolean m_dragdropenabled = true;
    boolean m_searchenabled = false;
    boolean m_sortenabled = true;
    /**
     * -100 is also the fallback passed to decodeSize, so an undecodable value gives the same width
     * as no value.
     */
    int m_textwidth = -100;
    boolean m_textcutwidth = false;
    String m_usesmartlabel = null;

    /**
     * Always raises the flag, even for an unchanged value, whereas setImage skips values equal to
     * the current one.
     */
    public void setText(String value) {
        m_text = value;
        m_changeText = true;
    }

    public String getText() {
        return m_text;
    }

    public void setImage(String value) {
        if (ValueManager.checkIfStringsAreEqual(value, m_image))
            return;
        m_image = value;
        m_changeImage = true;
    }

    public String getImage() {
        return m_image;
    }

    public void setTextcutwidth(String value) {
        m_textcutwidth = ValueManager.decodeBoolean(value, false);
    }

    public String getTextcutwidth() {
        // Getters return string forms; getColumnresizerbackground yields "null" when no colour was
        // set.
        return "" + m_textcutwidth;
    }

    public void setSortstatus(String value) {
        m_sortstatus = value;
        m_changeSortstatus = true;
    }

    public String getSortstatus() {
        return m_sortstatus;
    }

    public void setSortsequence(String value) {
        m_sortsequence = ValueManager.decodeInt(value, 0);
        m_changeSortsequence = true;
    }

    public String getSortsequence() {
        return "" + m_sortsequence;
    }

    public void setSortreference(String value) {
        m_sortreference = value;
        m_changeSortreference = true;
    }

    public String getSortreference() {
        return m_sortreference;
    }

    /**
     * The second decodeBoolean argument differs: false here and for textcutwidth, true for
     * sorting, drag and drop and resizing.
     */
    public void setSearchenabled(String value) {
        m_searchenabled = ValueManager.decodeBoolean(value, false);
    }

    public String getSearchenabled() {
        return "" + m_searchenabled;
    }

    public void setSortenabled(String value) {
        m_sortenabled = ValueManager.decodeBoolean(value, true);
    }

    public String getSortenabled() {
        return "" + m_sortenabled;
    }

    /**
     * setSearchenabled, setSortenabled, setDragdropenabled, setTextcutwidth and setUsesmartlabel
     * raise no flag: the values are read when events, layout or the next text change happen, so
     * changing usesmartlabel alone does not reformat the current text.
     */
    public void setDragdropenabled(String value) {
        m_dragdropenabled = ValueManager.decodeBoolean(value, true);
    }

    public String getDragdropenabled() {
        return "" + m_dragdropenabled;
    }

    public void setColumnresizingenabled(String value) {
        m_columnresizingenabled = ValueManager.decodeBoolean(value, true);
        m_changeResizingenabled = true;
    }

    public String getColumnresizingenabled() {
        return "" + m_columnresizingenabled;
    }

    public void setColumnresizerbackground(String value) {
        m_columnresizerbackground = ValueManager.decodeColor(value);
        m_changeResizerbackground = true;
    }

    public String getColumnresizerbackground() {
        return "" + m_columnresizerbackground;
    }

    public void setTextwidth(String value) {
        m_textwidth = ValueManager.decodeSize(value, -100);
        m_changeTextwidth = true;
    }

    public String getTextwidth() {
        return "" + m_textwidth;
    }

    public void setUsesmartlabel(String value) {
        m_usesmartlabel = value;
    }

    public String getUsesmartlabel() {
        return m_usesmartlabel;
    }

    /**
     * Nests label in the single container row, container in the pane; the page serves as image
     * loader for container and pane. The pane, not the label, is what getComponent returns.
     */
    public void createComponent() {
        m_container = new MyFlexTableContainer(getPage(), "Container in GRIDHEADERLABEL " + getId());
        ComponentOrientator.orientate(m_container);
        m_container.setPreferredSize(new Dimension(-100, -100));
        // The only row of the container; the label is added first, which is why moveChildElement
        // shifts child positions by one.
        m_containerRow = m_container.getLayout().addRow("THE row...");
        m_label = new MyLabel();
        ComponentOrientator.orientate(m_label);
        m_label.setPreferredSize(new Dimension(-100, -100));
        m_container.addComponent(m_containerRow, m_label);
        m_pane = new MySizeablePane(m_container, this, getPage());
        m_pane.setDefaultShading(true);
        ComponentOrientator.orientate(m_pane);
        m_pane.addFocusListener(new MyFocusListener());
    }

    /**
     * Change flags raised by the setters and each consumed once by applyComponentData.
     */
    boolean m_changeText;

    boolean m_changeImage;

    boolean m_changeSortstatus;

    boolean m_changeSortsequence;

    boolean m_changeSortreference;

    boolean m_changeResizingenabled;

    boolean m_changeResizerbackground;

    boolean m_changeTextwidth;

    /**
     * Each flag is cleared before its value is applied, so a setter call made during apply raises
     * it again for the next round.
     */
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeTextwidth) {
            m_changeTextwidth = false;
            m_label.setPreferredSize(new Dimension(m_textwidth, -100));
        }
        if (m_changeText) {
            m_changeText = false;
            String text = m_text;
            // "true" converts smart-text XML to label HTML and "multiline" to HTML; any other
            // value, including null, shows the text as is.
            if ("true".equals(m_usesmartlabel))
                text = SMARTLABELElement.convertSmartTextXMLToLabelHTML(text);
            else if ("multiline".equals(m_usesmartlabel))
                text = SMARTLABELElement.convertSmartTextXMLToHTML(text);
            m_label.setText(text);
        }
        if (m_changeImage) {
            m_changeImage = false;
            ImageIcon imageIcon = null;
            // A null image yields a null icon, which removes any icon shown before.
            if (m_image != null)
                imageIcon = getPage().loadImageIcon(m_image);
            m_label.setIcon(imageIcon);
        }
        if (m_changeSortreference) {
            m_changeSortreference = false;
            // Only a non-null reference makes the label sortable; a null reference leaves the
            // label unchanged.
            if (m_sortreference != null) {
                changeLabelIntoSortableLabel();
            }
        }
        if (m_changeSortstatus || m_changeSortsequence) {
            m_changeSortstatus = false;
            m_changeSortsequence = false;
            String postBgpaint = m_pane.getPostBgpaint();
            if (postBgpaint == null)
                postBgpaint = "";
            // Cuts the first "sortup(...);" from its start up to and including the next ");" after
            // it; 7 and 9 are the lengths of "sortup(" and "sortdown(". Example:
            // "sortup(2,right);focus();" becomes "focus();".
            int indexUp = postBgpaint.indexOf("sortup(");
            if (indexUp >= 0) {
                int index2 = postBgpaint.indexOf(");", indexUp + 7);
                postBgpaint = postBgpaint.substring(0, indexUp) + postBgpaint.substring(index2 + 2);
            }
            int indexDown = postBgpaint.indexOf("sortdown(");
            if (indexDown >= 0) {
                int index2 = postBgpaint.indexOf(");", indexDown + 9);
                postBgpaint = postBgpaint.substring(0, indexDown) + postBgpaint.substring(index2 + 2);
            }
            // The sort image is centred when the configuration says so; otherwise it goes opposite
            // the text: "right" normally, "left" for align "right", "left!" for "right!".
            String align = "center";
            if (LocalClientConfiguration.s_sortImageCentered == false) {
                align = "right";
                if ("right".equals(getAlign()))
                    align = "left";
                if ("right!".equals(getAlign()))
                    align = "left!";
            }
            // Ascending prepends a sortdown instruction and descending a sortup one; any other
            // status, including null, leaves none. Example: "ascending", sequence 1, align "right"
            // gives "sortdown(1,right);" in front of the rest.
            if (m_sortstatus != null && m_sortstatus.equals("ascending")) {
                postBgpaint = "sortdown(" + m_sortsequence + "," + align + ");" + postBgpaint;
            } else if (m_sortstatus != null && m_sortstatus.equals("descending")) {
                postBgpaint = "sortup(" + m_sortsequence + "," + align + ");" + postBgpaint;
            }
            m_pane.setPostBgpaint(postBgpaint);
        }
        if (m_changeResizingenabled) {
            m_changeResizingenabled = false;
            m_pane.setEnableResizing(m_columnresizingenabled);
        }
        if (m_changeResizerbackground) {
            m_changeResizerbackground = false;
            m_pane.setResizerBackground(m_columnresizerbackground);
        }
    }

    /**
     * Gives the label a hand cursor and makes the pane focusable when the element is, so the
     * pane's Space/Enter sort listener can receive keys.
     */
    private void changeLabelIntoSortableLabel() {

        m_label.setCursor(CursorUtil.CURSOR_HAND);
        if (this.getFocusableAsBoolean())
            m_pane.setFocusable(true);
        // The label already holds its own sorting listener, so the one forwarded from the pane is
        // taken off the label again and only serves the pane itself.
        MyMouseListenerForSorting sortListener = new MyMouseListenerForSorting();
        m_pane.addMouseListener(sortListener);
        m_label.removeMouseListener(sortListener);
    }

    public Component getComponent() {
        return m_pane;
    }

    /**
     * Takes the column index from the text after the first colon of the parent's drag-send value,
     * so resizing works even with drag and drop switched off. Example: "col:3" gives 3; without a
     * colon indexOf returns -1 and the whole string is decoded, with 0 as fallback.
     */
    public void reactOnNewSize(boolean rightOrBottomSizerWasUsed, int width) {
        FIXGRIDElement fge = findFixgridPageElement();
        if (fge == null)
            return;
        int indexColon = getDragsendFromParent().indexOf(':');
        int refIndex = ValueManager.decodeInt(getDragsendFromParent().substring(indexColon + 1), 0);
        CLog.L.log(CLog.LL_INF, "Columns width update, new width is " + width);
        fge.updateWidth(refIndex, width);
    }

    public void reactOnFinishedWithSizing() {
        FIXGRIDElement fge = findFixgridPageElement();
        if (fge == null)
            return;
        fge.updateWidthFinished();
    }

    /**
     * fromIndex is decoded from the dragged match, refIndex from this header's drag-send value. A
     * drop on the left half counts as before in left-to-right layouts and the right half in
     * right-to-left ones. Example, left to right: percX 30 gives before, percX 70 after. Any
     * throwable is logged, not passed on.
     */
    protected void processDrop(DropTargetDropEvent event, String match, float percX, float percY, int pixelX, int pixelY, int deltaX, int deltaY, int index, float deltaPercX, float deltaPercY) {
        try {
            FIXGRIDElement fge = findFixgridPageElement();
            if (fge == null)
                return;
            int indexColon = match.indexOf(':');
            int fromIndex = ValueManager.decodeInt(match.substring(indexColon + 1), 0);
            int refIndex = ValueManager.decodeInt(getDragsend().substring(indexColon + 1), 0);
            boolean before = true;
            if (ComponentOrientator.isLeftToRight()) {
                if (percX >= 50)
                    before = false;
            } else {
                if (percX < 50)
                    before = false;
            }
            fge.updateColumnSequence(fromIndex, refIndex, before);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "", t);
        }
    }

    public void applyAllign(int align) {
        m_label.setHorizontalAlignment(align);
    }

    protected boolean checkIfComponentSupportsPopupMenu() {
        return false;
    }

    /**
     * With drag and drop disabled both drag-send and drop-receive return null instead of the
     * inherited values.
     */
    public String getDragsend() {
        if (m_dragdropenabled == false)
            return null;
        return super.getDragsend();
    }

    public String getDragsendFromParent() {
        return super.getDragsend();
    }

    public String getDropreceive() {
        if (m_dragdropenabled == false)
            return null;
        return super.getDropreceive();
    }

    public org.daltenia.client.controls.layout.Row getRow() {
        return m_containerRow;
    }

    public FlexContainer getContainer() {
        return m_container;
    }

    @Override
    public void moveChildElement(PageElement child, int toIndex) {
        // The label sits before the child components in the row, so a child's row position is its
        // index plus one.
        m_containerRow.moveComponent(child.getComponent(), toIndex + 1);
        super.moveChildElement(child, toIndex);
    }

    @Override
    public void invalidateLayoutSizeBuffer() {
        m_container.getLayout().invalidateSizeBuffer();
        m_containerRow.invalidateSizeBuffer();
        super.invalidateLayoutSizeBuffer();
    }

    @Override
    public void updateComponentAfterChildUpdate() {
        super.updateComponentAfterChildUpdate();
        invalidateLayoutSizeBuffer();

        m_container.getLayout().relayout();
    }

    private void processSort() {
        FIXGRIDElement fge = findFixgridPageElement();
        if (fge != null)
            fge.processSort(m_sortreference);
    }

    /**
     * Walks the parent chain and returns the nearest FIXGRIDElement, or null if none; every caller
     * then does nothing.
     */
    private FIXGRIDElement findFixgridPageElement() {
        PageElement currentPE = this;
        for (;;) {
            currentPE = currentPE.getParent();
            if (currentPE == null)
                break;
            if (currentPE instanceof FIXGRIDElement) {
                return (FIXGRIDElement) currentPE;
            }
        }
        return null;
    }

    /**
     * The first call builds the popup with a 100 px wide field at font size 10, four pixels
     * shorter than its preferred height. Each call shows it at the click point relative to the
     * pane, focuses the field and selects its old text so typing replaces it.
     */
    private void openSearch(java.awt.Point p) {

        if (m_positioningMenu == null) {

            m_positioningMenu = new JPopupMenu();

            CCSwingUtil.initializeJPopupMenu(m_positioningMenu);

            m_positioningSearchField = new MySearchField();
            m_positioningSearchField.setFont(ValueManager.decodeFont("size:10"));
            Dimension dim = m_positioningSearchField.getPreferredSize();
            m_positioningSearchField.setPreferredSize(new Dimension(100, dim.height - 4));

            m_positioningMenu.add(m_positioningSearchField);
        }
        m_positioningMenu.show(m_pane, p.x, p.y);
        CCFocusSetter.requestFocus(m_positioningSearchField, this);
        m_positioningSearchField.selectAll();
        CLog.L.log(CLog.LL_INF, "open Search menu was opened");
    }

    /**
     * Called from the search field's flush runner; walks the parents like findFixgridPageElement
     * and hands the text and this column's sort reference to the first grid found.
     */
    private void processSearch(String searchText) {
        CLog.L.log(CLog.LL_INF, "Starting processSearch");
        PageElement currentPE = this;
        for (;;) {
            currentPE = currentPE.getParent();
            if (currentPE == null)
                break;
            if (currentPE instanceof FIXGRIDElement) {
                CLog.L.log(CLog.LL_INF, "Found grid element");
                ((FIXGRIDElement) currentPE).processSearch(searchText, m_sortreference);
                break;
            }
        }
        CLog.L.log(CLog.LL_INF, "Finished processSearch");
    }

}
