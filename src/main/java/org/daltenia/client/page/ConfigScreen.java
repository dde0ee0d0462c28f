/*
 * Builds a settings panel, shown in a dialog of a PageBrowser, for size factor, country, language,
 * text orientation and look and feel, and applies the choices to that browser. The constructor
 * lays out each setting as a row of a FlexTableLayout and preloads every control from the current
 * scale, default locale, orientation and look and feel. Pressing OK calls takeOver, which collects
 * the choices into a parameter map, hands it to PageBrowser.initClientParameters, then resizes and
 * reloads the owner's page and hides its config dialog. Two static switches can lock the country
 * and language choices for every screen built after they are set.
 */
package org.daltenia.client.page;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.layout.FlexTableLayout;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.localconfig.LocalClientConfigurationScreen;
import org.daltenia.client.lookandfeel.CaptainCasaLookAndFeel;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.client.version.Version;

/**
 * Screen to define the client parameters
 */
public class ConfigScreen extends JPanel
{
  /**
   * Shared by all instances and read only in the constructor, so disableCountry affects screens
   * built after the call, not one already showing; nothing here sets it back to true.
   */
  static boolean s_countryEnabled = true;

  public static void disableCountry()
  {
    s_countryEnabled = false;
  }

  /**
   * Same rule as the country switch: read at construction, shared by all instances, and only ever
   * switched off here.
   */
  static boolean s_languageEnabled = true;

  public static void disableLanguage()
  {
    s_languageEnabled = false;
  }

  FlexTableLayout m_layout = new FlexTableLayout("ConfigScreen");

  JLabel m_lblSizeFactor = new JLabel();

  /**
   * Holds the size factor as a whole percentage; takeOver parses it as an integer and ignores it
   * when empty or not a number.
   */
  JTextField m_fldSizeFactor = new JTextField();

  JLabel m_lblPercent = new JLabel();

  /**
   * Invisible spacers in the OK row: this one matches the 120-pixel label column so the OK button
   * lines up under the inputs.
   */
  JPanel m_distance = new JPanel();

  JPanel m_distance2 = new JPanel();

  JButton m_btnOK = new JButton();

  JButton m_btnLocalScreen = new JButton();

  JLabel m_lblDirection = new JLabel();

  JRadioButton m_rbDirLTR = new JRadioButton();

  JRadioButton m_rbDirRTL = new JRadioButton();

  ButtonGroup m_rbDirGroup = new ButtonGroup();

  JLabel m_lblCountry = new JLabel();

  JComboBox<String> m_cbLanguage = new JComboBox<String>();

  JLabel m_lblLanguage = new JLabel();

  JComboBox<String> m_cbCountry = new JComboBox<String>();

  JLabel m_lblLaf = new JLabel();

  JComboBox<String> m_cbLaf = new JComboBox<String>();

  /**
   * Source of the server URL shown at the bottom, target of the resize, reload and dialog hiding
   * in takeOver, and closed by a double click on the percent label.
   */
  PageBrowser m_owner;

  ConfigScreen m_this = this;

  /**
   * Parent of the modal dialog opened by the local client configuration button.
   */
  JDialog m_dialog;

  /**
   * When restrictedConfig is true, the country and language boxes are disabled after being filled,
   * just as the static switches do.
   */
  public ConfigScreen(JDialog dialog, PageBrowser owner, boolean restrictedConfig)
  {

    m_dialog = dialog;

    m_owner = owner;

    setLayout(m_layout);

    m_layout.setPaddingBottom(5);
    m_layout.setPaddingTop(20);
    m_layout.setPaddingLeft(20);
    m_layout.setPaddingRight(20);
    m_layout.setRowdistance(5);

    Row row;

    // create first line: Font size factor
    //
    row = m_layout.addRow("Config");

    m_lblSizeFactor.setText(ClientLiterals.getLit("sizefactor"));
    // Prefills the current scale as a percentage, taken as the scaled size of 100.
    m_fldSizeFactor.setText("" + Scale.calculateScaledSize(100));
    m_lblPercent.setText(" % ");

    // A double click on the percent label closes the owner; see LblMouseListener.
    m_lblPercent.addMouseListener(new LblMouseListener());

    add(m_lblSizeFactor);
    add(m_fldSizeFactor);
    add(m_lblPercent);

    // Every label in the first column gets the same 120-pixel width so the controls of all rows
    // line up.
    m_lblSizeFactor.setPreferredSize(new Dimension(120, Integer.MIN_VALUE));
    m_fldSizeFactor.setPreferredSize(new Dimension(100, Integer.MIN_VALUE));

    m_layout.addComponentToRow(row, m_lblSizeFactor);

    m_layout.addComponentToRow(row, m_fldSizeFactor);

    m_layout.addComponentToRow(row, m_lblPercent);

    // create second and third line: country and language
    //
    row = m_layout.addRow("Config");

    m_lblCountry.setText(ClientLiterals.getLit("country"));
    m_lblLanguage.setText(ClientLiterals.getLit("language"));

    // put up set of all selectable countries
    //
    String[] configCountries = LocalClientConfiguration.getConfigCountries();
    // Without a configured list, DE, FR and US are put first and the full ISO country list
    // follows, so those three appear twice; a configured list is used as given, in its order.
    if (configCountries == null)
    {
      m_cbCountry.addItem("DE");
      m_cbCountry.addItem("FR");
      m_cbCountry.addItem("US");
      String countries[] = Locale.getISOCountries();
      for (int i = 0; i < countries.length; i++)
      {
        m_cbCountry.addItem(countries[i]);
      }
    }
    else
    {
      for (String s : configCountries)
        m_cbCountry.addItem(s);
    }

    // put up set of all selectable language
    //
    String[] configLanguages = LocalClientConfiguration.getConfigLanguages();
    // Same scheme as for countries: de, en and fr first, then every ISO language, or the
    // configured list alone when one exists.
    if (configLanguages == null)
    {
      String languages[] = Locale.getISOLanguages();
      m_cbLanguage.addItem("de");
      m_cbLanguage.addItem("en");
      m_cbLanguage.addItem("fr");
      for (int i = 0; i < languages.length; i++)
      {
        m_cbLanguage.addItem(languages[i]);
      }
    }
    else
    {
      for (String s : configLanguages)
        m_cbLanguage.addItem(s);
    }

    // preselect actual language
    //
    m_cbLanguage.setSelectedItem(Locale.getDefault().getLanguage());
    // For a non-editable combo box, a value that is not among the items is ignored and the first
    // item added stays selected, e.g. DE when the default locale has no country.
    m_cbCountry.setSelectedItem(Locale.getDefault().getCountry());

    add(m_lblCountry);
    add(m_lblLanguage);
    add(m_cbCountry);
    add(m_cbLanguage);

    m_lblCountry.setPreferredSize(new Dimension(120, Integer.MIN_VALUE));
    m_lblLanguage.setPreferredSize(new Dimension(120, Integer.MIN_VALUE));
    m_cbCountry.setPreferredSize(new Dimension(60, Integer.MIN_VALUE));
    m_cbLanguage.setPreferredSize(new Dimension(60, Integer.MIN_VALUE));

    m_layout.addComponentToRow(row, m_lblCountry);
    m_layout.addComponentToRow(row, m_cbCountry);

    row = m_layout.addRow("Config");

    m_layout.addComponentToRow(row, m_lblLanguage);
    m_layout.addComponentToRow(row, m_cbLanguage);

    // create fourth line: ORIENTATION
    //
    row = m_layout.addRow("Config");

    m_lblDirection.setText(ClientLiterals.getLit("orientation"));
    m_lblDirection.setPreferredSize(new Dimension(120, Integer.MIN_VALUE));
    m_rbDirGroup.add(m_rbDirLTR);
    m_rbDirGroup.add(m_rbDirRTL);

    m_rbDirLTR.setText(ClientLiterals.getLit("ltr"));
    m_rbDirRTL.setText(ClientLiterals.getLit("rtl"));

    // Exactly one radio button is preselected, and the button group keeps it so, which takeOver
    // relies on to always send an orientation.
    if (ComponentOrientator.isLeftToRight())
      m_rbDirLTR.setSelected(true);
    else
      m_rbDirRTL.setSelected(true);

    add(m_rbDirLTR);
    add(m_rbDirRTL);

    add(m_lblDirection);
    m_layout.addComponentToRow(row, m_lblDirection);
    m_layout.addComponentToRow(row, m_rbDirLTR);
    m_layout.addComponentToRow(row, m_rbDirRTL);

    // create fifth line: LookAndFeel
    //
    row = m_layout.addRow("Config");

    m_lblLaf.setText(ClientLiterals.getLit("lookandfeel"));

    m_lblLaf.setPreferredSize(new Dimension(120, Integer.MIN_VALUE));
    m_cbLaf.setPreferredSize(new Dimension(-100, Integer.MIN_VALUE));
    // Only two choices are offered: the platform's system look and feel and the client's own; if
    // the active one is neither, the selection below is ignored and the system one stays selected.
    m_cbLaf.addItem(UIManager.getSystemLookAndFeelClassName());
    m_cbLaf.addItem(CaptainCasaLookAndFeel.class.getName());

    m_cbLaf.setSelectedItem(UIManager.getLookAndFeel().getClass().getName());

    add(m_lblLaf);
    add(m_cbLaf);

    m_layout.addComponentToRow(row, m_lblLaf);
    m_layout.addComponentToRow(row, m_cbLaf);

    // create line: OK button
    //
    row = m_layout.addRow("Config");

    add(m_distance);
    add(m_distance2);
    add(m_btnOK);
    add(m_btnLocalScreen);

    m_distance.setPreferredSize(new Dimension(120, 1));
    m_distance2.setPreferredSize(new Dimension(-100, 1));
    m_btnOK.setPreferredSize(new Dimension(100, Integer.MIN_VALUE));
    m_btnOK.setText(ClientLiterals.getLit("okandreload"));

    m_btnOK.addActionListener(new DefaultActionListener() {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        takeOver();
      }
    });

    m_btnLocalScreen.setPreferredSize(new Dimension(Integer.MIN_VALUE, Integer.MIN_VALUE));
    m_btnLocalScreen.setText(ClientLiterals.getLit("localclientconfiguration"));
    m_btnLocalScreen.addActionListener(new DefaultActionListener() {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        // APPLICATION_MODAL makes setVisible below block until the local configuration dialog is
        // closed, while this config dialog stays open behind it.
        JDialog dialog = new JDialog(m_dialog, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setTitle(ClientLiterals.getLit("clientconfig"));

        dialog.setIconImage(new SwingClassloaderReader().readImage("org/daltenia/client/resources/nothing.png", true).getImage());

        dialog.add(new LocalClientConfigurationScreen(dialog));
        dialog.pack();

        // The dialog is placed 100 pixels above the button, and 20 pixels to its left in
        // left-to-right mode, then passed to ensurePopupIsOnScreen before it is shown.
        if (ComponentOrientator.isLeftToRight())
        {
          Point p = m_btnLocalScreen.getLocationOnScreen();
          dialog.setLocation(p.x - 20, p.y - 100);
        }
        else
        {
          Point p = m_btnLocalScreen.getLocationOnScreen();
          dialog.setLocation(p.x, p.y - 100);
        }
        CCSwingUtil.ensurePopupIsOnScreen(dialog);
        dialog.setVisible(true);
      }

    });

    m_layout.addComponentToRow(row, m_distance);
    m_layout.addComponentToRow(row, m_btnOK);
    m_layout.addComponentToRow(row, m_distance2);
    m_layout.addComponentToRow(row, m_btnLocalScreen);

    // create line: ABOUT text
    //
    m_layout.addRowDistance(20, "aboutrowdistance");
    row = m_layout.addRow("aboutrow");

    JPanel aboutDistance = new JPanel();
    add(aboutDistance);
    aboutDistance.setPreferredSize(new Dimension(-100, 1));

    JLabel aboutLabel = new JLabel();
    add(aboutLabel);
    aboutLabel.setFont(ValueManager.decodeFont("size:10"));
    aboutLabel.setText(ClientLiterals.getLit("version") + ": " + Version.getVersion());
    aboutLabel.setForeground(ValueManager.decodeColor("#808080"));

    m_layout.addComponentToRow(row, aboutDistance);
    m_layout.addComponentToRow(row, aboutLabel);

    // create final line: Host info
    //
    row = m_layout.addRow("aboutrow");

    JPanel urlDistance = new JPanel();
    add(urlDistance);
    urlDistance.setPreferredSize(new Dimension(-100, 1));

    JLabel urlLabel = new JLabel();
    add(urlLabel);
    urlLabel.setFont(ValueManager.decodeFont("size:10"));
    // Any Throwable while reading the server URL and image root from the owner's page leaves the
    // host label empty and does not stop construction.
    try
    {
      urlLabel.setText(m_owner.getPage().getUrlServer() + m_owner.getPage().getImageRootNS());
    }
    catch (Throwable t)
    {
    }
    urlLabel.setForeground(ValueManager.decodeColor("#808080"));

    m_layout.addComponentToRow(row, urlDistance);
    m_layout.addComponentToRow(row, urlLabel);
    
    // Disabled boxes still show their preselected values, and takeOver still reads and sends them.
    if (restrictedConfig)
    {
      m_cbCountry.setEnabled(false);
      m_cbLanguage.setEnabled(false);
    }

    if (s_countryEnabled == false)
      m_cbCountry.setEnabled(false);

    if (s_languageEnabled == false)
      m_cbLanguage.setEnabled(false);

  }

  /**
   * Builds the parameter map from the controls; a key is put only when its control yields a value,
   * so an empty or unparsable size field sends no fontfactor or sizefactor, while lookandfeel is
   * always put.
   */
  private void takeOver()
  {
    Map<String, String> paramMap = new HashMap<String, String>();

    if (m_rbDirRTL.isSelected())
    {
      paramMap.put("orientation", "rtl");
    }
    if (m_rbDirLTR.isSelected())
    {
      paramMap.put("orientation", "ltr");
    }
    // A null or empty selection leaves the country key out of the map rather than sending an empty
    // value.
    if (m_cbCountry.getSelectedItem() != null && !m_cbCountry.getSelectedItem().equals(""))
    {
      paramMap.put("country", m_cbCountry.getSelectedItem().toString());
    }
    if (m_cbLanguage.getSelectedItem() != null && !m_cbLanguage.getSelectedItem().equals(""))
    {
      paramMap.put("language", m_cbLanguage.getSelectedItem().toString());
    }

    if (m_fldSizeFactor.getText() != null && m_fldSizeFactor.getText().length() != 0)
    {

      try
      {

        // Non-digit text such as "abc" or "1.5" makes the parse throw; the catch below then skips
        // both size keys.
        int sizeFactorInPercents = new Integer(m_fldSizeFactor.getText());
        float sizeFactor = 1.0f;
        // Percent becomes a factor and is clamped to 0.5..2.0: "150" gives 1.5, "300" gives 3.0
        // cut to 2.0, "30" gives 0.3 raised to 0.5, and 100 gives exactly 1.0.
        if (sizeFactorInPercents != 100)
          sizeFactor = sizeFactorInPercents / 100.0f;

        if (sizeFactor > 2.0)
          sizeFactor = 2.0f;

        if (sizeFactor < 0.5)
          sizeFactor = 0.5f;

        // Both keys carry the same factor as a string, e.g. "1.5".
        paramMap.put("fontfactor", "" + sizeFactor);
        paramMap.put("sizefactor", "" + sizeFactor);
      }
      catch (Throwable t)
      {
        // no action, invalid parameter
      }

    }

    paramMap.put("lookandfeel", (String) m_cbLaf.getSelectedItem());

    // reinitialize parameters
    PageBrowser.initClientParameters(paramMap);

    // reinitialize page
    m_owner.sizeContent();
    // Runs after initClientParameters, so the resize and the header reload happen with the new
    // parameters in place.
    m_owner.loadHeaderURL(true);

    // deactivate dialog
    m_owner.getConfigDialog().setVisible(false);
  }

  /**
   * An inner class, not static, so it can reach m_owner of the enclosing screen.
   */
  public class LblMouseListener extends DefaultMouseListener
  {
    /** 
     * Special functionality may be activated by the user by clicking on the control that is labeled with the "%".
     * 
     * A double click closes the owning page browser.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
      // check if the functionality should be triggered: double click on the "percent" label
      if (e.getClickCount() < 2)
        return;

      // Reached on the second and any later press of a multi-click; a single press returns above
      // without effect.
      m_owner.close();
    }
  }
}
