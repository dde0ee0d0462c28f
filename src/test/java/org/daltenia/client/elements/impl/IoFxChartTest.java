package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Bounds;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** FXCHART shows a bar chart with two series from its XML binding; a click on a bar sends its id. */
public class IoFxChartTest
{
    /** Polls the condition on the JavaFX thread until it gives a non-null value (15 s at most). */
    static <T> T waitForFx(java.util.concurrent.Callable<T> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            T result = onFx(condition);
            if (result != null)
                return result;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(50);
        }
    }

    static <T> T onFx(java.util.concurrent.Callable<T> callable) throws Exception
    {
        CompletableFuture<T> result = new CompletableFuture<T>();
        Platform.runLater(() ->
        {
            try
            {
                result.complete(callable.call());
            }
            catch (Throwable t)
            {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void chartShowsTwoSeriesAndAClickedBarIsSelected() throws Exception
    {
        Page page = openPage("t7_fxchart");
        FXCHARTElement element = (FXCHARTElement) element(page, "ch");
        // the JFXPanel starts JavaFX in a secondary loop of the event thread, which may answer
        // this test before the panel (and JavaFX) is there
        JFXPanel panel = waitFor(() -> (JFXPanel) element.getComponent());
        BarChart<?, ?> chart = waitForFx(() -> element.m_fxChart instanceof BarChart && element.m_fxChart.getScene() != null
                ? (BarChart<?, ?>) element.m_fxChart : null);
        assertEquals(2, (int) onFx(() -> chart.getData().size()));
        assertEquals("2026", onFx(() -> chart.getData().get(1).getName()));
        // the bar of "Feb 2026" (id b2), clicked in the Swing panel at its place; the chart may
        // still be laying out (bars grow in an animation): the user clicks again if nothing happens
        long end = System.currentTimeMillis() + 15000;
        while (!serverlog(page).contains("ch.action=")
                && System.currentTimeMillis() < end)
        {
            Point where = waitForFx(() ->
            {
                XYChart.Data<?, ?> data = chart.getData().get(1).getData().get(1);
                if (data.getNode() == null || data.getNode().getBoundsInLocal().getHeight() <= 0)
                    return null;
                Bounds b = data.getNode().localToScene(data.getNode().getBoundsInLocal());
                return new Point((int) b.getCenterX(), (int) b.getCenterY());
            });
            onEdt(() ->
            {
                long now = System.currentTimeMillis();
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, where.x, where.y, 1, false, MouseEvent.BUTTON1));
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, now, 0, where.x, where.y, 1, false, MouseEvent.BUTTON1));
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, now, 0, where.x, where.y, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            Thread.sleep(1000);
        }
        String log = serverlog(page, "ch.action=");
        assertTrue(log.contains("ch.action=fxchartselection(b2)"), log);
    }
}
