/*
 * Builds a reduced settings panel that offers only the size factor, as a slider, and applies it to
 * the owning PageBrowser. The constructor sets the slider from the current scale and lays out a
 * slider row and an OK row with FlexTableLayout. OK calls takeOver, which, only when the slider
 * differs from the current scale, sends fontfactor, sizefactor and the current look and feel to
 * PageBrowser.initClientParameters and then resizes and reloads the page; the sizing dialog is
 * hidden in either case.
 */
package org.daltenia.client.page;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;

import org.daltenia.client.controls.layout.FlexTableLayout;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.valuemgmt.Scale;

/**
 * Screen to define the sizing-related parameters
 */
public class ConfigSizingScreen extends JPanel
{

  FlexTableLayout m_layout = new FlexTableLayout("ConfigScreen");

  JLabel m_lblSizeFactor = new JLabel();

  JSlider m_sldSizeFactor = new JSlider();

  JLabel m_lblPercent = new JLabel();

  JPanel m_distance = new JPanel();

  JPanel m_distance2 = new JPanel();

  JButton m_btnOK = new JButton();

  PageBrowser m_owner;

  ConfigSizingScreen m_this = this;

  JDialog m_dialog;

  public ConfigSizingScreen(JDialog dialog, PageBrowser owner)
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
    // The range is 75 to 200 percent, with labels every 25 and snapping to 5-percent steps from
    // 75, so once the user moves the slider it holds a multiple of 5 in that range.
    m_sldSizeFactor.setMinimum(75);
    m_sldSizeFactor.setMaximum(200);
    int value = Scale.calculateScaledSize(100);
    // A current scale outside 75..200 is shown at the nearer end of the range, since the slider's
    // model keeps its value inside the bounds.
    m_sldSizeFactor.setValue(value);
    m_sldSizeFactor.setMajorTickSpacing(25);
    m_sldSizeFactor.setMinorTickSpacing(5);
    m_sldSizeFactor.setSnapToTicks(true);
    m_sldSizeFactor.setPaintLabels(true);
    m_sldSizeFactor.setPaintTicks(true);
    m_sldSizeFactor.setPaintTrack(true);

    m_lblPercent.setText(" % ");

    add(m_lblSizeFactor);
    add(m_sldSizeFactor);
    add(m_lblPercent);

    m_lblSizeFactor.setPreferredSize(new Dimension(120, Integer.MIN_VALUE));
    m_sldSizeFactor.setPreferredSize(new Dimension(200, 50));

    m_layout.addComponentToRow(row, m_lblSizeFactor);

    m_layout.addComponentToRow(row, m_sldSizeFactor);

    m_layout.addComponentToRow(row, m_lblPercent);

    // create final line: OK button
    //
    row = m_layout.addRow("Config");

    add(m_distance);
    add(m_distance2);
    add(m_btnOK);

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

    m_layout.addComponentToRow(row, m_distance);
    m_layout.addComponentToRow(row, m_btnOK);
    m_layout.addComponentToRow(row, m_distance2);

  }

  private void takeOver()
  {

    Map<String, String> paramMap = new HashMap<String, String>();

    // Comparing with the current scale skips the reload when nothing changed; e.g. current 100 and
    // slider 125 gives a factor of 1.25 and triggers it.
    int currentValue = Scale.calculateScaledSize(100);

    int sliderValue = m_sldSizeFactor.getValue();
    // When the values are equal, nothing is sent and the dialog is only hidden.
    if (currentValue != sliderValue)
    {
      try
      {

        int sizeFactorInPercents = sliderValue;
        float sizeFactor = 1.0f;
        if (sizeFactorInPercents != 100)
          sizeFactor = sizeFactorInPercents / 100.0f;

        // The slider's range maps to factors 0.75 to 2.0, so neither clamp changes a value it can
        // hold; they match the bounds used by the text field screen.
        if (sizeFactor > 2.0)
          sizeFactor = 2.0f;

        if (sizeFactor < 0.5)
          sizeFactor = 0.5f;

        paramMap.put("fontfactor", "" + sizeFactor);
        paramMap.put("sizefactor", "" + sizeFactor);
      }
      catch (Throwable t)
      {
        // no action, invalid parameter
      }

      // Sends the active look and feel class name, so the new parameter set keeps the current look
      // and feel.
      String lookAndFeel = UIManager.getLookAndFeel().getClass().getName();
      paramMap.put("lookandfeel", lookAndFeel);

      // reinitialize parameters
      PageBrowser.initClientParameters(paramMap);

      // reinitialize page
      m_owner.sizeContent();
      m_owner.loadHeaderURL(true);
    }

    // deactivate dialog
    m_owner.getConfigSizingDialog().setVisible(false);
  }

}
