/*
 * Two panels share the cutter's fields: ImagePanel turns mouse positions into image pixel
 * coordinates and stores the drag in m_selection, and the OK handler turns that selection into a
 * new image kept in m_grabbedImage before the listener is told. All coordinates kept in fields are
 * image pixels; panel scale and centering offsets are applied only when painting and when
 * converting mouse positions. setOriginalImage resets selection and result, so a listener reading
 * getGrabbedImage after reactOnOK gets the cut of the current image.
 */
package org.daltenia.client.controls.impl;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.DefaultMouseMotionListener;
import org.daltenia.client.resources.ClientLiterals;

/**
 * Lets the user cut a rectangle out of an image: the image is shown scaled into the panel, the
 * user drags the rectangle with the mouse. OK takes the rectangle (the whole image when none was
 * drawn), Cancel takes nothing.
 */
public class ImageCutter extends JPanel {

    /**
     * Called from the button handlers; reactOnOK comes after the cut image has been stored.
     */
    public interface IListener {
        public void reactOnOK(ImageCutter source);

        public void reactOnCancel(ImageCutter source);
    }

    class ImagePanel extends JPanel {

        ImagePanel() {
            setBackground(Color.DARK_GRAY);
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            addMouseListener(new DefaultMouseListener() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Without an image there is nothing to convert; toImageX reads the image size.
                    if (m_originalImage == null) {
                        return;
                    }
                    // The press point becomes the fixed anchor of the drag, in image pixels.
                    m_startX = toImageX(e.getX());
                    m_startY = toImageY(e.getY());
                    // A press alone clears the old selection, so a click without dragging leaves
                    // none and OK then takes the whole image.
                    m_selection = null;
                    repaint();
                }
            });
            addMouseMotionListener(new DefaultMouseMotionListener() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    if (m_originalImage == null) {
                        return;
                    }
                    int x = toImageX(e.getX());
                    int y = toImageY(e.getY());
                    // Normalized so dragging up or left also gives a positive size, e.g. anchor
                    // (100, 80) dragged to (40, 120) gives (40, 80, 60, 40).
                    m_selection = new Rectangle(Math.min(m_startX, x), Math.min(m_startY, y), Math.abs(x - m_startX), Math.abs(y - m_startY));
                    repaint();
                }
            });
        }

        double getScale() {
            int w = m_originalImage.getWidth(null);
            int h = m_originalImage.getHeight(null);
            // Image.getWidth returns -1 while the size is still unknown, and the panel is 0x0
            // before layout; both cases use scale 1.
            if (w <= 0 || h <= 0 || getWidth() <= 0 || getHeight() <= 0) {
                return 1;
            }
            // Fits the whole image into the panel, e.g. panel 400x300 and image 800x400 give
            // min(0.5, 0.75) = 0.5.
            return Math.min((double) getWidth() / w, (double) getHeight() / h);
        }

        int getOffsetX() {
            // Centers the scaled image; in the example above it is drawn 400x200, so offset x is 0
            // and offset y is (300 - 200) / 2 = 50.
            return (int) ((getWidth() - m_originalImage.getWidth(null) * getScale()) / 2);
        }

        int getOffsetY() {
            return (int) ((getHeight() - m_originalImage.getHeight(null) * getScale()) / 2);
        }

        /**
         * Image coordinate of a panel position, kept inside the image.
         */
        int toImageX(int x) {
            // Undoes offset and scale; with the example numbers panel x 200 gives image x 400.
            int result = (int) Math.round((x - getOffsetX()) / getScale());
            return Math.max(0, Math.min(m_originalImage.getWidth(null), result));
        }

        int toImageY(int y) {
            int result = (int) Math.round((y - getOffsetY()) / getScale());
            // Clamped to 0..height, so presses in the dark band still give a valid point, e.g.
            // panel y 20 gives (20 - 50) / 0.5 = -60, clamped to 0.
            return Math.max(0, Math.min(m_originalImage.getHeight(null), result));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (m_originalImage == null) {
                return;
            }
            // Works on a copy so translate and scale do not leak into later painting of borders or
            // children.
            Graphics2D g2 = (Graphics2D) g.create();
            double scale = getScale();
            g2.translate(getOffsetX(), getOffsetY());
            // From here on drawing is in image pixels, so the stored selection can be drawn as it
            // is.
            g2.scale(scale, scale);
            g2.drawImage(m_originalImage, 0, 0, null);
            if (m_selection != null) {
                // darken everything outside the selection
                int w = m_originalImage.getWidth(null);
                int h = m_originalImage.getHeight(null);
                // Alpha 100 of 255 darkens the image without hiding it.
                g2.setColor(new Color(0, 0, 0, 100));
                // Four bands: above, below, and left and right of the selection within its rows,
                // leaving the selection itself undarkened.
                g2.fillRect(0, 0, w, m_selection.y);
                g2.fillRect(0, m_selection.y + m_selection.height, w, h - m_selection.y - m_selection.height);
                g2.fillRect(0, m_selection.y, m_selection.x, m_selection.height);
                g2.fillRect(m_selection.x + m_selection.width, m_selection.y, w - m_selection.x - m_selection.width, m_selection.height);
                g2.setColor(Color.RED);
                // 1 / scale cancels the scale transform so the outline stays about one screen
                // pixel wide.
                g2.setStroke(new BasicStroke((float) (1 / scale)));
                g2.draw(m_selection);
            }
            g2.dispose();
        }
    }

    IListener m_listener;

    Image m_originalImage;

    Image m_grabbedImage;

    Rectangle m_selection;

    int m_startX;

    int m_startY;

    ImagePanel m_imagePanel = new ImagePanel();

    public ImageCutter(IListener listener) {
        super(new BorderLayout());
        m_listener = listener;
        add(m_imagePanel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(ClientLiterals.getLit("ok"));
        ok.addActionListener(new DefaultActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stored before the listener runs, so reactOnOK can read it with getGrabbedImage.
                m_grabbedImage = cutImage();
                if (m_listener != null) {
                    m_listener.reactOnOK(ImageCutter.this);
                }
            }
        });
        JButton cancel = new JButton(ClientLiterals.getLit("imagecutter_cancel"));
        cancel.addActionListener(new DefaultActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel also drops a result from an earlier OK.
                m_grabbedImage = null;
                if (m_listener != null) {
                    m_listener.reactOnCancel(ImageCutter.this);
                }
            }
        });
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public void setOriginalImage(Image image) {
        m_originalImage = image;
        m_selection = null;
        // A new image invalidates the old selection and result.
        m_grabbedImage = null;
        m_imagePanel.repaint();
    }

    /**
     * The cut image after OK; null before, after Cancel or without image.
     */
    public Image getGrabbedImage() {
        return m_grabbedImage;
    }

    private Image cutImage() {
        if (m_originalImage == null) {
            return null;
        }
        int w = m_originalImage.getWidth(null);
        int h = m_originalImage.getHeight(null);
        Rectangle r = m_selection;
        // No selection, or a drag with zero width or height, takes the whole image.
        if (r == null || r.width <= 0 || r.height <= 0) {
            r = new Rectangle(0, 0, w, h);
        }
        // An image whose size is not yet known yields no result.
        if (w <= 0 || h <= 0) {
            return null;
        }
        // ARGB keeps transparent pixels of the source.
        BufferedImage result = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = result.createGraphics();
        // Drawing at the negated corner puts the selection's top left at 0,0 and leaves the rest
        // outside the new image, e.g. selection (40, 80, 60, 40) gives a 60x40 image drawn at
        // (-40, -80).
        g2.drawImage(m_originalImage, -r.x, -r.y, null);
        g2.dispose();
        return result;
    }
}
