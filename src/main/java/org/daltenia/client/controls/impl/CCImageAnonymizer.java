/*
 * A Swing panel that loads image bytes, shows the image scaled to fit, lets the user draw freehand
 * strokes over it, and exports the image with the strokes as PNG. DrawingPanel turns mouse
 * positions into image pixel coordinates, so every PenLine in m_lines is stored at image
 * resolution. paintLines draws those lines twice over: on screen through a scaled Graphics, and at
 * full size in calculateUpdatedImageData. Toolbar controls change the pen for later strokes and
 * notify the listener. setImageData must come first, because no stroke can start while m_image is
 * null.
 */
package org.daltenia.client.controls.impl;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.DefaultMouseMotionListener;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Image editor for blacking out parts of an image: the user draws over the image with a pen
 * (size and color from the toolbar, as far as allowed). Undo removes the last line. The result is
 * the image with all lines as PNG.
 * 
 * Mode 0: editor in a dialog, with OK and Cancel buttons. Mode 1: editor directly on the page,
 * without these buttons.
 */
public class CCImageAnonymizer extends JPanel {

    /**
     * The OK and Cancel buttons exist only in mode 0, so reactOnOK and reactOnCancel come only
     * from there; reactOnToolChange comes only from the toolbar, never from setPenColor or
     * setPenSize.
     */
    public interface IListener {
        public void reactOnOK();

        public void reactOnCancel();

        /**
         * The user changed pen size or color.
         */
        public void reactOnToolChange();
    }

    /**
     * One line drawn by the user, in image coordinates.
     */
    static class PenLine {
        /**
         * Copied when the stroke starts, so a later pen change leaves lines already drawn as they
         * are.
         */
        Color i_color;

        /**
         * Stroke width in image pixels: on screen it is scaled together with the image.
         */
        int i_size;

        /**
         * mousePressed adds the first point before the line joins m_lines, so no listed line is
         * empty; paintLines relies on that.
         */
        List<Point> i_points = new ArrayList<Point>();

        PenLine(Color color, int size) {
            i_color = color;
            i_size = size;
        }
    }

    /**
     * Shows the image scaled into its area (keeping the ratio) and takes the pen input.
     */
    class DrawingPanel extends JPanel {

        DrawingPanel() {
            setBackground(Color.LIGHT_GRAY);
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            addMouseListener(new DefaultMouseListener() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Without an image, toImagePoint would dereference m_image through the
                    // offsets; only the left button starts a stroke.
                    if (m_image == null || e.getButton() != MouseEvent.BUTTON1) {
                        return;
                    }
                    // The line goes into m_lines at once so it shows while it is dragged; a plain
                    // click also counts as a change.
                    m_currentLine = new PenLine(m_penColor, m_penSize);
                    m_currentLine.i_points.add(toImagePoint(e.getX(), e.getY()));
                    m_lines.add(m_currentLine);
                    m_changed = true;
                    repaint();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // Ends the stroke, so drags after this add to no line.
                    m_currentLine = null;
                }
            });
            addMouseMotionListener(new DefaultMouseMotionListener() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    // Drags that did not start a stroke, such as right-button drags or drags with
                    // no image, are ignored.
                    if (m_currentLine == null) {
                        return;
                    }
                    m_currentLine.i_points.add(toImagePoint(e.getX(), e.getY()));
                    repaint();
                }
            });
        }

        /**
         * Fits the image into the panel keeping its ratio: a 400x300 panel with an 800x400 image
         * gives min(0.5, 0.75) = 0.5. Before layout, or with no image, it returns 1.
         */
        double getScale() {
            if (m_image == null || getWidth() <= 0 || getHeight() <= 0) {
                return 1;
            }
            return Math.min((double) getWidth() / m_image.getWidth(), (double) getHeight() / m_image.getHeight());
        }

        /**
         * Centers the scaled image; both offsets dereference m_image, so they are only called with
         * an image present. With the example above, x is (400 - 800*0.5)/2 = 0 and y is (300 -
         * 400*0.5)/2 = 50.
         */
        int getOffsetX() {
            return (int) ((getWidth() - m_image.getWidth() * getScale()) / 2);
        }

        int getOffsetY() {
            return (int) ((getHeight() - m_image.getHeight() * getScale()) / 2);
        }

        /**
         * Reverses the paint transform, first removing the offset and then dividing by the scale:
         * a click at (100, 150) gives ((100-0)/0.5, (150-50)/0.5) = (200, 200). Clicks outside the
         * image give coordinates outside its bounds, which are kept as they are.
         */
        Point toImagePoint(int x, int y) {
            double scale = getScale();
            return new Point((int) Math.round((x - getOffsetX()) / scale), (int) Math.round((y - getOffsetY()) / scale));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (m_image == null) {
                return;
            }
            // Works on a copy, so the translate, the scale and the antialias hint do not leak into
            // the panel's own Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            // Translating before scaling keeps the offset in screen pixels, while image and lines
            // share the scaled space.
            g2.translate(getOffsetX(), getOffsetY());
            double scale = getScale();
            g2.scale(scale, scale);
            g2.drawImage(m_image, 0, 0, null);
            paintLines(g2);
            g2.dispose();
        }
    }

    int m_mode;

    IListener m_listener;

    BufferedImage m_image;

    /**
     * The order of drawing is the order of painting; undo removes from the end.
     */
    List<PenLine> m_lines = new ArrayList<PenLine>();

    /**
     * Not null only between press and release.
     */
    PenLine m_currentLine;

    boolean m_changed = false;

    Color m_penColor = Color.BLACK;

    /**
     * The default is moved into the given range in the constructor.
     */
    int m_penSize = 10;

    int m_penSizeMin;

    int m_penSizeMax;

    /**
     * Created in a field initializer, before the constructor body runs; it reads the outer fields
     * only when it paints or handles events.
     */
    DrawingPanel m_drawingPanel = new DrawingPanel();

    JSpinner m_penSizeSpinner;

    /**
     * @param mode 0: in a dialog (with OK/Cancel), 1: directly on the page
     * @param colorPalette colors offered for the pen, separated by ';' (e.g. "#000000;#FF0000")
     */
    public CCImageAnonymizer(int mode, boolean allowPenSizeUpdate, boolean allowPenColorUpdate, int penSizeMin, int penSizeMax, String colorPalette) {
        super(new BorderLayout());
        m_mode = mode;
        // Bounds given in reverse are swapped: (20, 5) becomes min 5, max 20.
        m_penSizeMin = Math.min(penSizeMin, penSizeMax);
        m_penSizeMax = Math.max(penSizeMin, penSizeMax);
        // With a range of 12..30, the default of 10 becomes 12.
        m_penSize = limitPenSize(m_penSize);

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        if (allowPenSizeUpdate) {
            toolbar.add(new JLabel(ClientLiterals.getLit("imageanonymizer_pensize")));
            // SpinnerNumberModel rejects an initial value outside min..max, so the value is
            // clamped first.
            m_penSizeSpinner = new JSpinner(new SpinnerNumberModel(limitPenSize(m_penSize), m_penSizeMin, m_penSizeMax, 1));
            m_penSizeSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    int value = ((Number) m_penSizeSpinner.getValue()).intValue();
                    // Only a real change is reported; setPenSize updates m_penSize before setting
                    // the spinner, so it triggers no notification.
                    if (value != m_penSize) {
                        m_penSize = value;
                        notifyToolChange();
                    }
                }
            });
            toolbar.add(m_penSizeSpinner);
        }
        if (allowPenColorUpdate && colorPalette != null) {
            // Blank entries are skipped: "#000000;;#FF0000" gives two buttons.
            for (String colorString : colorPalette.split(";")) {
                if (colorString.trim().length() == 0) {
                    continue;
                }
                final Color color = ValueManager.decodeColor(colorString.trim());
                JButton colorButton = new JButton(createColorIcon(color));
                colorButton.setBorder(BorderFactory.createLineBorder(Color.GRAY));
                colorButton.setPreferredSize(new Dimension(20, 20));
                colorButton.setFocusable(false);
                colorButton.addActionListener(new DefaultActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        m_penColor = color;
                        notifyToolChange();
                    }
                });
                toolbar.add(colorButton);
            }
        }
        JButton undoButton = new JButton(ClientLiterals.getLit("imageanonymizer_undo"));
        undoButton.addActionListener(new DefaultActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                undo();
            }
        });
        toolbar.add(undoButton);
        add(toolbar, BorderLayout.NORTH);
        add(m_drawingPanel, BorderLayout.CENTER);

        // Any mode other than 0 gets no OK/Cancel row.
        if (m_mode == 0) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton ok = new JButton(ClientLiterals.getLit("ok"));
            ok.addActionListener(new DefaultActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (m_listener != null) {
                        m_listener.reactOnOK();
                    }
                }
            });
            JButton cancel = new JButton(ClientLiterals.getLit("imageanonymizer_cancel"));
            cancel.addActionListener(new DefaultActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (m_listener != null) {
                        m_listener.reactOnCancel();
                    }
                }
            });
            buttons.add(ok);
            buttons.add(cancel);
            add(buttons, BorderLayout.SOUTH);
        }
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    /**
     * Loads the image (any format ImageIO reads); null, empty or unreadable data shows no image.
     * All lines are removed.
     */
    public void setImageData(byte[] data) {
        // Cleared first, so a failed or unsupported read leaves no image; ImageIO.read returns
        // null for formats it has no reader for.
        m_image = null;
        if (data != null && data.length > 0) {
            try {
                m_image = ImageIO.read(new ByteArrayInputStream(data));
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Problem when reading image data", t);
            }
        }
        // Old strokes are dropped because their coordinates belong to the previous image;
        // m_changed is left unchanged.
        m_lines.clear();
        m_currentLine = null;
        m_drawingPanel.repaint();
    }

    /**
     * Removes the last line drawn.
     */
    public void undo() {
        // With no lines, undo changes nothing and does not set m_changed.
        if (m_lines.size() > 0) {
            m_lines.remove(m_lines.size() - 1);
            m_changed = true;
        }
        // If undo is used during a drag, this stops further drags from extending the removed line.
        m_currentLine = null;
        m_drawingPanel.repaint();
    }

    /**
     * True when lines were drawn or undone since creation or the last resetCheckIfChanged.
     */
    public boolean checkIfChanged() {
        return m_changed;
    }

    public void resetCheckIfChanged() {
        m_changed = false;
    }

    /**
     * The image with all lines, as PNG. Empty when there is no image.
     */
    public byte[] calculateUpdatedImageData() {
        // Returns a zero-length array, not null.
        if (m_image == null) {
            return new byte[0];
        }
        try {
            // Drawn at the image's own size; paintLines then needs no scaling because the lines
            // are already in image coordinates.
            BufferedImage result = new BufferedImage(m_image.getWidth(), m_image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = result.createGraphics();
            g2.drawImage(m_image, 0, 0, null);
            paintLines(g2);
            g2.dispose();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(result, "png", bos);
            return bos.toByteArray();
        } catch (Throwable t) {
            // Encoding errors are rethrown unchecked, with the cause attached.
            throw new RuntimeException("Could not encode anonymized image", t);
        }
    }

    public Color getPenColor() {
        return m_penColor;
    }

    /**
     * null is ignored; the listener is not notified.
     */
    public void setPenColor(Color color) {
        if (color != null) {
            m_penColor = color;
        }
    }

    public int getPenSize() {
        return m_penSize;
    }

    /**
     * The size is kept within the minimum and maximum given at construction.
     */
    public void setPenSize(int size) {
        // Clamped first, then the spinner is synced; because the value now equals m_penSize, the
        // spinner's listener does not notify.
        m_penSize = limitPenSize(size);
        if (m_penSizeSpinner != null) {
            m_penSizeSpinner.setValue(m_penSize);
        }
    }

    private int limitPenSize(int size) {
        // With min 5 and max 20: 25 gives 20, 2 gives 5, and 12 stays 12.
        return Math.max(m_penSizeMin, Math.min(m_penSizeMax, size));
    }

    private static ImageIcon createColorIcon(Color color) {
        // A 16x16 swatch shown on the palette button.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(color);
        g2.fillRect(0, 0, 16, 16);
        g2.dispose();
        return new ImageIcon(image);
    }

    private void notifyToolChange() {
        if (m_listener != null) {
            m_listener.reactOnToolChange();
        }
    }

    private void paintLines(Graphics2D g2) {
        // Antialiasing applies both on screen and in the exported PNG.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (PenLine line : m_lines) {
            g2.setColor(line.i_color);
            // Round caps and joins give rounded stroke ends and corners.
            g2.setStroke(new BasicStroke(line.i_size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D.Float path = new Path2D.Float();
            // moveTo the first point, then lineTo every point, including the first again.
            Point first = line.i_points.get(0);
            path.moveTo(first.x, first.y);
            for (Point p : line.i_points) {
                path.lineTo(p.x, p.y);
            }
            g2.draw(path);
        }
    }
}
