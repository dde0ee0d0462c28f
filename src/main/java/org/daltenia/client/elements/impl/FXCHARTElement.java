/*
 * Shows a JavaFX chart inside the Swing page by hosting a JavaFX scene in a JFXPanel.
 * createComponent builds the panel and queues fxtInit on the JavaFX thread to give it a scene with
 * a StackPane. When the XML binding has changed, applyComponentData queues fxtUpdateChart, which
 * swaps the chart for one built from that XML. Selections in the chart travel back to the Swing
 * side and are sent to the server as an action call.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.chart.Chart;
import javafx.scene.layout.StackPane;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxcharts.data.ChartImExporter;
import org.daltenia.fxcharts.data.FXChartInfo;
import org.daltenia.fxcharts.ui.ChartCreator;

/*
 * Embeds a chart whose content is rendered by JavaFX
 */
public class FXCHARTElement extends PageElementColumn
{

    JFXPanel    m_jfxPanel;
    StackPane   m_fxPane;
    Chart       m_fxChart;

    String      m_fxchartbinding;
    /**
     * Set by the setter and cleared in applyComponentData, so the chart is rebuilt only when a new
     * binding has arrived.
     */
    boolean     m_changeFxchartbinding = false;
    public void setFxchartbinding(String value)
    {
        m_fxchartbinding = value;
        m_changeFxchartbinding = true;
    }
    public String getFxchartbinding()
    {
        return m_fxchartbinding;
    }

    static {
        // triggers loading of the chart class by the class loader
        Class c = Chart.class;
    }
    
    public void createComponent()
    {
        m_jfxPanel = new JFXPanel();
        Platform.runLater(new Runnable() {
            public void run()
            {
                fxtInit();
            }
        });
    }

    public Component getComponent()
    {
        return m_jfxPanel;
    }

    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeFxchartbinding)
        {
            m_changeFxchartbinding = false;
            // Keeps the JavaFX runtime alive after its last window closes, so later runLater calls
            // are still executed.
            Platform.setImplicitExit(false); 
            // Platform.runLater runs tasks in posting order, so this update sees the pane created
            // by the fxtInit task queued earlier in createComponent.
            Platform.runLater(new Runnable() {
                public void run()
                {
                    fxtUpdateChart(m_fxchartbinding);
                }
            });
        }
    }

    private void fxtInit()
    {
        m_fxPane = new StackPane();

        Scene scene = new Scene(m_fxPane);

        m_jfxPanel.setScene(scene);
    }

    private void fxtUpdateChart(String xml)
    {
        // The old chart is removed even when the new XML is null or empty, which leaves the pane
        // blank.
        if (m_fxChart != null)
        {
            m_fxPane.getChildren().remove(m_fxChart);
        }
        if ((xml != null) && (xml.length() != 0))
        {
            try
            {
                FXChartInfo chartInfo = ChartImExporter.importXML(xml);
                m_fxChart = ChartCreator.createChart(chartInfo, new ChartCreator.IListener() {
                    public void reactOnSelection(String id)
                    {
                        // The server call is handed to the Swing side via invokeLater rather than
                        // made directly from the chart's callback.
                        CCSwingUtil.invokeLater(new Runnable() {
                            public void run()
                            {
                                swtReactOnSelection(id);
                            }
                        });
                    }
                });
                m_fxPane.getChildren().add(m_fxChart);
            }
            catch (Throwable t)
            {
                // Malformed XML is logged at info level together with its full text, and the pane
                // stays without a chart.
                CLog.L.log(CLog.LL_INF, "Problem when rendering chart: " + xml, t);
            }
        }
    }
    
    private void swtReactOnSelection(String id)
    {
        String method = ValueManager.encodeMethod("fxchartselection", new String[] { id });
        getPage().callServerWhenPossible(this, getId() + ".action", method, null);
        
    }

}
