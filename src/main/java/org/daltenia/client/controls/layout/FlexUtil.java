package org.daltenia.client.controls.layout;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Helpers shared by the flex layouts.
 */
public class FlexUtil
{
    /**
     * When true, layouts and rows keep their computed sizes until invalidateSizeBuffer is called.
     */
    public static final boolean USE_BUFFER = true;

    /**
     * The size a layout uses for a component, as a new instance that the caller may change.
     * Integer.MIN_VALUE (no size given) is replaced by the minimum size; a size that is a hint only
     * (IAdditionalSizeInfo) is raised to the minimum size. Negative values (percentages) are kept.
     */
    public static Dimension calcPreferredSize(Component component, Dimension preferredSize, Dimension minimumSize)
    {
        Dimension result = new Dimension(preferredSize.width, preferredSize.height);
        if (result.width == Integer.MIN_VALUE)
        {
            result.width = minimumSize.width;
        }
        if (result.height == Integer.MIN_VALUE)
        {
            result.height = minimumSize.height;
        }
        if (component instanceof IAdditionalSizeInfo)
        {
            IAdditionalSizeInfo asi = (IAdditionalSizeInfo) component;
            if (asi.checkIfWidthIsHintOnly() && result.width >= 0 && result.width < minimumSize.width)
            {
                result.width = minimumSize.width;
            }
            if (asi.checkIfHeightIsHintOnly() && result.height >= 0 && result.height < minimumSize.height)
            {
                result.height = minimumSize.height;
            }
        }
        return result;
    }
}
