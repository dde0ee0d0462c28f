/*
 * Keeps one shared map from image id to the current image and the listeners interested in it, so
 * an image can be replaced at runtime and its listeners told at once. Each accessor, getImage and
 * unregisterListener included, creates an empty entry for an unknown id. A listener can therefore
 * register before its image arrives, and a later addImage still notifies it.
 */
package org.daltenia.client.controls.util;

import java.awt.Image;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Store for images that can be replaced while the UI is already running.
 * Registered listeners are informed when an image is changed.
 */
public class ClientImageStore
{
    public static interface IImageListener
    {
        public void reactOnChanged(Image pImage);
    }

    static ClientImageStore s_instance = new ClientImageStore();

    public static ClientImageStore getInstance()
    {
        return s_instance;
    }

    class ImageInfo
    {
        Image i_image;

        Set<IImageListener> i_listeners = new HashSet();
    }

    Map<String, ImageInfo> m_images = new HashMap();

    /**
     * Overwrites any earlier image for the id; a listener that throws is skipped and the remaining
     * listeners are still called.
     */
    public void addImage(String pId, Image pImage)
    {
        // store
        ImageInfo ii = getImageInfo(pId);
        ii.i_image = pImage;
        // distribute
        for (IImageListener helper : ii.i_listeners)
        {
            try
            {
                helper.reactOnChanged(pImage);
            }
            catch (Throwable t)
            {
                // it should be OK to consume here
            }
        }
    }

    public void registerListener(String pId, IImageListener pListeners)
    {
        ImageInfo ii = getImageInfo(pId);
        ii.i_listeners.add(pListeners);
    }

    public void unregisterListener(String pId, IImageListener pListeners)
    {
        ImageInfo ii = getImageInfo(pId);
        ii.i_listeners.remove(pListeners);
    }

    /**
     * Returns null for an id that has no image yet.
     */
    public Image getImage(String pId)
    {
        ImageInfo ii = getImageInfo(pId);
        return ii.i_image;
    }

    private ImageInfo getImageInfo(String pId)
    {
        ImageInfo ii = m_images.get(pId);
        if (ii == null)
        {
            ii = new ImageInfo();
            m_images.put(pId, ii);
        }
        return ii;
    }
}
