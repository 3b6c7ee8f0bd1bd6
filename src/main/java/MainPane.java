/*
 * Paints a desktop background: a picture found beside, or inside, the first class path entry,
 * centred and scaled to the largest of six preset factors that fits the pane, with the internal
 * frames drawn on top. Loading is asynchronous: paint starts it, imageUpdate records the width and
 * height as they arrive and repaints, and an error drops the picture so only the background colour
 * is drawn.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JDesktopPane;

public class MainPane extends JDesktopPane implements ImageObserver {

    private Image image = null;
    private int image_height = 0;
    private int image_width = 0;
    private String picfilename;

    private static final double[] picscales = { 0.25, 0.5, 0.75, 1.0, 1.5, 2.0 };

    public MainPane (String pfn)
    {
        String jarfilename = System.getProperty ("java.class.path");
        String filesepchar = System.getProperty ("file.separator");
        String pathsepchar = System.getProperty ("path.separator");

        picfilename = pfn;

        /*
         * if there is an image available, load it
         */
        if ((jarfilename != null) && (filesepchar != null) && (pathsepchar != null)) {

            // Only the first class path entry is used to locate the picture.
            int pathsepindx = jarfilename.indexOf (pathsepchar.charAt (0));
            if (pathsepindx > 0) {
                jarfilename = jarfilename.substring (0, pathsepindx);
            }

            int jfnl = jarfilename.length ();
            // A jar is addressed with a jar: URL, where "!/" separates the archive from the entry
            // path; any other entry is treated as a directory holding the file.
            if ((jfnl > 4) && jarfilename.substring (jfnl - 4).equals (".jar")) {
                String imageurlstring = "jar:file:" + jarfilename + "!/" + picfilename;
                try {
                    URL imageurl = new URL (imageurlstring);
                    image = Toolkit.getDefaultToolkit ().getImage (imageurl);
                } catch (MalformedURLException mue) {
                    System.err.println ("Malformed URL " + imageurlstring + ": " + mue.getMessage ());
                }
            } else {
                String imagefilename = jarfilename + filesepchar + picfilename;
                image = Toolkit.getDefaultToolkit ().getImage (imagefilename);
            }
        }
    }

    public boolean imageUpdate (Image img, int infoflags, int x, int y, int width, int height)
    {
        // On error the picture is dropped, and returning false stops further updates.
        if ((infoflags & ERROR) != 0) {
            image = null;
            System.err.println ("Error reading background image");
            return false;
        }
        if ((infoflags & HEIGHT) != 0) image_height = height;
        if ((infoflags & WIDTH)  != 0) image_width  = width;
        repaint ();
        // Returning true asks for more updates until the whole image has arrived.
        return (infoflags & ALLBITS) == 0;
    }

    public void paint (Graphics g)
    {
        int panel_height = getHeight ();
        int panel_width  = getWidth ();

        g.setColor (getBackground ());
        g.fillRect (0, 0, panel_width, panel_height);

        if (image != null) {
            if ((image_height <= 0) || (image_width <= 0)) {
                // While the size is unknown, drawing a 1-pixel copy with this pane as observer
                // starts the load so that imageUpdate receives the size.
                g.drawImage (image, 0, 0, 1, 1, getBackground (), this);
            } else {
                // Tries the factors from 2.0 down. An 800x600 picture in a 1000x700 pane fails at
                // 2.0 and 1.5, fits at 1.0, and is drawn at offset (100, 50); if even 0.25 does
                // not fit, nothing is drawn.
                int i = picscales.length;
                while (-- i >= 0) {
                    int scaled_height = (int) (picscales[i] * image_height);
                    int scaled_width  = (int) (picscales[i] * image_width);
                    if ((scaled_height <= panel_height) && (scaled_width <= panel_width)) {
                        int x_offset = (panel_width  - scaled_width)  / 2;
                        int y_offset = (panel_height - scaled_height) / 2;
                        g.drawImage (image, x_offset, y_offset, scaled_width, scaled_height, getBackground (), this);
                        break;
                    }
                }
            }
        }

        super.paintChildren (g);
    }
}
