/*
 * Builds a bordered, non-opaque Swing panel that lays out one text editor (a plain or a formatted
 * field, chosen by the constructor) and a clickable icon label on its trailing edge with absolute
 * bounds. A press on the icon, F4, Ctrl+Space, or a press on the field when the click area is
 * "fieldandicon" runs the registered IComboFieldListener. sizeContent recomputes both bounds on
 * resize, show, icon change, enable, editable and always-popup changes. Background-paint strings
 * live on the panel; both inner field classes forward their IBgpaint calls to it through m_this.
 * Value and formatter methods cast the editor and so need the formatted field type.
 */
package org.daltenia.client.controls.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.Format;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.Document;
import javax.swing.text.InternationalFormatter;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DarkenBgpaintFocusListener;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.NoBorderGridEmptyBorder;
import org.daltenia.client.elements.IComponentWithSubComponents;
import org.daltenia.client.page.Page;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.FieldValueManager;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * 
 * This is the field that is used for my-field including the combo-box option.
 * 
 * It is a composite panel containing a JFormatted or JTextfield and an icon
 * 
 */

public class FieldWithIcon extends JPanel implements IField, IFormattedField, IBgpaint, IAlignableInsideRow, IComponentWithSubComponents {

    /**
     * Passing 0 to the constructor creates a MyTextField.
     */
    public static int FIELDTYPE_FIELD = 0;

    /**
     * Passing 1 creates a MyFormattedTextField; any other value makes the constructor throw an
     * Error.
     */
    public static int FIELDTYPE_FORMATTEDFIELD = 1;

    /**
     * Shared icons are loaded when the class loads; initialize reloads them, and new instances
     * copy whichever references are current into their m_image fields.
     */
    static ImageIcon ICON_DEFAULT = new SwingClassloaderReader().readImage("org/daltenia/client/resources/valuehelp.png", true);

    static ImageIcon ICON_MOUSEOVER = new SwingClassloaderReader().readImage("org/daltenia/client/resources/valuehelpmouseover.png", true);

    static ImageIcon ICON_SELECTED = new SwingClassloaderReader().readImage("org/daltenia/client/resources/valuehelpselected.png", true);

    /**
     * Border decoded from a left and right spec of 3; it replaces the inner field's own border so
     * that only the panel's matte border frames the control.
     */
    static Border NULLBORDER = ValueManager.decodeBorder("left:3;right:3");

    /**
     * Controller that sizeContent consults to decide whether the icon gets space; the panel's own
     * enabled flag is not used there.
     */
    IEnabled m_enabledController;

    /**
     * Inner editor that receives all text, caret, font and focus calls; its concrete class depends
     * on the field type.
     */
    JTextField m_field;

    JLabel m_icon;

    /**
     * Outer instance that the inner field classes use to read and write the panel's paint
     * settings.
     */
    FieldWithIcon m_this = this;

    /**
     * Existing instances keep the icon references they already hold; only instances created or
     * updated afterwards see the reloaded images.
     */
    public static void initialize() {
        SwingClassloaderReader clReader = new SwingClassloaderReader();
        ICON_DEFAULT = clReader.readImage("org/daltenia/client/resources/valuehelp.png", true);
        ICON_MOUSEOVER = clReader.readImage("org/daltenia/client/resources/valuehelpmouseover.png", true);
        ICON_SELECTED = clReader.readImage("org/daltenia/client/resources/valuehelpselected.png", true);
    }

    /**
     * Has effect only for the plain field type; a formatted field ignores the setting.
     */
    public void setSpecialCopyPastMode(boolean value) {
        if (m_field instanceof MyTextField)
            ((MyTextField) m_field).setSpecialCopyPasteMode(value);
    }

    /**
     * With null or any value other than "fieldandicon", presses on the text field are ignored and
     * only the icon reacts.
     */
    String m_mouseclickarea = null;

    // if set true then no event handling is done on field but only (!) icon
    // this also includes the enabling, which switches automatically off
    private boolean m_onlyIconInput = false;

    /**
     * Explicit preferred size; while null, getPreferredSize computes one from the field and the
     * icon.
     */
    private Dimension m_preferredSize;

    /**
     * Space reserved on the trailing edge for the icon, taken from the default image only.
     */
    int m_iconWidth;

    /**
     * Height lost when the field's own border is replaced by NULLBORDER, added back in the size
     * methods; e.g. 24 with border and 20 without gives 4.
     */
    int m_borderHeightDifference;

    public boolean isOnlyIconInput() {
        return m_onlyIconInput;
    }

    public void setOnlyIconInput(boolean onlyIconInput) {
        m_onlyIconInput = onlyIconInput;
    }

    /**
     * A null argument falls back to the matching shared icon; afterwards the icon width is re-read
     * from the default image and the content is laid out again.
     */
    public void updateIcons(ImageIcon image, ImageIcon imageRollover, ImageIcon imagePressed) {
        if (image != null) {
            m_imageDefault = image;
        } else {
            m_imageDefault = ICON_DEFAULT;
        }
        if (imageRollover != null) {
            m_imageMouseover = imageRollover;
        } else {
            m_imageMouseover = ICON_MOUSEOVER;
        }
        if (imagePressed != null) {
            m_imageSelected = imagePressed;
        } else {
            m_imageSelected = ICON_SELECTED;
        }

        m_iconWidth = m_imageDefault.getIconWidth();
        m_icon.setIcon(m_imageDefault);
        sizeContent();
    }

    public String getMouseclickarea() {
        return m_mouseclickarea;
    }

    public void setMouseclickarea(String mouseclickarea) {
        m_mouseclickarea = mouseclickarea;
    }

    IComboFieldListener m_comboFieldListener;

    Page m_page;

    boolean m_alwaysProvidePopup = false;
    
    boolean m_editableDefault = true;

    public FieldWithIcon(Page page, int fieldType, IEnabled enabledController) {
        this(page, false, fieldType, enabledController);
    }

    /**
     * The m_image fields are already set when this body runs, because instance field initializers
     * run before the constructor body.
     */
    public FieldWithIcon(Page page, boolean onlyIconInput, int fieldType, IEnabled enabledController) {
        m_page = page;
        m_onlyIconInput = onlyIconInput;
        m_enabledController = enabledController;

        // set the object itself
        setOpaque(false);
        // Null layout: the children are placed only by sizeContent.
        setBackground(null);
        setLayout(null);
        // Called while m_field is still null, so the overriding setFocusable does nothing here;
        // isFocusable reports false anyway.
        setFocusable(false);

        // create and layout the pieces
        if (fieldType == FIELDTYPE_FIELD) {
            m_field = new MyTextField();
        } else if (fieldType == FIELDTYPE_FORMATTEDFIELD) {
            m_field = new MyFormattedTextField();
        } else {
            throw new Error("SHOULD NEVER HAPPEN! passed fieldType = " + fieldType);
        }
        ComponentOrientator.orientate(m_field);
        m_icon = new JLabel();
        ComponentOrientator.orientate(m_icon);
        m_icon.setIcon(m_imageDefault);
        m_icon.setOpaque(false);
        m_icon.setCursor(CursorUtil.CURSOR_HAND);
        m_icon.setFocusable(false);
        m_field.setOpaque(false);
        // m_field already exists here, so the overriding setBorder keeps the field's default
        // border, because that border is neither null nor replaced.
        setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ValueManager.decodeColor("#abadb3")));
        // The field's height is measured first with its default border and then with NULLBORDER,
        // and the difference is kept for the size methods.
        int heightWithBorder = m_field.getPreferredSize().height;
        m_field.setBorder(NULLBORDER);
        int heightWithoutBorder = m_field.getPreferredSize().height;
        m_borderHeightDifference = heightWithBorder - heightWithoutBorder;
        m_icon.setBorder(null);
        add(m_field);
        add(m_icon);

        // and add listeners to
        addComponentListener(new MyComponentListener());
        // The same listener class serves both children; it tells them apart by the component it
        // was created with.
        m_icon.addMouseListener(new MyMouseListener(m_icon));
        m_field.addMouseListener(new MyMouseListener(m_field));
        m_field.addKeyListener(new MyKeyListener());

        // initialize params
        m_iconWidth = m_imageDefault.getIconWidth();

        // pre-process field based on parameters
        if (m_onlyIconInput) {
            m_field.setEnabled(false);
        }
    }

    /**
     * Lays the children out again whenever the panel's size or visibility changes.
     */
    class MyComponentListener extends DefaultComponentListener {

        public void componentResized(ComponentEvent e) {
            sizeContent();
        }

        public void componentShown(ComponentEvent e) {
            sizeContent();
        }

    }

    /**
     * Hovering over either child shows the mouseover image; a qualifying press shows the selected
     * image and calls the combo listener; release restores the default image.
     */
    class MyMouseListener extends DefaultMouseListener {
        Component i_component;

        public MyMouseListener(Component component) {
            i_component = component;
        }

        public void mouseEntered(MouseEvent e) {
            m_icon.setIcon(m_imageMouseover);
        }

        public void mouseExited(MouseEvent e) {
            m_icon.setIcon(m_imageDefault);
        }

        public void mousePressed(MouseEvent e) {
            // only continue if configuration OK for mouse click
            if (m_field == i_component) {
                if (m_mouseclickarea == null)
                    return;
                if (!"fieldandicon".equals(m_mouseclickarea))
                    return;
            }
            // only for clickcount 1
            if (e.getClickCount() > 1)
                return;
            // only for button LEFT
            if (e.getButton() != MouseEvent.BUTTON1)
                return;
            m_icon.setIcon(m_imageSelected);
            if (m_field == i_component) {
                // For field presses, focusing and the listener call are queued through
                // CCSwingUtil.invokeLater; icon presses call the listener directly.
                CCSwingUtil.invokeLater(new Runnable() {
                    public void run() {
                        CCFocusSetter.requestFocusInWindow(m_field, this);
                        CCFocusSetter.requestFocus(m_field, this);

                        callComboFieldListener();
                    }
                });
            }
            if (m_icon == i_component) {
                callComboFieldListener();
            }
        }

        public void mouseReleased(MouseEvent e) {
            m_icon.setIcon(m_imageDefault);
        }
    }

    /**
     * Opens the popup on F4 with no modifier, or on Ctrl+Space without Alt or Shift.
     */
    class MyKeyListener extends DefaultKeyListener {

        public void keyPressed(KeyEvent e) {
            super.keyPressed(e);
            // Check for F4
            if (e.getKeyCode() == KeyEvent.VK_F4 && !e.isAltDown() && !e.isControlDown() && !e.isShiftDown()) {
                callComboFieldListener();
            }

            // Check for CTRL + SPACE
            if (e.getKeyCode() == KeyEvent.VK_SPACE && !e.isAltDown() && e.isControlDown() && !e.isShiftDown()) {
                callComboFieldListener();
            }

        }

    }

    /**
     * Example width 120, height 24, icon 16: the field gets x 2, width 101 and the icon gets x
     * 103, width 16, both at y 1 with height 22. Without the icon the field gets width 117 and the
     * icon is moved to (-10, -10) with size 0.
     */
    protected void sizeContent() {
        if (!m_alwaysProvidePopup && !m_enabledController.getEnabledBoolean()) {
            ComponentOrientator.setLTRRTLBounds(this, m_field, 2, 1, getWidth() - 3, getHeight() - 2);
            m_icon.setBounds(-10, -10, 0, 0);
        } else {
            ComponentOrientator.setLTRRTLBounds(this, m_field, 2, 1, getWidth() - m_iconWidth - 3, getHeight() - 2);
            ComponentOrientator.setLTRRTLBounds(this, m_icon, getWidth() - m_iconWidth - 1, 1, m_iconWidth, getHeight() - 2);
        }
    }

    /**
     * Does nothing without a listener, or when the panel is disabled and always-popup is off; a
     * disabled panel with always-popup on calls the listener without moving focus.
     */
    protected void callComboFieldListener() {
        if (m_comboFieldListener == null)
            return;
        if (!isEnabled() && !m_alwaysProvidePopup)
            return;
        if (isEnabled())
            CCFocusSetter.requestFocusInWindow(getTextComponent(), this);
        m_comboFieldListener.reactOnComboRequest();

    }

    public void setComboFieldListener(IComboFieldListener listener) {
        m_comboFieldListener = listener;
    }

    /**
     * When true, sizeContent keeps the icon visible even if the enabled controller reports false.
     */
    public void setAlwaysProvidePopup(boolean value) {
        m_alwaysProvidePopup = value;
        sizeContent();
    }

    /**
     * If the field has no font, a default scaled font is set before the text.
     */
    public void setText(String value) {
        if (m_field.getFont() == null)
            m_field.setFont(ValueManager.getDefaultScaledFont());
        m_field.setText(value);
    }

    public String getText() {
        return m_field.getText();
    }

    /**
     * Also runs during JPanel construction, before m_field exists, hence the null check. A null or
     * NoBorderGridEmptyBorder border removes the field's padding; any other border restores
     * NULLBORDER only if the field currently has none.
     */
    public void setBorder(Border border) {
        if (m_field != null) {
            if (border == null || border instanceof NoBorderGridEmptyBorder) {
                m_field.setBorder(null);
            } else if (m_field.getBorder() == null) {
                m_field.setBorder(NULLBORDER);
            }
        }
        super.setBorder(border);
    }

    /**
     * Focus requests are redirected to the inner field through CCFocusSetter.
     */
    public void requestFocus() {
        CLog.L.log(CLog.LL_INF, "FIELDWITHICON: focus requested");
        CCFocusSetter.requestFocus(m_field, this);
    }

    /**
     * Returns true whatever the focus setter achieves.
     */
    public boolean requestFocusInWindow() {
        CLog.L.log(CLog.LL_INF, "FIELDWITHICON: focus in window requested");
        CCFocusSetter.requestFocusInWindow(m_field, this);
        return true;
    }

    public boolean requestFocus(boolean temporary) {
        if (m_field != null) {
            return m_field.requestFocus(temporary);
        }
        return false;
    }

    /**
     * The temporary flag is not passed on to the field.
     */
    protected boolean requestFocusInWindow(boolean temporary) {
        if (m_field != null)
            return m_field.requestFocusInWindow();
        return false;
    }

    /**
     * The panel counts as focused when either it or the inner field has focus.
     */
    public boolean hasFocus() {
        boolean result = super.hasFocus();
        if (!result)
            result = m_field.hasFocus();
        return result;
    }

    public void setDisabledTextColor(Color value) {
        m_field.setDisabledTextColor(value);
    }

    public void setForeground(Color value) {
        super.setForeground(value);
        if (m_field != null)
            m_field.setForeground(value);
    }

    public Color getForeground() {
        return super.getForeground();
    }

    public void setFont(Font value) {
        super.setFont(value);
        if (m_field != null)
            m_field.setFont(value);
    }

    public void setToolTipText(String text) {
        super.setToolTipText(text);
        if (m_field != null)
            m_field.setToolTipText(text);
    }

    public void selectAll() {
        m_field.selectAll();
    }

    /**
     * Only the inner field's focusability changes; the panel itself always reports false.
     */
    public void setFocusable(boolean focusable) {
        if (m_field != null)
            m_field.setFocusable(focusable);
    }

    public boolean isFocusable() {
        return false;
    }

    /**
     * Fixed minimum width of 30; the height matches the preferred height.
     */
    public Dimension getMinimumSize() {
        return new Dimension(30, m_field.getPreferredSize().height + m_borderHeightDifference);
    }

    /**
     * Example: field 100x20, icon 16, border difference 4 gives 118x24. The icon width is added
     * even when sizeContent hides the icon.
     */
    public Dimension getPreferredSize() {
        if (m_preferredSize == null) {
            Dimension dim = m_field.getPreferredSize();
            dim.width += m_iconWidth + 2;
            dim.height += m_borderHeightDifference;
            return dim;
        } else {
            return m_preferredSize;
        }
    }

    public void setPreferredSize(Dimension dim) {
        m_preferredSize = dim;
    }

    public void setHorizontalAlignment(int value) {
        m_field.setHorizontalAlignment(value);
    }

    /**
     * The final editable state equals value outside only-icon mode and is false in it; the layout
     * is refreshed afterwards.
     */
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        if (value)
            m_field.setEditable(m_editableDefault); // in that case the editable
                                                      // state needs to be reset
        if (m_onlyIconInput == false)
            m_field.setEditable(value);
        else
            m_field.setEditable(false);
        sizeContent();
    }

    /**
     * The layout is refreshed after the editable change.
     */
    public void setEditable(boolean value) {
        m_field.setEditable(value);
        sizeContent();
    }

    public void setScrollOffset(int scrollOffset) {
        m_field.setScrollOffset(scrollOffset);
    }

    public void setCaretPosition(int position) {
        m_field.setCaretPosition(position);
    }

    /**
     * Content is the raw field text, not the formatted value.
     */
    public Object getContent() {
        return m_field.getText();
    }

    public String getContentAsPlainText() {
        return m_field.getText();
    }

    public Document getDocument() {
        return m_field.getDocument();
    }

    public int getCaretPosition() {
        return m_field.getCaretPosition();
    }

    /**
     * Valid only with the formatted field type; otherwise the cast fails.
     */
    public JFormattedTextField.AbstractFormatter getFormatter() {
        return ((MyFormattedTextField) m_field).getFormatter();
    }

    /**
     * Returns null without a formatter; otherwise the formatter must be an InternationalFormatter
     * for the cast to succeed.
     */
    public Format getTextFormat() {
        JFormattedTextField.AbstractFormatter formatter = getFormatter();
        if (formatter == null)
            return null;
        return ((InternationalFormatter) formatter).getFormat();
    }

    public String getSelectedText() {
        return m_field.getSelectedText();
    }

    public JTextComponent getTextComponent() {
        return m_field;
    }

    public void setMargin(Insets margin) {
        m_field.setMargin(margin);
    }

    /**
     * Paint settings owned by the panel; BackgroundPainter uses them in paintComponent, and both
     * inner fields read and write them through delegation.
     */
    String i_bgpaint;

    String i_preBgpaint;

    String i_postBgpaint;

    public void setBgpaint(String value) {
        i_bgpaint = value;
        repaint();
    }

    public String getBgpaint() {
        return i_bgpaint;
    }

    public void setPreBgpaint(String value) {
        i_preBgpaint = value;
        repaint();
    }

    public String getPreBgpaint() {
        return i_preBgpaint;
    }

    public void setPostBgpaint(String value) {
        i_postBgpaint = value;
        repaint();
    }

    public String getPostBgpaint() {
        return i_postBgpaint;
    }

    /**
     * The panel never asks for default shading.
     */
    public boolean checkIfDefaultShading() {
        return false;
    }

    boolean i_drawFocusBorder = true;

    public void setDrawFocusBorder(boolean value) {
        i_drawFocusBorder = value;
    }

    public boolean checkIfToDrawFocusBorder() {
        return i_drawFocusBorder;
    }

    /**
     * The background is painted first, then the normal panel painting draws on top.
     */
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        BackgroundPainter.paintBackground(this, g2, m_page, i_preBgpaint, i_bgpaint, i_postBgpaint);
        super.paintComponent(g);
    }

    /**
     * Vertical alignment value kept for row layouts; defaults to 0.
     */
    int m_rowAlignmentY = 0;

    public int getRowAlignmentY() {
        return m_rowAlignmentY;
    }

    public void setRowAlignmentY(int value) {
        m_rowAlignmentY = value;
    }

    /**
     * These value methods all cast the editor and need the formatted field type.
     */
    public void commitEdit() throws ParseException {
        mftf_field().commitEdit();
    }

    public Object getValue() {
        return mftf_field().getValue();
    }

    /**
     * The object accessors are aliases of getValue and setValue.
     */
    public Object getValueObject() {
        return getValue();
    }

    public void setValue(Object value) {
        mftf_field().setValue(value);
    }

    public void setValueObject(Object value) {
        setValue(value);
    }

    public void setFormatterFactory(JFormattedTextField.AbstractFormatterFactory factory) {
        mftf_field().setFormatterFactory(factory);
    }

    private MyFormattedTextField mftf_field() {
        return ((MyFormattedTextField) m_field);
    }

    /**
     * Plain editor that stays transparent: its background and opaque setters are no-ops after
     * construction, so the panel's background shows through, and its paint settings are stored on
     * the panel.
     */
    public class MyTextField extends JTextField implements IBgpaint {

        public MyTextField() {
            super.setBackground(null);
            super.setOpaque(false);
            addFocusListener(new DarkenBgpaintFocusListener(false));
        }

        public void setBackground(Color value) {
        }

        public void setOpaque(boolean value) {
        }

        public boolean checkIfDefaultShading() {
            return m_this.checkIfDefaultShading();
        }

        public String getBgpaint() {
            return m_this.getBgpaint();
        }

        public String getPostBgpaint() {
            return m_this.getPostBgpaint();
        }

        public String getPreBgpaint() {
            return m_this.getPreBgpaint();
        }

        public void setBgpaint(String value) {
            m_this.setBgpaint(value);
        }

        public void setPostBgpaint(String value) {
            m_this.setPostBgpaint(value);
        }

        public void setPreBgpaint(String value) {
            m_this.setPreBgpaint(value);
        }

        public void setDrawFocusBorder(boolean value) {
            m_this.setDrawFocusBorder(value);
        }

        public boolean checkIfToDrawFocusBorder() {
            return m_this.checkIfToDrawFocusBorder();
        }

        /**
         * Copy and paste flags are true only while copy or paste is running, so the text
         * conversions apply only to clipboard transfers.
         */
        boolean i_specialCopyPasteMode = false;

        boolean i_isInCopyMode = false;

        boolean i_isInPasteMode = false;

        public void setSpecialCopyPasteMode(boolean specialCopyPasteMode) {
            i_specialCopyPasteMode = specialCopyPasteMode;
        }

        /**
         * The text image is centered vertically at x 0 before the text is painted; e.g. field
         * height 24 and image 16 gives delta (24-2-16)/2 = 3 and yPos 4. A taller image stays at
         * yPos 1.
         */
        public void paintComponent(Graphics g) {
            if (m_textImage != null) {
                int yPos = 1;
                if (m_textImage.getIconHeight() < m_field.getHeight() - 2) {
                    int delta = m_field.getHeight() - 2 - m_textImage.getIconHeight();
                    delta = delta / 2;
                    yPos += delta;
                }
                ComponentOrientator.drawImage(m_textImage, 0, yPos, g, m_field);
            }
            super.paintComponent(g);
        }

        public void copy() {
            i_isInCopyMode = true;
            super.copy();
            i_isInCopyMode = false;
        }

        public void paste() {
            i_isInPasteMode = true;
            super.paste();
            i_isInPasteMode = false;
        }

        /**
         * During a copy in special mode, the selected one-line text is expanded into multi-line
         * text.
         */
        public String getSelectedText() {
            String result = super.getSelectedText();
            if (result != null && i_isInCopyMode && i_specialCopyPasteMode) {
                result = FieldValueManager.convertOneLineIntoNormalMultiLine(result);
            }
            return result;
        }

        /**
         * During a paste in special mode, multi-line content is folded into one line before it is
         * inserted.
         */
        public void replaceSelection(String content) {
            if (content != null && i_isInPasteMode && i_specialCopyPasteMode) {
                content = FieldValueManager.convertMulitLineIntoOneLine(content);
            }
            super.replaceSelection(content);
        }

    }

    /**
     * Formatted editor with the same transparency and paint delegation; unlike the plain one it
     * installs no darkening focus listener and instead selects all its text when it gains focus
     * while enabled.
     */
    public class MyFormattedTextField extends JFormattedTextField implements IBgpaint {

        public MyFormattedTextField() {
            super.setBackground(null);
            super.setOpaque(false);
        }

        public void setBackground(Color value) {
        }

        public void setOpaque(boolean value) {
        }

        protected void processFocusEvent(FocusEvent e) {
            super.processFocusEvent(e);
            if (e.getID() == FocusEvent.FOCUS_GAINED) {
                // select the whole content when an enabled field gains the focus
                if (isEnabled()) {
                    selectAll();
                }
            }
        }

        public boolean checkIfDefaultShading() {
            return m_this.checkIfDefaultShading();
        }

        public String getBgpaint() {
            return m_this.getBgpaint();
        }

        public String getPostBgpaint() {
            return m_this.getPostBgpaint();
        }

        public String getPreBgpaint() {
            return m_this.getPreBgpaint();
        }

        public void setBgpaint(String value) {
            m_this.setBgpaint(value);
        }

        public void setPostBgpaint(String value) {
            m_this.setPostBgpaint(value);
        }

        public void setPreBgpaint(String value) {
            m_this.setPreBgpaint(value);
        }

        public void setDrawFocusBorder(boolean value) {
            m_this.setDrawFocusBorder(value);
        }

        public boolean checkIfToDrawFocusBorder() {
            return m_this.checkIfToDrawFocusBorder();
        }

    }

    /**
     * Per-instance icon images; updateIcons replaces them, and the mouse listener switches between
     * them.
     */
    ImageIcon m_imageDefault = ICON_DEFAULT;

    ImageIcon m_imageMouseover = ICON_MOUSEOVER;

    ImageIcon m_imageSelected = ICON_SELECTED;

    /**
     * Listeners are forwarded to the children present at call time, which after construction are
     * the field and the icon.
     */
    public synchronized void addMouseListener(MouseListener l) {
        super.addMouseListener(l);
        Component[] components = getComponents();
        for (Component comp : components) {
            comp.addMouseListener(l);
        }
    }

    public synchronized void removeMouseListener(MouseListener l) {
        super.removeMouseListener(l);
        Component[] components = getComponents();
        for (Component comp : components) {
            comp.removeMouseListener(l);
        }
    }

    public synchronized void addMouseMotionListener(MouseMotionListener l) {
        super.addMouseMotionListener(l);
        Component[] components = getComponents();
        for (Component comp : components) {
            comp.addMouseMotionListener(l);
        }
    }

    public synchronized void removeMouseMotionListener(MouseMotionListener l) {
        super.removeMouseMotionListener(l);
        Component[] components = getComponents();
        for (Component comp : components) {
            comp.removeMouseMotionListener(l);
        }
    }

    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
        Component[] components = getComponents();
        for (Component comp : components) {
            comp.addKeyListener(l);
        }
    }

    public synchronized void removeKeyListener(KeyListener l) {
        super.removeKeyListener(l);
        Component[] components = getComponents();
        for (Component comp : components) {
            comp.removeKeyListener(l);
        }
    }

    /**
     * Focus listeners go only to the inner field, since the panel itself never takes focus.
     */
    public synchronized void addFocusListener(FocusListener l) {
        m_field.addFocusListener(l);
    }

    public synchronized void removeFocusListener(FocusListener l) {
        m_field.removeFocusListener(l);
    }

    public boolean isEditable() {
        return m_field.isEditable();
    }

    /**
     * Both children are returned so that drops onto either one reach the handler.
     */
    public Component[] getSubComponentForSetDropTarget() {
        return new Component[] { m_field, m_icon };
    }

    public boolean hasFocusableSubComponent() {
        return true;
    }

    /**
     * Editable state that setEnabled(true) and resetEditable apply.
     */
    public void setEditableDefault(boolean value) {
        m_editableDefault = value;
    }

    public void resetEditable() {
        setEditable(m_editableDefault);
    }

    /**
     * Image drawn only by MyTextField, left of the text; setting it does not repaint the field.
     */
    ImageIcon m_textImage = null;

    public void setTextImage(ImageIcon icon) {
        m_textImage = icon;
    }

    /**
     * Callback run when the user asks for the popup by icon, field click, F4 or Ctrl+Space.
     */
    public static interface IComboFieldListener {

        public void reactOnComboRequest();

    }

}
