package org.daltenia.client.controls.impl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.page.Page;
import org.daltenia.client.util.log.CLog;

/**
 * Combo box of the client: paints bgpaint expressions, renders items with optional image, value
 * comment (right aligned, grey), item font and border, shades odd rows on request, shows a text
 * image in front of the selected value and opens its popup at least m_popupWidth wide.
 */
public class CCComboBox
    extends JComboBox
{
    /**
     * Delivers value comment and image (URL) per item index.
     */
    public static interface IValuecommentProvider
    {
        public String getValuecomment(int i_index);

        public String getImage(int i_index);
    }

    static final Color COLOR_TRANSPARENT = new Color(0, 0, 0, 0);

    static final Border DEFAULT_ITEM_BORDER = BorderFactory.createEmptyBorder(1, 2, 1, 2);

    static Color s_oddRowColor = new Color(0xF0, 0xF0, 0xF0);

    static Color s_commentColor = Color.GRAY;

    /**
     * Takes the row and comment colors from the current look and feel.
     */
    public static void initialize()
    {
        Color listBackground = UIManager.getColor("List.background");
        if (listBackground == null)
        {
            listBackground = Color.WHITE;
        }
        s_oddRowColor = shade(listBackground);
        Color comment = UIManager.getColor("Label.disabledForeground");
        s_commentColor = comment != null ? comment : Color.GRAY;
    }

    private static Color shade(Color i_color)
    {
        // darker for light backgrounds, lighter for dark ones
        int brightness = (i_color.getRed() + i_color.getGreen() + i_color.getBlue()) / 3;
        int delta = brightness > 128 ? -12 : 12;
        return new Color(clamp(i_color.getRed() + delta), clamp(i_color.getGreen() + delta), clamp(i_color.getBlue() + delta));
    }

    private static int clamp(int i_value)
    {
        return Math.max(0, Math.min(255, i_value));
    }

    protected int m_popupWidth;

    protected int m_popupHeight;

    IImageLoader m_imageLoader;

    IValuecommentProvider m_valuecommentProvider;

    boolean m_withValueComment = false;

    boolean m_drawOddEvenRows = false;

    Border m_itemBorder;

    Font m_itemFont;

    ImageIcon m_textImageIcon;

    String m_bgpaint;

    String m_preBgpaint;

    String m_postBgpaint;

    boolean m_drawFocusBorder = true;

    int m_rowAlignmentY = 0;

    /**
     * Set when the popup is about to open: the next getSize() reports the popup width, which is
     * what the popup uses as its width.
     */
    boolean m_widenForPopup = false;

    /**
     * Set while the UI paints the combo content (see paintComponent).
     */
    boolean m_paintingContent = false;

    public CCComboBox(ComboBoxModel i_model, IImageLoader i_imageLoader, IValuecommentProvider i_valuecommentProvider)
    {
        super(i_model);
        init(i_imageLoader, i_valuecommentProvider);
    }

    public CCComboBox(IImageLoader i_imageLoader, IValuecommentProvider i_valuecommentProvider)
    {
        super();
        init(i_imageLoader, i_valuecommentProvider);
    }

    private void init(IImageLoader i_imageLoader, IValuecommentProvider i_valuecommentProvider)
    {
        m_imageLoader = i_imageLoader;
        m_valuecommentProvider = i_valuecommentProvider;
        setRenderer(new OddEvenListCellRenderer());
        addPopupMenuListener(new WidthPopupMenuListener());
    }

    public void setValuecommentProvider(IValuecommentProvider i_provider)
    {
        m_valuecommentProvider = i_provider;
    }

    public void setWithValueComment(boolean i_value)
    {
        m_withValueComment = i_value;
    }

    public void setPopupWidth(int i_width)
    {
        m_popupWidth = i_width;
    }

    public void drawOddEvenRows(boolean i_value)
    {
        m_drawOddEvenRows = i_value;
        repaint();
    }

    public void setItemBorder(Border i_border)
    {
        m_itemBorder = i_border;
    }

    public void setItemFont(Font i_font)
    {
        m_itemFont = i_font;
    }

    /**
     * Image shown in front of the displayed value.
     */
    public void setTextImageIcon(ImageIcon i_icon)
    {
        m_textImageIcon = i_icon;
        repaint();
    }

    /**
     * Shows the image of the selected item (if the provider defines one) in front of the value.
     * While the page processes a server response the lookup waits: reading the model
     * (getSelectedIndex) then would start a load-on-demand read that the page drops.
     */
    public void updateTextImageAfterSelection()
    {
        if (m_imageLoader instanceof Page && ((Page) m_imageLoader).isJustProcessingXML())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateTextImageAfterSelection();
                }
            });
            return;
        }
        applyTextImageOfSelection();
    }

    private void applyTextImageOfSelection()
    {
        ImageIcon icon = null;
        int index = getSelectedIndex();
        if (index >= 0)
        {
            icon = loadItemImage(index);
        }
        m_textImageIcon = icon;
        repaint();
    }

    private ImageIcon loadItemImage(int i_index)
    {
        if (m_valuecommentProvider == null || m_imageLoader == null)
        {
            return null;
        }
        String image = m_valuecommentProvider.getImage(i_index);
        if (image == null || image.length() == 0)
        {
            return null;
        }
        try
        {
            return m_imageLoader.loadImageIcon(image);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Problem loading combo item image " + image + ": " + t);
            return null;
        }
    }

    // ------------------------------------------------------------------------
    // size of popup
    // ------------------------------------------------------------------------

    @Override
    public Dimension getSize()
    {
        Dimension result = super.getSize();
        if (m_widenForPopup)
        {
            m_widenForPopup = false;
            if (m_popupWidth > result.width)
            {
                result.width = m_popupWidth;
            }
        }
        return result;
    }

    class WidthPopupMenuListener
        implements PopupMenuListener
    {
        public void popupMenuWillBecomeVisible(PopupMenuEvent i_e)
        {
            m_widenForPopup = true;
            // only the popup placement directly following may use the widened size
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    m_widenForPopup = false;
                }
            });
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent i_e)
        {
        }

        public void popupMenuCanceled(PopupMenuEvent i_e)
        {
        }
    }

    // ------------------------------------------------------------------------
    // IBgpaint
    // ------------------------------------------------------------------------

    public void setBgpaint(String i_value)
    {
        m_bgpaint = i_value;
        repaint();
    }

    public String getBgpaint()
    {
        return m_bgpaint;
    }

    public void setPreBgpaint(String i_value)
    {
        m_preBgpaint = i_value;
        repaint();
    }

    public String getPreBgpaint()
    {
        return m_preBgpaint;
    }

    public void setPostBgpaint(String i_value)
    {
        m_postBgpaint = i_value;
        repaint();
    }

    public String getPostBgpaint()
    {
        return m_postBgpaint;
    }

    public boolean checkIfDefaultShading()
    {
        return false;
    }

    public void setDrawFocusBorder(boolean i_value)
    {
        m_drawFocusBorder = i_value;
    }

    public boolean checkIfToDrawFocusBorder()
    {
        return m_drawFocusBorder;
    }

    /**
     * The look and feel background goes first, then pre and main bgpaint, then the combo content,
     * then the post bgpaint (state markers like focus() or regexerror(), usually translucent), so
     * that the markers stay visible over the value area the UI fills. While the content is painted
     * the background reports transparent, so the component fill does not cover the bgpaint.
     */
    @Override
    protected void paintComponent(Graphics i_g)
    {
        Color background = super.getBackground();
        if (isOpaque() && background != null)
        {
            i_g.setColor(background);
            i_g.fillRect(0, 0, getWidth(), getHeight());
        }
        BackgroundPainter.paintBackground(this, (Graphics2D) i_g, m_imageLoader, m_preBgpaint, m_bgpaint, null);
        m_paintingContent = true;
        try
        {
            super.paintComponent(i_g);
        }
        finally
        {
            m_paintingContent = false;
        }
        BackgroundPainter.paintBackground(this, (Graphics2D) i_g, m_imageLoader, null, null, m_postBgpaint);
    }

    @Override
    public Color getBackground()
    {
        if (m_paintingContent)
        {
            return COLOR_TRANSPARENT;
        }
        return super.getBackground();
    }

    // ------------------------------------------------------------------------
    // IAccessComponentContent
    // ------------------------------------------------------------------------

    public Object getContent()
    {
        Object item = isEditable() ? getEditor().getItem() : getSelectedItem();
        if (item instanceof IAccessComponentContent)
        {
            return ((IAccessComponentContent) item).getContent();
        }
        return item;
    }

    public String getContentAsPlainText()
    {
        Object item = isEditable() ? getEditor().getItem() : getSelectedItem();
        if (item instanceof IAccessComponentContent)
        {
            return ((IAccessComponentContent) item).getContentAsPlainText();
        }
        return item == null ? null : item.toString();
    }

    // ------------------------------------------------------------------------
    // IAlignableInsideRow
    // ------------------------------------------------------------------------

    public int getRowAlignmentY()
    {
        return m_rowAlignmentY;
    }

    public void setRowAlignmentY(int i_value)
    {
        m_rowAlignmentY = i_value;
    }

    // ------------------------------------------------------------------------
    // IComponentWithSubComponents
    // ------------------------------------------------------------------------

    public Component[] getSubComponentForSetDropTarget()
    {
        if (isEditable() && getEditor() != null && getEditor().getEditorComponent() != null)
        {
            return new Component[] { getEditor().getEditorComponent(), this };
        }
        return new Component[] { this };
    }

    /**
     * Editable combos take the focus in their editor.
     */
    public boolean hasFocusableSubComponent()
    {
        return isEditable();
    }

    /**
     * An editable combo also owns the focus while its editor has it (callers ask the combo, e.g.
     * AutoComplete before showing the proposals).
     */
    @Override
    public boolean isFocusOwner()
    {
        if (super.isFocusOwner())
        {
            return true;
        }
        return isEditable() && getEditor() != null && getEditor().getEditorComponent() != null && getEditor().getEditorComponent().isFocusOwner();
    }

    // ------------------------------------------------------------------------
    // renderer
    // ------------------------------------------------------------------------

    /**
     * Item renderer: text with image, optional value comment on the trailing side, shaded odd
     * rows. Index -1 is the value shown in the closed combo; it gets the text image and stays
     * transparent (unless shown selected) so the combo's bgpaint shows.
     */
    public class OddEvenListCellRenderer
        extends JPanel
        implements ListCellRenderer
    {
        JLabel i_text = new JLabel();

        JLabel i_comment = new JLabel();

        public OddEvenListCellRenderer()
        {
            setLayout(new BorderLayout());
            i_text.setOpaque(false);
            i_comment.setOpaque(false);
            i_comment.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            add(i_text, BorderLayout.CENTER);
            add(i_comment, BorderLayout.LINE_END);
        }

        public void setAlign(int i_align)
        {
            i_text.setHorizontalAlignment(i_align);
        }

        @Override
        public void setForeground(Color i_color)
        {
            super.setForeground(i_color);
            if (i_text != null)
            {
                i_text.setForeground(i_color);
            }
        }

        @Override
        public void setFont(Font i_font)
        {
            super.setFont(i_font);
            if (i_text != null)
            {
                i_text.setFont(i_font);
                i_comment.setFont(i_font);
            }
        }

        public Component getListCellRendererComponent(JList i_list, Object i_value, int i_index, boolean i_isSelected,
                boolean i_cellHasFocus)
        {
            String text = i_value == null ? "" : i_value.toString();
            // an empty text would collapse the row height
            i_text.setText(text.length() == 0 ? " " : text);
            setComponentOrientation(CCComboBox.this.getComponentOrientation());

            Font font = CCComboBox.this.getFont();
            if (i_index >= 0 && m_itemFont != null)
            {
                font = m_itemFont;
            }
            setFont(font);

            if (i_isSelected)
            {
                setBackground(i_list.getSelectionBackground());
                setForeground(i_list.getSelectionForeground());
            }
            else
            {
                Color bg = i_list.getBackground();
                if (m_drawOddEvenRows && i_index >= 0 && i_index % 2 == 1)
                {
                    bg = s_oddRowColor;
                }
                setBackground(bg);
                setForeground(i_list.getForeground());
            }
            // the closed combo shows its own background (bgpaint) unless the value is shown selected
            setOpaque(i_index >= 0 || i_isSelected);

            if (i_index < 0)
            {
                i_text.setIcon(m_textImageIcon);
            }
            else
            {
                i_text.setIcon(loadItemImage(i_index));
            }

            String comment = null;
            if (m_withValueComment && i_index >= 0 && m_valuecommentProvider != null)
            {
                comment = m_valuecommentProvider.getValuecomment(i_index);
            }
            i_comment.setText(comment);
            i_comment.setVisible(comment != null && comment.length() > 0);
            i_comment.setForeground(i_isSelected ? i_list.getSelectionForeground() : s_commentColor);

            if (i_index >= 0)
            {
                setBorder(m_itemBorder != null ? m_itemBorder : DEFAULT_ITEM_BORDER);
            }
            else
            {
                setBorder(DEFAULT_ITEM_BORDER);
            }
            i_text.setHorizontalTextPosition(SwingConstants.TRAILING);
            return this;
        }
    }
}
