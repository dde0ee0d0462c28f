package org.daltenia.client.controls.impl;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.ParagraphView;
import javax.swing.text.html.StyleSheet;

/**
 * HTML editor kit with two extensions:
 * <ul>
 * <li>every kit has its own style sheet (based on the default one), so rules added for one text
 * pane do not change all other HTML panes of the client</li>
 * <li>words longer than the available width are broken, so the text always wraps into the width
 * of its pane</li>
 * </ul>
 */
public class ExtHTMLEditorKit
    extends HTMLEditorKit
{
    StyleSheet m_styleSheet;

    ViewFactory m_viewFactory = new ExtHTMLFactory();

    @Override
    public StyleSheet getStyleSheet()
    {
        if (m_styleSheet == null)
        {
            m_styleSheet = new StyleSheet();
            m_styleSheet.addStyleSheet(super.getStyleSheet());
        }
        return m_styleSheet;
    }

    @Override
    public ViewFactory getViewFactory()
    {
        return m_viewFactory;
    }

    static class ExtHTMLFactory
        extends HTMLEditorKit.HTMLFactory
    {
        @Override
        public View create(Element i_element)
        {
            View view = super.create(i_element);
            if (view != null && view.getClass() == InlineView.class)
            {
                return new BreakableInlineView(i_element);
            }
            if (view instanceof ParagraphView)
            {
                return new BreakableParagraphView(i_element);
            }
            return view;
        }
    }

    /**
     * Inline text that may be broken anywhere, so it has no minimum width.
     */
    static class BreakableInlineView
        extends InlineView
    {
        BreakableInlineView(Element i_element)
        {
            super(i_element);
        }

        @Override
        public int getBreakWeight(int i_axis, float i_pos, float i_len)
        {
            if (i_axis == View.X_AXIS)
            {
                return View.GoodBreakWeight;
            }
            return super.getBreakWeight(i_axis, i_pos, i_len);
        }

        @Override
        public float getMinimumSpan(int i_axis)
        {
            if (i_axis == View.X_AXIS)
            {
                return 0;
            }
            return super.getMinimumSpan(i_axis);
        }
    }

    /**
     * Paragraph whose minimum width does not depend on its longest word.
     */
    static class BreakableParagraphView
        extends ParagraphView
    {
        BreakableParagraphView(Element i_element)
        {
            super(i_element);
        }

        @Override
        protected SizeRequirements calculateMinorAxisRequirements(int i_axis, SizeRequirements i_r)
        {
            SizeRequirements result = super.calculateMinorAxisRequirements(i_axis, i_r);
            result.minimum = 1;
            return result;
        }
    }
}
