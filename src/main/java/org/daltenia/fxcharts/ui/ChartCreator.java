/*
 * Turns an FXChartInfo into a JavaFX chart. "pie" puts only the first series into PieChart slices,
 * and "scatter" builds a number-by-number ScatterChart whose x values are parsed from the labels.
 * Every other type string gets a category-by-number XYChart of the matching kind, with a bar chart
 * for unknown names. Each value with an id is hooked up through makeSelectable, which reports the
 * id to the listener on click. Axis labels, title and legend are applied last, whichever chart was
 * built.
 */
package org.daltenia.fxcharts.ui;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.Axis;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.StackedAreaChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.input.MouseEvent;

import org.daltenia.fxcharts.data.FXChartInfo;

/**
 * Builds a JavaFX chart from an FXChartInfo. Clicking a value that has an id passes the id to the
 * listener (on the JavaFX thread). Must be called on the JavaFX thread.
 */
public class ChartCreator
{
    /**
     * Receives the id of the clicked value from the mouse-click handler set on that value's node.
     */
    public interface IListener
    {
        public void reactOnSelection(String id);
    }

    public static Chart createChart(FXChartInfo info, IListener listener)
    {
        Chart chart;
        // A null type acts as "bar"; the comparisons are case sensitive, so "Pie" also ends up as
        // a bar chart.
        String type = info.getType() == null ? "bar" : info.getType();
        if ("pie".equals(type))
        {
            PieChart pie = new PieChart();
            // Any series after the first is ignored for a pie chart, and with no series the pie
            // stays empty.
            if (info.getSeries().size() > 0)
            {
                for (FXChartInfo.DataInfo di : info.getSeries().get(0).getData())
                {
                    PieChart.Data data = new PieChart.Data(di.getLabel(), di.getValue());
                    pie.getData().add(data);
                    // makeSelectable covers both a node that already exists and one the chart sets
                    // later.
                    makeSelectable(data.nodeProperty(), di.getId(), listener);
                }
            }
            chart = pie;
        }
        else if ("scatter".equals(type))
        {
            ScatterChart<Number, Number> scatter = new ScatterChart<Number, Number>(new NumberAxis(), new NumberAxis());
            fillNumberSeries(scatter, info, listener);
            chart = scatter;
        }
        else
        {
            // The same x and y axis objects serve whichever of the five XYChart kinds is chosen
            // below.
            CategoryAxis xAxis = new CategoryAxis();
            NumberAxis yAxis = new NumberAxis();
            XYChart<String, Number> xy;
            if ("line".equals(type))
                xy = new LineChart<String, Number>(xAxis, yAxis);
            else if ("area".equals(type))
                xy = new AreaChart<String, Number>(xAxis, yAxis);
            else if ("stackedarea".equals(type))
                xy = new StackedAreaChart<String, Number>(xAxis, yAxis);
            else if ("stackedbar".equals(type))
                xy = new StackedBarChart<String, Number>(xAxis, yAxis);
            else
                xy = new BarChart<String, Number>(xAxis, yAxis);
            // Series and values keep the order of the FXChartInfo lists, and each series takes its
            // name from SeriesInfo, possibly null.
            for (FXChartInfo.SeriesInfo si : info.getSeries())
            {
                XYChart.Series<String, Number> series = new XYChart.Series<String, Number>();
                series.setName(si.getName());
                xy.getData().add(series);
                for (FXChartInfo.DataInfo di : si.getData())
                {
                    XYChart.Data<String, Number> data = new XYChart.Data<String, Number>(di.getLabel(), di.getValue());
                    series.getData().add(data);
                    makeSelectable(data.nodeProperty(), di.getId(), listener);
                }
            }
            chart = xy;
        }
        // The pie chart is the only non-XYChart built here, so it receives no axis labels.
        if (chart instanceof XYChart)
        {
            setAxisLabel(((XYChart<?, ?>) chart).getXAxis(), info.getXAxisLabel());
            setAxisLabel(((XYChart<?, ?>) chart).getYAxis(), info.getYAxisLabel());
        }
        // A null title, like a null axis label in setAxisLabel, leaves the JavaFX default in place
        // instead of setting null.
        if (info.getTitle() != null)
            chart.setTitle(info.getTitle());
        // Always applied; FXChartInfo starts with the legend visible.
        chart.setLegendVisible(info.getLegendVisible());
        return chart;
    }

    /**
     * Mirrors the category branch, except that x is a number parsed from each label.
     */
    private static void fillNumberSeries(XYChart<Number, Number> xy, FXChartInfo info, IListener listener)
    {
        for (FXChartInfo.SeriesInfo si : info.getSeries())
        {
            XYChart.Series<Number, Number> series = new XYChart.Series<Number, Number>();
            series.setName(si.getName());
            xy.getData().add(series);
            for (FXChartInfo.DataInfo di : si.getData())
            {
                double x = 0;
                try
                {
                    // Example: the label " 3.5 " gives x = 3.5, while "Jan" or a null label throws
                    // and leaves x at 0, so such points share x = 0.
                    x = Double.parseDouble(di.getLabel().trim());
                }
                catch (Throwable t)
                {
                    // not numeric: 0
                }
                XYChart.Data<Number, Number> data = new XYChart.Data<Number, Number>(x, di.getValue());
                series.getData().add(data);
                makeSelectable(data.nodeProperty(), di.getId(), listener);
            }
        }
    }

    private static void setAxisLabel(Axis<?> axis, String label)
    {
        if (label != null)
            axis.setLabel(label);
    }

    /**
     * The node of a value is created by the chart, possibly later: the click handler is attached
     * to the current node and to every node set afterwards.
     */
    private static void makeSelectable(ObservableValue<Node> nodeProperty, final String id, final IListener listener)
    {
        // Without an id or a listener, the value gets neither a hand cursor nor a handler.
        if (id == null || listener == null)
            return;
        // A single handler per value is shared between the current node and any node set later.
        final EventHandler<MouseEvent> handler = new EventHandler<MouseEvent>()
        {
            public void handle(MouseEvent event)
            {
                listener.reactOnSelection(id);
            }
        };
        if (nodeProperty.getValue() != null)
            attachHandler(nodeProperty.getValue(), handler);
        // Fires whenever the chart swaps in a new node; a null node is skipped.
        nodeProperty.addListener(new ChangeListener<Node>()
        {
            public void changed(ObservableValue<? extends Node> observable, Node oldValue, Node newValue)
            {
                if (newValue != null)
                    attachHandler(newValue, handler);
            }
        });
    }

    private static void attachHandler(Node node, EventHandler<MouseEvent> handler)
    {
        node.setCursor(Cursor.HAND);
        // setOnMouseClicked replaces the node's previous click handler, so attaching the same
        // handler twice still calls the listener once per click.
        node.setOnMouseClicked(handler);
    }
}
