package org.daltenia.client.util.valuemgmt;

import java.util.ArrayList;
import java.util.List;

/**
 * Named size ranges, so that a size is transferred as a category instead of pixels. Definition:
 * "name:from-to;name:from-to" in unscaled pixels, both bounds inclusive, an open end may be left
 * out: "small:0-399;medium:400-799;large:800-". The first matching range wins.
 */
public class SizeCategories
{
    static class Category
    {
        String i_name;
        int i_from;
        int i_to;
    }

    List<Category> m_categories = new ArrayList<Category>();

    public SizeCategories(String i_definition)
    {
        if (i_definition == null)
        {
            return;
        }
        for (String item : i_definition.split(";"))
        {
            int colon = item.indexOf(':');
            if (colon < 0)
            {
                continue;
            }
            Category c = new Category();
            c.i_name = item.substring(0, colon).trim();
            String range = item.substring(colon + 1).trim();
            int minus = range.indexOf('-');
            String from = minus < 0 ? range : range.substring(0, minus);
            String to = minus < 0 ? range : range.substring(minus + 1);
            c.i_from = ValueManager.decodeInt(from, Integer.MIN_VALUE);
            c.i_to = ValueManager.decodeInt(to, Integer.MAX_VALUE);
            m_categories.add(c);
        }
    }

    /**
     * @param i_pixels size on the screen; it is unscaled (Scale.calculateSize) before comparing
     * @return the name of the first matching category, null if none matches
     */
    public String getCategory(int i_pixels)
    {
        int size = Scale.calculateSize(i_pixels);
        for (Category c : m_categories)
        {
            if (size >= c.i_from && size <= c.i_to)
            {
                return c.i_name;
            }
        }
        return null;
    }
}
