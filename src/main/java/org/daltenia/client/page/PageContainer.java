package org.daltenia.client.page;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;

/**
 * Swing container that holds a page: the page puts its loading label and then its page pane into
 * this container, and every child fills the container.
 */
public class PageContainer extends JPanel
{
    Page m_page;

    public PageContainer(String urlServer, String urlAddress, String ccSessionCheckId, int subpageId, Window owningDialog, Object owningFrame,
            PageBrowser pageBrowser)
    {
        setLayout(null);
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                revalidate();
                repaint();
            }
        });
        m_page = new Page(urlServer, urlAddress, ccSessionCheckId, subpageId, this, owningDialog, owningFrame, pageBrowser);
    }

    public Page getPage()
    {
        return m_page;
    }

    @Override
    public void doLayout()
    {
        for (Component child : getComponents())
        {
            child.setBounds(0, 0, getWidth(), getHeight());
        }
    }
}
