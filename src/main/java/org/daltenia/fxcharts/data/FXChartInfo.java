package org.daltenia.fxcharts.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of a chart: type, texts and the series with their values.
 * 
 * Types: "bar", "stackedbar", "line", "area", "stackedarea" (category axis x, number axis y),
 * "scatter" (both axes numeric, the label is the x value) and "pie" (series 1: one slice per
 * value).
 */
public class FXChartInfo
{
    public static class DataInfo
    {
        String m_label;

        double m_value;

        String m_id;

        public DataInfo(String label, double value, String id)
        {
            m_label = label;
            m_value = value;
            m_id = id;
        }

        /**
         * Category (x value for scatter, slice name for pie).
         */
        public String getLabel()
        {
            return m_label;
        }

        public double getValue()
        {
            return m_value;
        }

        /**
         * Passed to the listener when the value is clicked; null: not selectable.
         */
        public String getId()
        {
            return m_id;
        }
    }

    public static class SeriesInfo
    {
        String m_name;

        List<DataInfo> m_data = new ArrayList<DataInfo>();

        public SeriesInfo(String name)
        {
            m_name = name;
        }

        public String getName()
        {
            return m_name;
        }

        public List<DataInfo> getData()
        {
            return m_data;
        }
    }

    String m_type = "bar";

    String m_title;

    String m_xAxisLabel;

    String m_yAxisLabel;

    boolean m_legendVisible = true;

    List<SeriesInfo> m_series = new ArrayList<SeriesInfo>();

    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String title)
    {
        m_title = title;
    }

    public String getXAxisLabel()
    {
        return m_xAxisLabel;
    }

    public void setXAxisLabel(String xAxisLabel)
    {
        m_xAxisLabel = xAxisLabel;
    }

    public String getYAxisLabel()
    {
        return m_yAxisLabel;
    }

    public void setYAxisLabel(String yAxisLabel)
    {
        m_yAxisLabel = yAxisLabel;
    }

    public boolean getLegendVisible()
    {
        return m_legendVisible;
    }

    public void setLegendVisible(boolean legendVisible)
    {
        m_legendVisible = legendVisible;
    }

    public List<SeriesInfo> getSeries()
    {
        return m_series;
    }
}
