package org.daltenia.client.lookandfeel;

import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The client's own look and feel: Metal with the client's theme and with the UI delegates of this
 * package for buttons, labels, text fields, combo boxes, tabbed panes and scroll bars.
 */
public class CaptainCasaLookAndFeel extends MetalLookAndFeel
{
    static final String PACKAGE = "org.daltenia.client.lookandfeel.";

    @Override
    public String getName()
    {
        return "Daltenia";
    }

    @Override
    public String getID()
    {
        return "Daltenia";
    }

    @Override
    public String getDescription()
    {
        return "Look and feel of the Daltenia client";
    }

    /**
     * Uses the client's theme unless it is already the current one.
     */
    @Override
    protected void createDefaultTheme()
    {
        if (!(getCurrentTheme() instanceof CaptainCasaTheme))
        {
            new CaptainCasaTheme();
        }
    }

    @Override
    protected void initClassDefaults(UIDefaults table)
    {
        super.initClassDefaults(table);
        table.putDefaults(new Object[] {
                "ButtonUI", PACKAGE + "CaptainCasaButtonUI",
                "LabelUI", PACKAGE + "CaptainCasaLabelUI",
                "TextFieldUI", PACKAGE + "CaptainCasaTextFieldUI",
                "FormattedTextFieldUI", PACKAGE + "CaptainCasaFormattedTextFieldUI",
                "ComboBoxUI", PACKAGE + "CaptainCasaComboBoxUI",
                "TabbedPaneUI", PACKAGE + "CaptainCasaTabbedPaneUI",
                "ScrollBarUI", PACKAGE + "CaptainCasaScrollBarUI"
        });
    }
}
