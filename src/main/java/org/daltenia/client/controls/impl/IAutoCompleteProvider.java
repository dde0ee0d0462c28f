package org.daltenia.client.controls.impl;

import java.util.List;

/**
 * Delivers the proposals of an auto complete combo for the text entered so far.
 */
public interface IAutoCompleteProvider
{
    /**
     * One proposal: the text shown and taken over, the id passed to the server and an optional
     * comment shown next to it. The combo displays the text.
     */
    public static class TextId
    {
        String m_text;

        String m_id;

        String m_comment;

        public TextId(String i_text, String i_id, String i_comment)
        {
            m_text = i_text;
            m_id = i_id;
            m_comment = i_comment;
        }

        public String getText()
        {
            return m_text;
        }

        public String getId()
        {
            return m_id;
        }

        public String getComment()
        {
            return m_comment;
        }

        @Override
        public String toString()
        {
            return m_text == null ? "" : m_text;
        }
    }

    public List<IAutoCompleteProvider.TextId> readProposals(String i_currentContent);
}
