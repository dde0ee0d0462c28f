/*
 * Turns image keys into Swing icons and keeps them in a static in-memory cache that evicts the
 * least recently used entries. loadImageIcon checks the cache first. On a miss, keys with a known
 * prefix are built on the client, often by asking the IImageLoader for a base image; that call may
 * come back into this class under a shorter key. Any other key goes to loadImageFromServer, which
 * tries a disk buffer in the temp directory, then the classpath, then an HTTP download. A failure
 * yields a rescue image cached under the failing key, and init, clearBuffer and
 * clearPersistentImageBuffer size or empty the memory and disk caches.
 */
package org.daltenia.client.page;

import java.awt.AlphaComposite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ClientImageStore;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.controls.util.SwingAwesomeFontManager;
import org.daltenia.client.util.file.ClassloaderReader;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.CLogConstants;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.SwingImageUtil;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class ImageLoader implements CLogConstants

{                                             

  /**
   * Does two jobs: the number of entries the cache may exceed s_maxNumberOfImages by before a
   * clean-up runs, and the number of entries each clean-up removes.
   */
  static int s_cleanUpTrigger = 20;

  static int s_maxNumberOfImages = 100;

  /**
   * Keyed by the full URL string as passed in. Its reads and writes here run inside the
   * synchronized methods loadImageIcon and clearBuffer.
   */
  static Map<String, ImageIconUsage> s_loadedImages = new HashMap();

  /**
   * Cache entry that stores its own key, so eviction can remove it from the map after sorting the
   * values.
   */
  static class ImageIconUsage implements Comparable<ImageIconUsage>

  {

    String i_key;

    ImageIcon i_image;

    /**
     * Milliseconds since the epoch, set at creation and refreshed on every cache hit in
     * loadImageIcon.
     */
    long i_lastAccess;

    public ImageIconUsage(String key, ImageIcon image)

    {

      i_image = image;

      i_key = key;

      i_lastAccess = new Date().getTime();

    }

    /**
     * Orders by ascending last access time, so a sorted list starts with the least recently used
     * entries.
     */
    @Override
    public int compareTo(ImageIconUsage o)

    {

      if (o.i_lastAccess == i_lastAccess)

        return 0;

      if (i_lastAccess < o.i_lastAccess)

        return -1;

      return 1;

    }

  }

  /**
   * Icon decoded from encoded image bytes that also keeps a reference to the array it was built
   * from.
   */
  static class ImageIconWithBytes extends ImageIcon

  {

    byte[] i_bytes;

    public ImageIconWithBytes(byte[] imageData)

    {

      super(imageData);

      i_bytes = imageData;

    }

  }

  /**
   * Derives the clean-up step as a quarter of the cache size, with a minimum of 20. For example,
   * 100 gives 25, while 40 gives 10, which is raised to 20.
   */
  static public void init(int maxNumberOfImages)

  {

    s_maxNumberOfImages = maxNumberOfImages;

    s_cleanUpTrigger = s_maxNumberOfImages / 4;

    if (s_cleanUpTrigger < 20)

      s_cleanUpTrigger = 20;

    CLog.L.log(CLog.LL_INF, "image buffer size (maxNumberOfImages) was set to: " + maxNumberOfImages);

  }

  /**
   * Returns a cached icon or builds one, dispatching on the key prefix. Apart from the /hex( and
   * /clientimagestore: branches, every result is stored in the cache, including rescue images for
   * failed keys.
   */
  static public synchronized ImageIcon loadImageIcon(String urlString, IImageLoader imageLoaderReference, String sessionId)

  {

    //

    // When not in try/catch we rescue this

    //

    try

    {

      ImageIcon imageIcon = null;

      ImageIconUsage result = s_loadedImages.get(urlString);

      if (result != null)

      {

        // Refreshing the timestamp on a hit is what makes eviction least recently used rather than
        // oldest created.
        result.i_lastAccess = new Date().getTime();

        return result.i_image;

      }

      //

      // BACKGROUND PAINT images will not be accessed from backend: they are client side

      //

      if (urlString != null && urlString.startsWith("/bgpaint("))

      {

        BufferedImage bim = createBgpaintBufferedImage(urlString, imageLoaderReference);

        imageIcon = new ImageIcon(bim);

        result = new ImageIconUsage(urlString, imageIcon);

        cleanUpIfRequired();

        s_loadedImages.put(urlString, result);

        return result.i_image;

      }

      //

      // Images in HEX format are already there: we catch the HEX

      //

      if (urlString != null && urlString.startsWith("/hex("))

      {

        // Index 5 skips the five characters of "/hex(", so "/hex(89AB)" yields "89AB". This result
        // is not cached and is decoded again on every call.
        int bracketIndex = urlString.indexOf(')');

        String hexString = urlString.substring(5, bracketIndex);

        byte[] bytes = ValueManager.decodeHexString(hexString);

        imageIcon = new ImageIcon(bytes);

        imageIcon = SwingImageUtil.calculateScaledImageIcon(imageIcon, true);

        return imageIcon;

      }

      //

      // MIRROR images are also cumputed on the client

      //

      else if (urlString != null && urlString.startsWith("/mirror:"))

      {

        // Strips the eight characters of "/mirror:" and loads the base image through the loader,
        // so the base is cached under its own key.
        ImageIcon ii = imageLoaderReference.loadImageIcon(urlString.substring(8));

        Rectangle r = new Rectangle(ii.getIconWidth(), ii.getIconHeight());

        BufferedImage buffImg = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D gbi = buffImg.createGraphics();

        // Translating down by the height and then scaling y by -1 draws the image upside down
        // inside the same bounds.
        gbi.translate(0, r.height);

        gbi.scale(1, -1);

        gbi.drawImage(ii.getImage(), 0, 0, r.width, r.height, null);

        // DST_IN keeps the flipped image's colours and multiplies its alpha by the gradient's
        // alpha. This fades the reflection along the vertical axis.
        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.DST_IN, 1f);

        GradientPaint grp = new GradientPaint(0, 0, ValueManager.decodeColor("#FF000000"), 0, r.height, ValueManager.decodeColor("#FF000060"), true);

        gbi.setColor(null);

        gbi.setPaint(grp);

        gbi.setComposite(ac);

        gbi.fill(new Rectangle2D.Double(0, 0, r.width, r.height));

        ImageIcon mirroredImageIcon = new ImageIcon(buffImg);

        // The scaling flag depends on the whole key, including the /mirror: prefix.
        mirroredImageIcon = SwingImageUtil.calculateScaledImageIcon(mirroredImageIcon, Scale.checkIfFileNameIsScaledViaImageScaling(urlString));

        result = new ImageIconUsage(urlString, mirroredImageIcon);

        cleanUpIfRequired();

        s_loadedImages.put(urlString, result);

        return mirroredImageIcon;

      }

      //

      // MIRRORED images are computed on the client

      //

      else if (urlString != null && urlString.startsWith("/mirrored"))

      {

        int mirrorFactorInt = 100;

        // Nine is the length of "/mirrored", so "/mirrored:a.png" takes its base name after that
        // colon.
        int colonIndex = 9;

        if (urlString.startsWith("/mirrored("))

        {

          colonIndex = urlString.indexOf(':');

          int bracketIndex = urlString.indexOf(')');

          // Index 10 skips "/mirrored(". For "/mirrored(50):a.png" this gives 50, and text that
          // cannot be decoded falls back to 100.
          String mirrorFactorStr = urlString.substring(10, bracketIndex);

          mirrorFactorInt = ValueManager.decodeInt(mirrorFactorStr, 100);

        }

        // For example, a factor of 50 gives 1.5. With a 40-pixel base, the canvas is
        // round(1.5*40)+2 = 62 high, the base sits at y=0, and the reflection is drawn at y=42
        // with height round(0.5*40) = 20.
        float mirrorFactor = (100.0f + mirrorFactorInt) / 100.0f;

        //

        // Now we load both the base image and the mirror

        //

        ImageIcon iiTop = imageLoaderReference.loadImageIcon(urlString.substring(colonIndex + 1));

        Rectangle r = new Rectangle(iiTop.getIconWidth(), iiTop.getIconHeight());

        // The reflection is requested under a "/mirror:" key, so it is built by the branch above
        // and cached separately from the combined image.
        ImageIcon iiBot = imageLoaderReference.loadImageIcon("/mirror:" + urlString.substring(colonIndex + 1));

        BufferedImage buffImg = new BufferedImage(r.width, Math.round(mirrorFactor * r.height) + 2, BufferedImage.TYPE_INT_ARGB);

        Graphics2D gbi = buffImg.createGraphics();

        gbi.drawImage(iiTop.getImage(), 0, 0, null);

        gbi.drawImage(iiBot.getImage(), 0, r.height + 2, r.width, Math.round(((mirrorFactor - 1) * r.height)), null);

        ImageIcon mirroredImageIcon = new ImageIcon(buffImg);

        mirroredImageIcon = SwingImageUtil.calculateScaledImageIcon(mirroredImageIcon, true);

        result = new ImageIconUsage(urlString, mirroredImageIcon);

        cleanUpIfRequired();

        s_loadedImages.put(urlString, result);

        return mirroredImageIcon;

      }

      //

      // RESIZED is used to fit image to provided dimensions keeping the ratio

      //

      else if (urlString != null && urlString.startsWith("/resize("))

      {

        // The parameters come from the text before the first colon and the base image name from
        // the text after it. A size that cannot be decoded becomes -1.
        int colonIndex = urlString.indexOf(':');

        String[] params = ValueManager.decodeMethodParams(urlString.substring(0, colonIndex));

        int width = ValueManager.decodeSize(params[0], -1);

        int height = ValueManager.decodeSize(params[1], -1);

        //

        // Now we load the base image

        //

        ImageIcon iiTop = imageLoaderReference.loadImageIcon(urlString.substring(colonIndex + 1));

        ImageIcon iiResized = CCSwingUtil.adaptImageSizeKeepingRatioAndSize(iiTop, width, height);

        cleanUpIfRequired();

        result = new ImageIconUsage(urlString, iiResized);

        s_loadedImages.put(urlString, result);

        return iiResized;

      }

      //

      // STRETCH is used to fit image to provided dimensions without keeping the ratio

      //

      else if (urlString != null && urlString.startsWith("/stretch("))

      {

        int colonIndex = urlString.indexOf(':');

        String[] params = ValueManager.decodeMethodParams(urlString.substring(0, colonIndex));

        int width = ValueManager.decodeSize(params[0], -1);

        int height = ValueManager.decodeSize(params[1], -1);

        //

        // Now we load the base image

        //

        ImageIcon iiTop = imageLoaderReference.loadImageIcon(urlString.substring(colonIndex + 1));

        ImageIcon iiResized = CCSwingUtil.adaptImageSizeWithoutKeepingRatio(iiTop, width, height);

        cleanUpIfRequired();

        result = new ImageIconUsage(urlString, iiResized);

        s_loadedImages.put(urlString, result);

        return iiResized;

      }

      //

      // SHEAR image

      //

      else if (urlString != null && urlString.startsWith("/shear("))

      {

        int colonIndex = urlString.indexOf(':');

        String[] params = ValueManager.decodeMethodParams(urlString.substring(0, colonIndex));

        // Eight decoded values, read as four x/y pairs, are passed to adaptImageShear. A missing
        // or undecodable value becomes -1.
        int x1 = ValueManager.decodeSize(params[0], -1);

        int y1 = ValueManager.decodeSize(params[1], -1);

        int x2 = ValueManager.decodeSize(params[2], -1);

        int y2 = ValueManager.decodeSize(params[3], -1);

        int x3 = ValueManager.decodeSize(params[4], -1);

        int y3 = ValueManager.decodeSize(params[5], -1);

        int x4 = ValueManager.decodeSize(params[6], -1);

        int y4 = ValueManager.decodeSize(params[7], -1);

        //

        // Now we load the base image

        //

        ImageIcon iiTop = imageLoaderReference.loadImageIcon(urlString.substring(colonIndex + 1));

        ImageIcon iiResized = CCSwingUtil.adaptImageShear(iiTop, x1, y1, x2, y2, x3, y3, x4, y4);

        cleanUpIfRequired();

        result = new ImageIconUsage(urlString, iiResized);

        s_loadedImages.put(urlString, result);

        return iiResized;

      }

      //

      // load the image from the classpath

      //

      else if (urlString != null && urlString.startsWith("/classpath:"))

      {

        CLog.L.info("Loading image " + urlString);

        String path = urlString.substring("/classpath:".length());

        // The image name is decoded with the current layout direction. The returned data also
        // decides whether display scaling is applied.
        ValueManager.ImageData imageData = ValueManager.decodeImageName(path, ComponentOrientator.isLeftToRight());

        imageIcon = new SwingClassloaderReader().readImage(imageData.imageName, true);

        if (imageData.followScaling)

        {

          imageIcon = SwingImageUtil.calculateScaledImageIcon(imageIcon, Scale.checkIfFileNameIsScaledViaImageScaling(urlString));

        }

        result = new ImageIconUsage(urlString, imageIcon);

        cleanUpIfRequired();

        s_loadedImages.put(urlString, result);

        return result.i_image;

      }

      //

      // load the image from client image store

      //

      else if (urlString != null && urlString.startsWith("/clientimagestore:"))

      {

        CLog.L.info("Loading image " + urlString);

        String id = urlString.substring("/clientimagestore:".length());

        // Neither the found image nor the rescue image for a missing id is put in the cache, so
        // the store is asked again on every call.
        Image image = ClientImageStore.getInstance().getImage(id);

        if (image != null)

          return new ImageIcon(image);

        else

          return createRescueImage();

      }

      //

      // load font awesome

      //

      else if (urlString != null && urlString.startsWith("/awesomefont("))

      {

        CLog.L.info("Loading image " + urlString);

        // The whole key, prefix included, is passed to the font manager to render the glyph.
        Image image = SwingAwesomeFontManager.createAwesomeFontImage(urlString);

        result = new ImageIconUsage(urlString, new ImageIcon(image));

        cleanUpIfRequired();

        s_loadedImages.put(urlString, result);

        return result.i_image;

      }

      //

      // call the backend and get the image

      //

      else

      {

        // Any key without a recognised prefix is treated as a server image. A failure there is
        // thrown and handled by the catch below.
        imageIcon = loadImageFromServer(urlString, sessionId, imageLoaderReference.getWebAppUrlNS());

      }

      result = new ImageIconUsage(urlString, imageIcon);

      cleanUpIfRequired();

      s_loadedImages.put(urlString, result);

      return result.i_image;

    }

    //

    // In case anything goes wrong, we return the rescue image

    //

    catch (Throwable t)

    {

      // The rescue image is cached under the failing key, so later requests for that key return it
      // without retrying until it is evicted or clearBuffer runs. If even this fails, an Error
      // escapes to the caller.
      try

      {

        ImageIcon imageIcon = createRescueImage();

        ImageIconUsage result = new ImageIconUsage(urlString, imageIcon);

        cleanUpIfRequired();

        s_loadedImages.put(urlString, result);

        return result.i_image;

      }

      catch (Throwable tt)

      {

        throw new Error("Should never happen...");

      }

    }

  }

  /**
   * Empties only the in-memory cache; files in the disk buffer stay.
   */
  static public synchronized void clearBuffer()

  {

    s_loadedImages.clear();

  }

  /**
   * Wipes the disk buffer only when the stored version marker differs from the given version or is
   * absent, then records the new version. A null version leaves everything untouched.
   */
  static public void clearPersistentImageBuffer(String version)

  {

    if (version == null)

      return;

    String fileName = "${temp}/ccimagebuffer/version.txt";

    fileName = FileUtil.updateTempLocalFileName(fileName);

    String currentContent = FileManager.readUTF8File(fileName, false);

    if (currentContent != null && currentContent.equals(version))

      return;

    clearPersistentImageBuffer();

    FileManager.writeUTF8File(fileName, version, false);

  }

  /**
   * Deletes each file found directly in the buffer directory. Every Throwable is swallowed, so a
   * missing directory or a failed delete produces no error.
   */
  static public void clearPersistentImageBuffer()

  {

    try

    {

      String bufferPath = "${temp}/ccimagebuffer";

      bufferPath = FileUtil.updateTempLocalFileName(bufferPath);

      List<File> files = FileManager.getFilesOfDirectory(bufferPath);

      for (File file : files)

      {

        FileManager.deleteFile(file.getAbsolutePath());

      }

    }

    catch (Throwable e)

    {

    }

  }

  /**
   * Bytes of the fallback image, read once on first use. Each call to createRescueImage then
   * builds a new icon from the same array.
   */
  static byte[] s_rescueImageBytes = null;

  /**
   * Tries three sources in order: the disk buffer when the decoded name asks for buffering, then
   * the classpath, then an HTTP download. A null or empty result counts as not found at every
   * step.
   */
  private static ImageIcon loadImageFromServer(String urlString, String sessionId, String webAppUrlNS)

  {

    ValueManager.ImageData imageData = ValueManager.decodeImageName(urlString, ComponentOrientator.isLeftToRight());

    byte[] imageBytes = null;

    String bufferPath = null;

    //

    // check on buffer image store

    //

    if (imageData.buffer)

    {

      // Characters that are special in paths or URLs are mapped to underscores to form a flat file
      // name. For example, "img/a.png?x=1" becomes "img_a.png_x=1", so distinct names can map to
      // the same file.
      bufferPath = "${temp}/ccimagebuffer/"

          + imageData.imageName.replace('/', '_').replace('\\', '_').replace('&', '_').replace('?', '_').replace(':', '_');

      bufferPath = FileUtil.updateTempLocalFileName(bufferPath);

      imageBytes = FileManager.readFile(bufferPath, false);

    }

    //

    // is this is not yet there: check the classpath

    //

    if (LocalClientConfiguration.s_checkclasspathforimages && (imageBytes == null || imageBytes.length == 0) && urlString.startsWith(webAppUrlNS + "/"))

    {

      String cpString = urlString.substring(webAppUrlNS.length() + 1);

      imageBytes = new ClassloaderReader().readFile(cpString, false);

    }

    //

    // if this does not help: goto URL

    //

    if (imageBytes == null || imageBytes.length == 0)

    {

      DataTransfer dt = new DataTransfer(null, sessionId, null);

      // Downloads by the decoded image name, not the raw key. When buffering is requested, the
      // downloaded bytes are written to the buffer file for later calls.
      dt.readBytesFromURL(imageData.imageName);

      imageBytes = dt.getResponseBytes();

      if (imageData.buffer)

      {

        FileManager.ensureDirectoryForFileExists(bufferPath);

        FileManager.writeFile(bufferPath, imageBytes, false);

      }

    }

    //

    // process the image bytes read

    //

    ImageIcon imageIcon = null;

    if (imageBytes != null && imageBytes.length > 0)

    {

      imageIcon = new ImageIcon(imageBytes);

      if (imageData.followScaling)

      {

        imageIcon = SwingImageUtil.calculateScaledImageIcon(imageIcon, Scale.checkIfFileNameIsScaledViaImageScaling(urlString));

      }

      return imageIcon;

    }

    else

    {

      // Caught by loadImageIcon, which replaces it with the cached rescue image.
      throw new Error("no image found");

    }

  }

  /**
   * Parses a key such as "/bgpaint(w,h):spec": the width and height come from before the first
   * colon, and the background spec from after it. BackgroundPainter then paints the spec over the
   * whole new ARGB canvas.
   */
  private static BufferedImage createBgpaintBufferedImage(String urlString, IImageLoader imageLoaderReference)

  {

    int colonIndex = urlString.indexOf(':');

    String bgpaintWidthHeight = urlString.substring(0, colonIndex);

    String[] params = ValueManager.decodeMethodParams(bgpaintWidthHeight);

    int width = ValueManager.decodeSize(params[0]);

    int height = ValueManager.decodeSize(params[1]);

    //

    // draw the image

    //

    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    String bgpaint = urlString.substring(colonIndex + 1);

    BackgroundPainter.paintBackground(null, new Rectangle(width, height), (Graphics2D) result.getGraphics(), imageLoaderReference, null, bgpaint, null);

    return result;

  }

  /**
   * Called before each insertion. With max 100 and trigger 25, it runs once the map holds 126
   * entries, removes the 25 least recently used to reach 101, and the following put brings the
   * count to 102.
   */
  private static void cleanUpIfRequired()

  {

    //

    // check if clean up is required

    //

    if (s_loadedImages.size() > s_maxNumberOfImages + s_cleanUpTrigger)

      try

    {

        CLog.L.log(CLog.LL_INF, "Clean up of image buffer: " + s_maxNumberOfImages + "/" + s_cleanUpTrigger);

        //

        // sort according to timestamp / least recently used

        //

        Collection<ImageIconUsage> collIIUs = s_loadedImages.values();

        List<ImageIconUsage> listIIUs = new ArrayList();

        listIIUs.addAll(collIIUs);

        // After sorting, index 0 is the least recently used entry, so the loop removes the oldest
        // entries first.
        Collections.sort(listIIUs);

        //

        // now we remove the first elements of the list (i.e. least recently used ones)

        //

        for (int i = 0; i < s_cleanUpTrigger; i++)

        {

          ImageIconUsage iiu = listIIUs.get(i);

          CLog.L.log(CLog.LL_INF, "Removing image from image loader buffer: " + iiu.i_key);

          s_loadedImages.remove(iiu.i_key);

        }

    }

      catch (Throwable t)

      {

        // Errors are only logged, so the insertion that triggered the clean-up still proceeds.
        CLog.L.log(CLog.LL_ERR, "Problems when cleaning up image loader buffer", t);

      }

  }

  private static ImageIcon createRescueImage()

  {

    if (s_rescueImageBytes == null)

    {

      s_rescueImageBytes = new ClassloaderReader().readFile("org/daltenia/client/resources/nothing.png", true);

    }

    byte[] rescueImage = s_rescueImageBytes;

    ImageIcon imageIcon = new ImageIcon(rescueImage);

    return imageIcon;

  }

}
