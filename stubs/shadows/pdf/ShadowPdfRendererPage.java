// Stand-in for the host's PDF renderer: Robolectric shadow of android.graphics.pdf.PdfRenderer.Page.
// The page size is the PDF page's in points and render() draws the page through Apache PDFBox into
// the bitmap, with the given transform and clip, over what the bitmap already holds.
package shadows.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private ShadowPdfRenderer document;
    private int index;
    private int width;
    private int height;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = Shadow.extract(renderer);
        this.index = index;
        PDRectangle box = document.document.getPage(index).getCropBox();
        int rotation = document.document.getPage(index).getRotation();
        boolean turned = rotation % 180 != 0;
        this.width = Math.round(turned ? box.getHeight() : box.getWidth());
        this.height = Math.round(turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /**
     * Draws the page into [destination]: with no transform the page fills the clip (or the whole
     * bitmap); with one, the transform maps page points to bitmap pixels. Outside the clip the
     * bitmap is left as it is.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        if (closed) throw new IllegalStateException("Already closed");
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        if (!clip.intersect(0, 0, destination.getWidth(), destination.getHeight())) return;
        AffineTransform pageToBitmap;
        if (transform != null) {
            float[] v = new float[9];
            transform.getValues(v);
            pageToBitmap = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        } else {
            pageToBitmap = new AffineTransform((double) clip.width() / width, 0, 0,
                (double) clip.height() / height, clip.left, clip.top);
        }
        int w = clip.width();
        int h = clip.height();
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, clip.left, clip.top, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        // PDFBox clears the page area first, so the page is drawn on a layer of its own that
        // then goes over the bitmap's pixels.
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = layer.createGraphics();
        try {
            graphics.setBackground(new Color(0, 0, 0, 0));
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.translate(-clip.left, -clip.top);
            graphics.transform(pageToBitmap);
            document.renderer.renderPageToGraphics(index, graphics, 1f);
        } catch (IOException e) {
            throw new IllegalStateException("Page " + index + " could not be drawn", e);
        } finally {
            graphics.dispose();
        }
        Graphics2D over = image.createGraphics();
        over.drawImage(layer, 0, 0, null);
        over.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        destination.setPixels(pixels, 0, w, clip.left, clip.top, w, h);
    }

    @Implementation
    protected void close() {
        if (closed) throw new IllegalStateException("Already closed");
        closed = true;
    }
}
