/*
 * Serves a page and a small PNG from a temporary directory through CommServer, then waits for the
 * IMAGE element's label to get its icon. It then checks the icon's size and pixels and counts how
 * many image requests the server logged.
 */
package org.daltenia.client.comm.http;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An IMAGE element shows the picture the server has under the web app (ImageLoader through DataTransfer). */
public class CommImageTest
{
    @TempDir
    Path m_dir;

    @Test
    public void imageOfTheServerShows() throws Exception
    {
        Files.copy(Paths.get("src/test/pages/comm_image.xml"), m_dir.resolve("comm_image.xml"));
        // The picture is a 7x5 image, black except for one red pixel at (3,2), so the pixel checks
        // below can tell the served image from a blank one.
        BufferedImage picture = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(3, 2, 0xff0000);
        Files.createDirectories(m_dir.resolve("comm"));
        ImageIO.write(picture, "png", m_dir.resolve("comm/pic.png").toFile());
        CommServer server = new CommServer(m_dir.toFile(), m_dir.toFile());
        try
        {
            Page page = openPageAt(server.url(), "/demo/faces/comm_image.jsp");
            // The label gets its icon only after the image has loaded, which is why the test uses
            // waitFor instead of reading the icon directly.
            ImageIcon icon = waitFor(() -> (ImageIcon) find(element(page, "img").getComponent(), JLabel.class).getIcon());
            assertEquals(7, icon.getIconWidth());
            assertEquals(5, icon.getIconHeight());
            BufferedImage shown = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
            // The icon is redrawn into a fresh RGB image and alpha is masked off, which gives
            // 0xff0000 at (3,2) and 0 at its black neighbour (2,2).
            shown.getGraphics().drawImage(icon.getImage(), 0, 0, null);
            assertEquals(0xff0000, shown.getRGB(3, 2) & 0xffffff);
            assertEquals(0, shown.getRGB(2, 2) & 0xffffff);
            // Exactly one request for pic.png with jsessionid in its path is expected. On failure,
            // the message lists every logged request.
            assertTrue(server.requests("/demo/comm/pic.png;jsessionid=").size() == 1, server.m_requests.toString());
        }
        finally
        {
            server.stop();
        }
    }
}
