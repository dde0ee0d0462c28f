/*
 * A scroll pane holding a JList over a DefaultListModel of id/text entries. addListItem appends an
 * entry and clearItems empties the model. The list draws each entry through toString, so the text
 * is shown and the id is used only when the text is null. getSelectedIndices gives model
 * positions, which match the order in which items were added. setFont passes the font on to the
 * inner list.
 */
package org.daltenia.client.controls.impl;

import java.awt.Font;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.daltenia.client.controls.util.IImageLoader;

/**
 * A list inside a scroll pane. Items are id/text pairs; the list shows the texts.
 */
public class CCScrollableList
    extends JScrollPane
{
    /**
     * List entry; toString delivers the displayed text.
     */
    static class ListItem
    {
        String i_id;

        String i_text;

        ListItem(String i_id, String i_text)
        {
            this.i_id = i_id;
            this.i_text = i_text;
        }

        @Override
        public String toString()
        {
            // The text wins over the id; if both are null, an empty row is shown.
            if (i_text != null)
            {
                return i_text;
            }
            return i_id == null ? "" : i_id;
        }
    }

    IImageLoader m_imageLoader;

    /**
     * The display order is the order of addListItem, and the selected indices point into this
     * model.
     */
    DefaultListModel m_model = new DefaultListModel();

    JList m_list = new JList(m_model);

    public CCScrollableList(IImageLoader i_imageLoader)
    {
        m_imageLoader = i_imageLoader;
        setViewportView(m_list);
    }

    public JList getList()
    {
        return m_list;
    }

    public void addListItem(String i_id, String i_text)
    {
        m_model.addElement(new ListItem(i_id, i_text));
    }

    public void clearItems()
    {
        m_model.clear();
    }

    /**
     * JList returns an empty array when nothing is selected.
     */
    public int[] getSelectedIndices()
    {
        return m_list.getSelectedIndices();
    }

    @Override
    public void setFont(Font i_font)
    {
        // Forwarded because the JList, not the scroll pane, draws the entries.
        super.setFont(i_font);
        // called by the JScrollPane constructor before the list exists
        if (m_list != null)
        {
            m_list.setFont(i_font);
        }
    }
}
