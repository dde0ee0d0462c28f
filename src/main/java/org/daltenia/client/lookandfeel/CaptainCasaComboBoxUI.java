package org.daltenia.client.lookandfeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Combo box UI of the client's look and feel: a flat arrow button in the colors of the current
 * defaults, or no arrow button at all (e.g. for auto complete fields).
 */
public class CaptainCasaComboBoxUI extends BasicComboBoxUI
{
    static Color s_buttonBackground;

    static Color s_buttonShadow;

    static Color s_buttonDarkShadow;

    static Color s_buttonHighlight;

    /**
     * Takes the arrow button colors from the current look and feel defaults.
     */
    public static void initialize()
    {
        s_buttonBackground = UIManager.getColor("ComboBox.buttonBackground");
        s_buttonShadow = UIManager.getColor("ComboBox.buttonShadow");
        s_buttonDarkShadow = UIManager.getColor("ComboBox.buttonDarkShadow");
        s_buttonHighlight = UIManager.getColor("ComboBox.buttonHighlight");
    }

    public static ComponentUI createUI(JComponent c)
    {
        return new CaptainCasaComboBoxUI(true);
    }

    boolean m_withArrowButton;

    public CaptainCasaComboBoxUI(boolean withArrowButton)
    {
        m_withArrowButton = withArrowButton;
    }

    @Override
    protected void installDefaults()
    {
        super.installDefaults();
        if (!m_withArrowButton)
        {
            // the (invisible) button then gets its preferred width of 0
            squareButton = false;
        }
    }

    @Override
    protected JButton createArrowButton()
    {
        if (!m_withArrowButton)
        {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(0, 0));
            button.setVisible(false);
            return button;
        }
        if (s_buttonBackground == null)
        {
            initialize();
        }
        JButton button;
        if (s_buttonBackground != null && s_buttonShadow != null && s_buttonDarkShadow != null && s_buttonHighlight != null)
        {
            button = new BasicArrowButton(SwingConstants.SOUTH, s_buttonBackground, s_buttonShadow,
                    s_buttonDarkShadow, s_buttonHighlight);
        }
        else
        {
            button = new BasicArrowButton(SwingConstants.SOUTH);
        }
        button.setName("ComboBox.arrowButton");
        return button;
    }

    /**
     * Paints nothing: the combo fills its background and paints its bgpaint itself, a fill of the
     * value area here would cover it.
     */
    @Override
    public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus)
    {
    }

    /**
     * Size of the value area from the prototype or the shown value, not from all items: a combo
     * that loads its items on demand would ask the server at the first layout, while the page
     * still drops server calls, and then never load them.
     */
    @Override
    protected Dimension getDisplaySize()
    {
        Object value = comboBox.getPrototypeDisplayValue();
        if (value == null)
        {
            value = comboBox.getSelectedItem();
        }
        Dimension result = getDefaultSize();
        ListCellRenderer renderer = comboBox.getRenderer();
        if (value != null && renderer != null)
        {
            Component c = renderer.getListCellRendererComponent(listBox, value, -1, false, false);
            Dimension d = getSizeForComponent(c);
            result.width = Math.max(result.width, d.width);
            result.height = Math.max(result.height, d.height);
        }
        if (comboBox.isEditable())
        {
            Dimension d = editor.getPreferredSize();
            result.width = Math.max(result.width, d.width);
            result.height = Math.max(result.height, d.height);
        }
        if (padding != null)
        {
            result.width += padding.left + padding.right;
            result.height += padding.top + padding.bottom;
        }
        return result;
    }
}
