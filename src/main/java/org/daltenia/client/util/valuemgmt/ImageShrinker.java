/*
 * Shrinks encoded image bytes so the image fits into a width x height box, keeping its aspect
 * ratio. Both public entry points pass to shrink; the preview variant fixes the quality at 0.8 and
 * uses balanced scaling. shrink decodes the bytes with ImageIO and derives one factor for both
 * axes. If nothing has to shrink, it returns the input array itself; otherwise it draws the image
 * in one pass or in halving steps, and write encodes the result with the first ImageIO writer for
 * the extension.
 */
package org.daltenia.client.util.valuemgmt;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reduces images before upload or for previews. Images are only made smaller, never larger, and
 * keep their aspect ratio.
 */
public class ImageShrinker
{
    /**
     * True for file extensions whose images can be read and written again (jpg, png, gif, bmp).
     */
    public static boolean checkIfShrinkingIsSupported(String i_extension)
    {
        if (i_extension == null)
            return false;
        String ext = ValueManager.toLowerCaseId(i_extension.trim());
        // The fixed list is checked first, so other formats are refused even when ImageIO happens
        // to have a reader and writer for them.
        if (!(ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp")))
            return false;
        // The image must be both decodable and encodable again under this suffix in the running
        // ImageIO.
        return ImageIO.getImageReadersBySuffix(ext).hasNext() && ImageIO.getImageWritersBySuffix(ext).hasNext();
    }

    /**
     * Preview image that fits into width x height, in the format of the extension.
     */
    public static byte[] shrinkImageThumbPreview(byte[] i_bytes, int i_width, int i_height, String i_extension) throws Exception
    {
        return shrink(i_bytes, i_width, i_height, 0.8f, null, i_extension);
    }

    /**
     * Upload image that fits into width x height.
     *
     * @param i_quality 0..1, used for jpg
     * @param i_method "SPEED" for fast scaling, "QUALITY"/"ULTRA_QUALITY" for smooth scaling in
     *            steps; null or other values: balanced
     */
    public static byte[] shrinkImageUpload(byte[] i_bytes, int i_width, int i_height, float i_quality, String i_method, String i_extension)
            throws Exception
    {
        return shrink(i_bytes, i_width, i_height, i_quality, i_method, i_extension);
    }

    private static byte[] shrink(byte[] i_bytes, int i_width, int i_height, float i_quality, String i_method, String i_extension)
            throws Exception
    {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(i_bytes));
        // ImageIO.read gives null when no installed reader recognises the bytes.
        if (image == null)
        {
            throw new Exception("Image format not readable: " + i_extension);
        }
        // The smaller ratio wins so both sides fit. Example: 4000x3000 into 800x800 gives min(0.2,
        // 0.267) = 0.2, which is 800x600.
        double factor = Math.min((double) i_width / image.getWidth(), (double) i_height / image.getHeight());
        // A factor of 1 or more would enlarge the image, and a zero or negative box makes the
        // factor zero or negative; in both cases the original bytes come back unencoded.
        if (factor >= 1.0 || i_width <= 0 || i_height <= 0)
        {
            return i_bytes;
        }
        // Rounding can give 0 for very thin images, so each side is kept at least 1 pixel.
        int targetWidth = Math.max(1, (int) Math.round(image.getWidth() * factor));
        int targetHeight = Math.max(1, (int) Math.round(image.getHeight() * factor));
        String ext = ValueManager.toLowerCaseId(i_extension);
        // jpg, jpeg and bmp are drawn without an alpha channel (TYPE_INT_RGB); the other formats
        // keep transparency in TYPE_INT_ARGB.
        boolean withAlpha = !(ext.equals("jpg") || ext.equals("jpeg") || ext.equals("bmp"));
        Object interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        boolean inSteps = false;
        if ("SPEED".equalsIgnoreCase(i_method))
        {
            interpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        }
        else if ("QUALITY".equalsIgnoreCase(i_method) || "ULTRA_QUALITY".equalsIgnoreCase(i_method))
        {
            interpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
            inSteps = true;
        }
        BufferedImage current = image;
        int w = image.getWidth();
        int h = image.getHeight();
        do
        {
            // In steps the size is halved until the target is reached, which keeps details smooth.
            w = inSteps ? Math.max(targetWidth, w / 2) : targetWidth;
            // Each side stops at its own target. Example: 4000x3000 to 800x600 goes 2000x1500,
            // 1000x750, then 800x600, where both sides match and the loop ends.
            h = inSteps ? Math.max(targetHeight, h / 2) : targetHeight;
            BufferedImage next = new BufferedImage(w, h, withAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = next.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
            g.drawImage(current, 0, 0, w, h, null);
            // The Graphics2D holds native resources and is released after each step.
            g.dispose();
            current = next;
        }
        while (w != targetWidth || h != targetHeight);
        return write(current, ext, i_quality);
    }

    private static byte[] write(BufferedImage i_image, String i_extension, float i_quality) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(i_extension);
        if (!writers.hasNext())
        {
            throw new Exception("Image format not writable: " + i_extension);
        }
        ImageWriter writer = writers.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
        try
        {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Explicit compression is set only for jpg/jpeg writers that support it; other formats
            // are written with the writer's defaults, and i_quality has no effect on them.
            if (param.canWriteCompressed() && (i_extension.equals("jpg") || i_extension.equals("jpeg")))
            {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // The quality is clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
                param.setCompressionQuality(Math.max(0f, Math.min(1f, i_quality)));
            }
            writer.write(null, new IIOImage(i_image, null, null), param);
        }
        finally
        {
            writer.dispose();
            // Closing the image stream flushes its cached data into bos, so the byte array is
            // taken only after this.
            ios.close();
        }
        return bos.toByteArray();
    }
}
