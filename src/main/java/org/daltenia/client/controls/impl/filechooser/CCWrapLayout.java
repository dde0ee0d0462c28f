package org.daltenia.client.controls.impl.filechooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Flow layout that wraps its components into lines and reports the height of all lines as its
 * preferred size, so that a panel inside a scroll pane grows downwards instead of to the right.
 * The available width is the width of the container, or of the viewport when inside a scroll pane.
 */
public class CCWrapLayout extends FlowLayout {

	public CCWrapLayout() {
		super(FlowLayout.LEFT, 5, 5);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return calculateSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return calculateSize(target, false);
	}

	private Dimension calculateSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			int availableWidth = target.getWidth();
			JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
			if (scrollPane != null && scrollPane.getViewport().getWidth() > 0) {
				availableWidth = scrollPane.getViewport().getWidth();
			}
			if (availableWidth <= 0) {
				availableWidth = Integer.MAX_VALUE;
			}
			Insets insets = target.getInsets();
			int maxLineWidth = availableWidth - insets.left - insets.right - 2 * getHgap();
			int width = 0;
			int height = 0;
			int lineWidth = 0;
			int lineHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				if (lineWidth > 0 && lineWidth + getHgap() + d.width > maxLineWidth) {
					// next line
					width = Math.max(width, lineWidth);
					height += lineHeight + getVgap();
					lineWidth = 0;
					lineHeight = 0;
				}
				if (lineWidth > 0) {
					lineWidth += getHgap();
				}
				lineWidth += d.width;
				lineHeight = Math.max(lineHeight, d.height);
			}
			width = Math.max(width, lineWidth);
			height += lineHeight;
			width += insets.left + insets.right + 2 * getHgap();
			height += insets.top + insets.bottom + 2 * getVgap();
			return new Dimension(width, height);
		}
	}

}
