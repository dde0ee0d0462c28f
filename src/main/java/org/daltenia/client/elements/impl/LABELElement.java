/*
 * Shows a text and/or an image in a Swing label as a page element. The setters only store values
 * and raise change flags, and applyComponentData later pushes them into the label in a fixed
 * order: vertical alignment, formatter, image, then text. A format change forces the text to be
 * applied again. The inner label blocks outside background and opacity changes, paints its
 * background through BackgroundPainter, and measures itself with a placeholder when its text is
 * blank. After text or bounds changes it queues a check that shows the full text as a tooltip when
 * the label is too narrow, and a mouse listener can pop up the whole text in a dialog.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.impl.CCFormatters;
import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.IOpaqueAwareComponent;
import org.daltenia.client.controls.layout.IAdditionalSizeInfo;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DarkenBgpaintFocusListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.lookandfeel.CaptainCasaLabelUI;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class LABELElement extends PageElementColumn implements IPageElementAlignable
{
    /**
     * Swing label that stores the three bgpaint strings, row alignment and size-hint flags. Its
     * text as passed in is kept apart from the text it displays, so that the tooltip check can use
     * it.
     */
    public class MyLabel extends JLabel implements IBgpaint, IAlignableInsideRow, IAdditionalSizeInfo, IAccessComponentContent, IOpaqueAwareComponent
    {
        public MyLabel()
        {
            // Goes through super because the overrides below ignore these calls.
            super.setOpaque(false);
            super.setBackground(null);

            super.setFocusable(false);
            addFocusListener(new DarkenBgpaintFocusListener(false));
        }

        /**
         * Text as handed to setText, before non-breakable replacement; it becomes the tooltip when
         * the label is truncated.
         */
        String i_originalText;

        /**
         * Ignored, so the background comes only from the bgpaint strings painted by
         * BackgroundPainter.
         */
        @Override
        public void setBackground(Color value)
        {
        }

        /**
         * Ignored. setOpaqueOAC is the only way to change opacity.
         */
        @Override
        public void setOpaque(boolean value)
        {
        }

        @Override
        public void setOpaqueOAC(boolean value)
        {
            super.setOpaque(value);
        }

        // Bgpaint implementation
        String i_bgpaint;

        public void setBgpaint(String value)
        {
            i_bgpaint = value;
            repaint();
        }

        public String getBgpaint()
        {
            return i_bgpaint;
        }

        String i_preBgpaint;

        public void setPreBgpaint(String value)
        {
            i_preBgpaint = value;
            repaint();
        }

        public String getPreBgpaint()
        {
            return i_preBgpaint;
        }

        String i_postBgpaint;

        public void setPostBgpaint(String value)
        {
            i_postBgpaint = value;
            repaint();
        }

        public String getPostBgpaint()
        {
            return i_postBgpaint;
        }

        public boolean checkIfDefaultShading()
        {
            return false;
        }

        /**
         * Only stored here and read back through checkIfToDrawFocusBorder.
         */
        boolean i_drawFocusBorder = true;

        public void setDrawFocusBorder(boolean value)
        {
            i_drawFocusBorder = value;
        }

        public boolean checkIfToDrawFocusBorder()
        {
            return i_drawFocusBorder;
        }

        @Override
        public void paint(Graphics g)
        {
            // With a CaptainCasaLabelUI installed, this method does not paint the background
            // itself.
            if (!(getUI() instanceof CaptainCasaLabelUI))
            {
                paintBackground(g);
            }
            super.paint(g);
        }

        public void paintBackground(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;
            BackgroundPainter.paintBackground(this, g2, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);
        }

        // IAlignableInsideRow implementation
        int m_rowAlignmentY = 0;

        /**
         * The two hint-only flags are only stored and reported through the check methods.
         */
        boolean i_widthIsHintOnly;

        boolean i_heightIsHintOnly;

        public int getRowAlignmentY()
        {
            return m_rowAlignmentY;
        }

        public void setRowAlignmentY(int value)
        {
            m_rowAlignmentY = value;
        }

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

        /**
         * For non-blank text, uses Swing's minimum size. With cutwidth set, a negative preferred
         * width other than Integer.MIN_VALUE, such as -1, drops the minimum width to 0.
         */
        @Override
        public Dimension getMinimumSize()
        {
            if (getText() != null && getText().trim().length() > 0)
            {
                Dimension result = super.getMinimumSize();
                if (m_cutwidth)
                {
                    Dimension prefSize = getPreferredSize();
                    if (prefSize.width < 0 && prefSize.width != Integer.MIN_VALUE)
                    {
                        result.width = 0;
                    }
                }
                return result;
            }
            // we temporarily set the text to a nonempty value (is reset to empty after minimum size has been calculated)
            i_pseudoSetText = true;
            // Measuring with one letter gives a blank label the height of a one-line label.
            // i_pseudoSetText keeps these two setText calls from queuing tooltip checks.
            setText("A");
            Dimension result = super.getMinimumSize();
            setText("");
            // m_image and m_text are the outer element's values. With neither set, the label asks
            // for no width, only height.
            if (m_image == null && m_text == null)
            {
                result.width = 0;
            }
            i_pseudoSetText = false;
            return result;
        }

        @Override
        public Dimension getPreferredSize()
        {
            // Same placeholder measuring as getMinimumSize, without the width adjustments.
            if (getText() != null && getText().trim().length() > 0)
            {
                Dimension result = super.getPreferredSize();
                return result;
            }
            // we temporarily set the text to a nonempty value (is reset to empty after preferred size has been calculated)
            i_pseudoSetText = true;
            setText("A");
            Dimension result = super.getPreferredSize();
            setText("");
            i_pseudoSetText = false;
            return result;
        }

        @Override
        public void setFocusable(boolean focusable)
        {
            super.setFocusable(focusable);
        }

        @Override
        public void setBorder(Border border)
        {
            super.setBorder(border);
        }

        /**
         * Marks a tooltip that was set by the sizing check, so the next check can remove it
         * without touching a tooltip set by other code.
         */
        boolean i_toolTipSetDueToSizing = false;

        boolean i_pseudoSetText = false;

        @Override
        public void setText(String text)
        {
            // The original is kept before non-breakable replacement, so the tooltip shows the text
            // as given.
            i_originalText = text;
            if (m_usenonbreakables)
            {
                text = ValueManager.replaceNonBreakables(text);
            }
            // standard handling of the text
            super.setText(text);
            if (i_pseudoSetText == false)
            {
                // The tooltip check is queued through CCSwingUtil.invokeLater rather than run
                // inline.
                CCSwingUtil.invokeLater(new Runnable() {
                    public void run()
                    {
                        checkIfToSetToolTipText();
                    }
                });
            }
        }

        @Override
        public void setBounds(int x, int y, int width, int height)
        {
            // A bounds change can truncate or un-truncate the text, so the tooltip check is queued
            // here as well.
            super.setBounds(x, y, width, height);
            if (i_pseudoSetText == false)
            {
                CCSwingUtil.invokeLater(new Runnable() {
                    public void run()
                    {
                        checkIfToSetToolTipText();
                    }
                });
            }
        }

        /**
         * Removes its own earlier tooltip, then sets the original text as the tooltip when the
         * label is narrower than its minimum width.
         */
        private void checkIfToSetToolTipText()
        {
            // reset a tooltip which we have set in a previous pass
            if (i_toolTipSetDueToSizing)
            {
                setToolTipText(null);
                i_toolTipSetDueToSizing = false;
            }
            // Example: minimum width 120 with actual width 80 means the text is cut, so the
            // tooltip is needed.
            if (getMinimumSize().width > getWidth())
            {
                // A tooltip already set by other code is left alone.
                if (getToolTipText() == null || getToolTipText().trim().length() == 0)
                {
                    String tooltipText = i_originalText;
                    if (tooltipText != null)
                    {
                        tooltipText = ValueManager.enhanceTooltipTextByHTML(tooltipText);
                        setToolTipText(tooltipText);
                        i_toolTipSetDueToSizing = true;
                    }
                }
            }
        }

        // IAccessComponentContent implementation
        //======================================
        @Override
        public Object getContent()
        {
            // Returns the displayed text, which may be formatted, shortened or HTML-wrapped, not
            // the element's raw m_text.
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
            // A label has no editable text component.
            return null;
        }

    }

    protected MyLabel m_label;

    /**
     * Raw text from setText, wrapped in html tags when labelmultiline is on.
     */
    String m_text;

    String m_image;

    String m_format;

    String m_formatmask;

    boolean m_usenonbreakables = false;

    String m_valign = null;

    boolean m_labelmultiline = false;

    /**
     * Wraps an already stored text only when it neither starts with <html> nor ends with </html>.
     * For example, "a b" becomes "<html>a b</html>". Turning the flag off does not remove the
     * tags.
     */
    public void setLabelmultiline(String value)
    {
        m_labelmultiline = ValueManager.decodeBoolean(value, false);
        if (m_labelmultiline)
        {
            // treat to convert to html with wrap capability
            if (m_text != null && m_text.startsWith("<html>") == false && m_text.endsWith("</html>") == false)
            {
                m_text = "<html>" + m_text + "</html>";
            }
        }
    }

    public String getLabelmultiline()
    {
        return "" + m_labelmultiline;
    }

    public void setText(String value)
    {
        // Same wrapping rule as setLabelmultiline. A text carrying only one of the two tags is
        // left as it is.
        if (value != null && m_labelmultiline)
        {
            if (value.startsWith("<html>") == false && value.endsWith("</html>") == false)
            {
                value = "<html>" + value + "</html>";
            }
        }
        m_text = value;
        // The label is updated only in the next applyComponentData.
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

    /**
     * Read by MyLabel.getMinimumSize to allow a zero minimum width.
     */
    boolean m_cutwidth = false;

    public void setCutwidth(String value)
    {
        m_cutwidth = ValueManager.decodeBoolean(value, false);
    }

    public String getCutwidth()
    {
        return "" + m_cutwidth;
    }

    /**
     * Besides enabling the dialog, this makes applyComponentData show only the first line of the
     * text.
     */
    boolean m_popuptextonclick = false;

    public void setPopuptextonclick(String value)
    {
        m_popuptextonclick = ValueManager.decodeBoolean(value, false);
    }

    public String getPopuptextonclick()
    {
        return "" + m_popuptextonclick;
    }

    public void setFormat(String value)
    {
        m_format = value;
        m_changeFormat = true;
    }

    public String getFormat()
    {
        return m_format;
    }

    public void setFormatmask(String value)
    {
        m_formatmask = value;
        m_changeFormat = true;
    }

    public String getFormatmask()
    {
        return m_formatmask;
    }

    /**
     * When set, the popup dialog loads this image and uses it as its message icon.
     */
    String m_popupimage = null;

    public void setPopupimage(String value)
    {
        m_popupimage = value;
    }

    public String getPopupimage()
    {
        return m_popupimage;
    }

    public void setUsenonbreakables(String value)
    {
        m_usenonbreakables = ValueManager.decodeBoolean(value, false);
    }

    public String getUsenonbreakables()
    {
        return "" + m_usenonbreakables;
    }

    public void setValign(String value)
    {
        m_valign = value;
        m_changeValign = true;
    }

    public String getValign()
    {
        return m_valign;
    }

    /**
     * On a press, moves focus to the label if it is focusable, and with popuptextonclick set shows
     * the full m_text in a dialog. The dialog holds a wrapping, read-only text area in a 400x200
     * scroll pane.
     */
    class MyMouseListener extends DefaultMouseListener
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            if (m_label.isFocusable())
            {
                CCFocusSetter.requestFocus(m_label, this);
            }
            if (m_popuptextonclick)
            {
                // Blank or null text opens no dialog.
                if (m_text != null && m_text.trim().length() > 0)
                {
                    JTextArea textArea = new JTextArea(m_text);
                    textArea.setLineWrap(true);
                    textArea.setWrapStyleWord(true);
                    textArea.setEditable(false);
                    JScrollPane scrollPane = new JScrollPane(textArea);
                    scrollPane.setPreferredSize(new Dimension(400, 200));
                    if (m_popupimage == null)
                    {
                        // The Begin/End calls bracket each dialog so that the locale override
                        // covers only showMessageDialog.
                        CCSwingUtil.overrideDefaultLocaleBegin();
                        JOptionPane.showMessageDialog(m_label, scrollPane);
                        CCSwingUtil.overrideDefaultLocaleEnd();
                    }
                    else
                    {
                        ImageIcon icon = getPage().loadImageIcon(m_popupimage);
                        CCSwingUtil.overrideDefaultLocaleBegin();
                        JOptionPane.showMessageDialog(m_label, scrollPane, null, JOptionPane.INFORMATION_MESSAGE, icon);
                        CCSwingUtil.overrideDefaultLocaleEnd();
                    }
                }
            }
        }
    }

    @Override
    public Component getComponent()
    {
        return m_label;
    }

    @Override
    public void createComponent()
    {
        m_label = new MyLabel();
        // Starts with a single space and no image.
        m_label.setText(" ");
        m_label.setOpaque(false);
        m_label.addMouseListener(new MyMouseListener());
    }

    /**
     * Change flags raised by the setters and consumed by applyComponentData. m_changeText is also
     * raised there when the format changes.
     */
    boolean m_changeText = false;

    boolean m_changeImage = false;

    boolean m_changeFormat = false;

    boolean m_changeValign = false;

    /**
     * Built from the format settings; it stays null when no formatter factory exists for the
     * format.
     */
    JFormattedTextField.AbstractFormatter m_formatter = null;

    @Override
    public void clearComponentData()
    {
        super.clearComponentData();
        // Only the stored text is cleared, and no change flag is raised.
        m_text = null;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();

        // interpret vertical align
        if (m_changeValign)
        {
            int valignInt = ValueManager.decodeValign(m_valign);
            m_label.setVerticalAlignment(valignInt);
        }

        // preset the formatter if required
        if (m_changeFormat)
        {
            // The text is set again below within this same call, because the text step comes after
            // the format step.
            m_changeFormat = false;

            // the text has to be re-applied with the new format
            m_changeText = true;

            m_formatter = null;
            // m_timezone, m_country and m_language come from the superclass and feed the formatter
            // factory.
            JFormattedTextField.AbstractFormatterFactory formatterFactory = CCFormatters.getFormatterFactory(m_format, m_formatmask, m_timezone, m_country, m_language);
            if (formatterFactory != null)
            {
                m_formatter = formatterFactory.getFormatter(new JFormattedTextField());
            }

        }

        // change image if requested
        if (m_changeImage)
        {
            m_changeImage = false;
            ImageIcon imageIcon = null;
            if (m_image != null)
            {
                imageIcon = getPage().loadImageIcon(m_image);
            }
            m_label.setIcon(imageIcon);

            // An icon change can alter the label's size, so the layout is told.
            notifyChangeOfControlSize(this);
        }

        // change text if requested
        if (m_changeText)
        {
            m_changeText = false;
            String text = m_text;
            // popup text: only the first line is shown inside the label
            if (text != null && m_popuptextonclick)
            {
                int index = text.indexOf('\n');
                if (index >= 0)
                {
                    text = text.substring(0, index);
                }
            }
            if (m_format != null)
            {
                if (m_formatter != null)
                {
                    try
                    {
                        // The string is parsed into a value and then formatted back. A null parse
                        // result leaves the text unchanged.
                        Object o = CCFormatters.createValueFromString(text, m_format, m_formatmask, m_timezone);
                        if (o != null)
                        {
                            text = m_formatter.valueToString(o);
                        }
                    }
                    catch (Throwable t)
                    {
                        // On failure the raw m_text is shown, which includes every line even when
                        // popuptextonclick is set.
                        text = m_text;
                        CLog.L.log(CLog.LL_WAR, "Problems when formatting value, " + m_text + ", " + m_format, t);
                    }
                }
                else
                {
                    // Without a formatter, "password" shows a fixed six-character mask whatever
                    // the text is.
                    if ("password".equals(m_format))
                    {
                        text = "\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF";
                    }
                    else if ("boolean".equals(m_format))
                    {
                        // For "boolean": null shows " .", "true" shows a space and a check mark,
                        // and any other value shows an empty string.
                        if (text == null)
                        {
                            text = " .";
                        }
                        else if (text.equals("true"))
                        {
                            text = " \u2714";
                        }
                        else
                        {
                            text = "";
                        }
                    }
                }
            }
            m_label.setText(text);

            notifyChangeOfControlSize(this);
        }
    }

    /**
     * Sets only the horizontal alignment of the inner label.
     */
    public void applyAllign(int align)
    {
        m_label.setHorizontalAlignment(align);
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        // Drops the label, so later calls that use m_label need a fresh createComponent.
        m_label = null;
    }

}
