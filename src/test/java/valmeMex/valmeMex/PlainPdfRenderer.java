/*
 * Robolectric shadow of PdfRenderer and its Page that reads just enough of a PDF's text to know
 * its page count and page sizes. The constructor reads the whole file, indexes each "N G obj ...
 * endobj" body by object number, and keeps in file order those whose type is exactly /Page. Each
 * page's size comes from its own /MediaBox or from the nearest one up its /Parent chain. openPage
 * builds a real PdfRenderer.Page, whose shadow takes its size by index from this renderer's list,
 * so pages exist only through this renderer.
 */
package valmeMex.valmeMex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the framework's PDF renderer, whose native side Robolectric lacks; a renderer is
 * not rebuilt. It takes the page count and each page's size (in points) from the PDF's page objects,
 * /MediaBox inherited from the page tree when a page has none, and renders a plain white page.
 * A file that is not a PDF throws IOException, as the framework does.
 */
@Implements(PdfRenderer.class)
public class PlainPdfRenderer {
    /**
     * The lazy body stops at the first endobj; group 1 is the object number and the generation
     * number is ignored.
     */
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    /**
     * The lookahead rejects /Pages, so the page-tree node is not counted as a page.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");

    @RealObject
    private PdfRenderer realRenderer;
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // ISO-8859-1 maps each byte to one char, so binary bytes never fail to decode.
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-"))
            throw new IOException("file not in PDF format or corrupted");
        Map<String, String> objects = new HashMap<>();
        List<String> pages = new ArrayList<>();
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            objects.put(object.group(1), object.group(2));
            if (PAGE.matcher(object.group(2)).find())
                pages.add(object.group(2));
        }
        for (String page : pages) {
            String node = page;
            Matcher box = MEDIA_BOX.matcher(node);
            // Each round climbs one /Parent; the number of objects bounds the climb, so a cycle of
            // parents ends.
            for (int depth = 0; !box.find() && depth < objects.size(); depth++) {
                Matcher parent = PARENT.matcher(node);
                // A page with neither a box nor a resolvable parent throws IOException.
                node = parent.find() ? objects.get(parent.group(1)) : null;
                if (node == null)
                    throw new IOException("page without a MediaBox");
                box = MEDIA_BOX.matcher(node);
            }
            // Width is x2 minus x1 and height y2 minus y1, rounded: [0 0 842 595] gives 842 by
            // 595.
            pageSizes.add(new int[]{
                    Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))});
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pageSizes.size())
            throw new IllegalArgumentException("Invalid page index");
        // The Page constructor is called reflectively with the real renderer, and Page's shadowed
        // constructor below receives it.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    /** A page of the PDF: its size, and a plain white page when rendered. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shadow.extract reaches this class's instance behind the real renderer to read the
            // page's size.
            size = ((PlainPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Clip, transform and mode are ignored; the whole bitmap is filled white.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
