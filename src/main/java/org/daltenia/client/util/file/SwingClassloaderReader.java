package org.daltenia.client.util.file;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.daltenia.client.controls.util.ComponentOrientator;

/**
 * Reads images from the class path as ImageIcon and keeps them in a buffer. A name may start
 * with "/classpath:" and may end with "&amp;mirrorrtl": such an image is mirrored horizontally
 * while the client runs right-to-left.
 */
public class SwingClassloaderReader
{
    static final String MIRRORRTL = "&mirrorrtl";

    static Map<String, ImageIcon> s_buffer = new HashMap<String, ImageIcon>();

    /**
     * Empties the buffer, e.g. after the orientation changed.
     */
    public static synchronized void clearBuffer()
    {
        s_buffer.clear();
    }

    /**
     * @param i_withException true: a missing image throws an Error; false: null is returned
     */
    public ImageIcon readImage(String i_path, boolean i_withException)
    {
        String path = i_path == null ? "" : i_path;
        boolean mirror = false;
        if (path.endsWith(MIRRORRTL))
        {
            path = path.substring(0, path.length() - MIRRORRTL.length());
            mirror = !ComponentOrientator.isLeftToRight();
        }
        String key = path + (mirror ? MIRRORRTL : "");
        synchronized (SwingClassloaderReader.class)
        {
            ImageIcon buffered = s_buffer.get(key);
            if (buffered != null)
                return buffered;
        }
        byte[] bytes = new ClassloaderReader().readFile(path, i_withException);
        if (bytes == null)
            return null;
        ImageIcon result = new ImageIcon(bytes);
        if (result.getIconWidth() <= 0 || result.getIconHeight() <= 0)
        {
            if (i_withException)
                throw new Error("Not an image: " + path);
            return null;
        }
        if (mirror)
        {
            result = mirror(result);
        }
        synchronized (SwingClassloaderReader.class)
        {
            s_buffer.put(key, result);
        }
        return result;
    }

    private static ImageIcon mirror(ImageIcon i_icon)
    {
        int w = i_icon.getIconWidth();
        int h = i_icon.getIconHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(i_icon.getImage(), w, 0, -w, h, null);
        g.dispose();
        return new ImageIcon(image);
    }
}
