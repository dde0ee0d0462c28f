package org.daltenia.client.controls.impl;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.daltenia.client.page.Page;

import pintexx.framework.ccf.CCFLibrary;

/**
 * Panel embedding the CCF word processor of a page. The element talks to the word processor
 * directly (open, save, listeners) through getWordProcessor.
 */
public class CCCCFEditor extends JPanel {

    Page m_page;

    CCFLibrary m_wordProcessor;

    public CCCCFEditor(Page page) {
        super(new BorderLayout());
        m_page = page;
        m_wordProcessor = new CCFLibrary();
        add(m_wordProcessor, BorderLayout.CENTER);
    }

    public CCFLibrary getWordProcessor() {
        return m_wordProcessor;
    }
}
