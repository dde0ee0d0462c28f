/*
 * Parses a chart definition held in an XML string into an FXChartInfo. Root attributes become the
 * type, title, axis labels and legend flag. Each direct series child becomes a SeriesInfo, and
 * each data child inside it becomes a DataInfo, in document order. Absent attributes keep the
 * FXChartInfo defaults or give null, and values that do not parse become 0.
 */
package org.daltenia.fxcharts.data;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads chart definitions from XML:
 * 
 * <pre>
 * &lt;chart type="bar" title="Sales" xlabel="Month" ylabel="EUR" legend="true"&gt;
 *   &lt;series name="2025"&gt;
 *     &lt;data label="Jan" value="10" id="s1jan"/&gt;
 *     &lt;data label="Feb" value="12.5" id="s1feb"/&gt;
 *   &lt;/series&gt;
 * &lt;/chart&gt;
 * </pre>
 * 
 * Only type and the data values are required; a missing or unreadable value counts as 0.
 */
public class ChartImExporter
{
    public static FXChartInfo importXML(String xml) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
        dbf.setNamespaceAware(false);
        // External general and parameter entities, external DTD loading and XInclude are switched
        // off, so parsing reads only the given string.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setXIncludeAware(false);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element root = doc.getDocumentElement();
        FXChartInfo result = new FXChartInfo();
        // Trimmed and lower-cased, so " Bar " becomes "bar"; without the attribute, FXChartInfo's
        // default type stays.
        if (root.hasAttribute("type"))
            result.setType(root.getAttribute("type").trim().toLowerCase());
        result.setTitle(readAttribute(root, "title"));
        result.setXAxisLabel(readAttribute(root, "xlabel"));
        result.setYAxisLabel(readAttribute(root, "ylabel"));
        // parseBoolean is true only for "true" in any letter case, so text such as "yes" or "1"
        // hides the legend.
        if (root.hasAttribute("legend"))
            result.setLegendVisible(Boolean.parseBoolean(root.getAttribute("legend").trim()));
        // Only direct children of the root are examined; text, comments and elements with other
        // names are skipped, here and for data below.
        NodeList seriesNodes = root.getChildNodes();
        for (int i = 0; i < seriesNodes.getLength(); i++)
        {
            Node sn = seriesNodes.item(i);
            if (!(sn instanceof Element) || !"series".equals(sn.getNodeName()))
                continue;
            FXChartInfo.SeriesInfo series = new FXChartInfo.SeriesInfo(readAttribute((Element) sn, "name"));
            NodeList dataNodes = sn.getChildNodes();
            for (int j = 0; j < dataNodes.getLength(); j++)
            {
                Node dn = dataNodes.item(j);
                if (!(dn instanceof Element) || !"data".equals(dn.getNodeName()))
                    continue;
                Element de = (Element) dn;
                String label = readAttribute(de, "label");
                // A missing label becomes the empty string, while a missing id stays null, which
                // ChartCreator treats as not clickable.
                series.getData().add(new FXChartInfo.DataInfo(label == null ? "" : label, readDouble(de, "value"), readAttribute(de, "id")));
            }
            result.getSeries().add(series);
        }
        return result;
    }

    private static String readAttribute(Element e, String name)
    {
        // DOM getAttribute returns "" for an absent attribute, so hasAttribute keeps absent (null)
        // and empty ("") apart.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static double readDouble(Element e, String name)
    {
        try
        {
            // An absent attribute yields "", which parseDouble rejects just like "abc"; both end
            // as 0. Example: " 12.5 " gives 12.5.
            return Double.parseDouble(e.getAttribute(name).trim());
        }
        catch (Throwable t)
        {
            return 0;
        }
    }
}
