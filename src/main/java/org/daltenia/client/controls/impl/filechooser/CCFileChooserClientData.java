package org.daltenia.client.controls.impl.filechooser;

/**
 * Sizes of the file chooser dialog that are kept between uses: dialog size and the positions of
 * the two split pane dividers.
 */
public class CCFileChooserClientData {

	int m_width = 900;

	int m_height = 600;

	int m_splitLeft = 250;

	int m_splitTop = 250;

	public int getWidth() {
		return m_width;
	}

	public void setWidth(int width) {
		m_width = width;
	}

	public int getHeight() {
		return m_height;
	}

	public void setHeight(int height) {
		m_height = height;
	}

	public int getSplitLeft() {
		return m_splitLeft;
	}

	public void setSplitLeft(int splitLeft) {
		m_splitLeft = splitLeft;
	}

	public int getSplitTop() {
		return m_splitTop;
	}

	public void setSplitTop(int splitTop) {
		m_splitTop = splitTop;
	}

}
