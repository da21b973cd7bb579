/*
 * Keeps each opened document, loaded page and queried link in one static map under a rising long
 * handle, and hands that handle back where the library expects a native pointer. A document handle
 * maps to its page list, a page handle to its Page, and a link handle to its Link. PDFBox parses
 * the document once on open and closes it straight away, so every later call reads only the copied
 * sizes and links.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.IOException;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the PDF viewer's native renderer (pdfium, whose Android libraries can't load on
 * this host): the native calls are answered from the document as PDFBox reads it (page count,
 * page sizes, links and their targets), and a page renders as a blank white page. Registered in
 * robolectric.properties with com.shockwave.pdfium instrumented.
 */
@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {

    private static final class Link {
        final RectF bounds;
        final String uri;
        final Integer destPage;

        Link(RectF bounds, String uri, Integer destPage) {
            this.bounds = bounds;
            this.uri = uri;
            this.destPage = destPage;
        }
    }

    private static final class Page {
        final float width;
        final float height;
        final List<Link> links = new ArrayList<>();

        Page(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();

    private static long handleOf(Object object) {
        long handle = nextHandle.getAndIncrement();
        handles.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(long handle) {
        return (T) handles.get(handle);
    }

    private static long open(byte[] data, String password) throws IOException {
        try (PDDocument document = password == null ? Loader.loadPDF(data) : Loader.loadPDF(data, password)) {
            List<Page> pages = new ArrayList<>();
            for (PDPage pdPage : document.getPages()) {
                PDRectangle box = pdPage.getMediaBox();
                Page page = new Page(box.getWidth(), box.getHeight());
                for (PDAnnotation annotation : pdPage.getAnnotations()) {
                    if (annotation instanceof PDAnnotationLink) {
                        PDAnnotationLink link = (PDAnnotationLink) annotation;
                        PDRectangle r = link.getRectangle();
                        RectF bounds = new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
                        PDAction action = link.getAction();
                        PDDestination destination = link.getDestination();
                        if (action instanceof PDActionGoTo) {
                            destination = ((PDActionGoTo) action).getDestination();
                        }
                        String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
                        Integer destPage = null;
                        if (destination instanceof PDPageDestination) {
                            PDPageDestination pageDestination = (PDPageDestination) destination;
                            destPage = pageDestination.getPage() != null
                                    ? document.getPages().indexOf(pageDestination.getPage())
                                    : pageDestination.getPageNumber();
                        }
                        page.links.add(new Link(bounds, uri, destPage));
                    }
                }
                pages.add(page);
            }
            return handleOf(pages);
        }
    }

    /** Reads the document through the descriptor's stream: this host's descriptors have no Android fd field. */
    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        PdfDocument document = ReflectionHelpers.callConstructor(PdfDocument.class);
        ReflectionHelpers.setField(document, "parcelFileDescriptor", fd);
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            ReflectionHelpers.setField(document, "mNativeDocPtr", open(in.readAllBytes(), password));
        }
        return document;
    }

    @Implementation
    protected long nativeOpenMemDocument(byte[] data, String password) throws IOException {
        return open(data, password);
    }

    @Implementation
    protected void nativeCloseDocument(long docPtr) {
        handles.remove(docPtr);
    }

    @Implementation
    protected int nativeGetPageCount(long docPtr) {
        List<Page> pages = get(docPtr);
        return pages.size();
    }

    @Implementation
    protected long nativeLoadPage(long docPtr, int pageIndex) {
        List<Page> pages = get(docPtr);
        return handleOf(pages.get(pageIndex));
    }

    @Implementation
    protected void nativeClosePage(long pagePtr) {
        handles.remove(pagePtr);
    }

    @Implementation
    protected int nativeGetPageWidthPoint(long pagePtr) {
        return (int) ShadowPdfiumCore.<Page>get(pagePtr).width;
    }

    @Implementation
    protected int nativeGetPageHeightPoint(long pagePtr) {
        return (int) ShadowPdfiumCore.<Page>get(pagePtr).height;
    }

    @Implementation
    protected int nativeGetPageWidthPixel(long pagePtr, int dpi) {
        return (int) (ShadowPdfiumCore.<Page>get(pagePtr).width * dpi / 72);
    }

    @Implementation
    protected int nativeGetPageHeightPixel(long pagePtr, int dpi) {
        return (int) (ShadowPdfiumCore.<Page>get(pagePtr).height * dpi / 72);
    }

    @Implementation
    protected Size nativeGetPageSizeByIndex(long docPtr, int pageIndex, int dpi) {
        List<Page> pages = get(docPtr);
        Page page = pages.get(pageIndex);
        return new Size((int) (page.width * dpi / 72), (int) (page.height * dpi / 72));
    }

    @Implementation
    protected void nativeRenderPageBitmap(long pagePtr, Bitmap bitmap, int dpi, int startX, int startY,
                                          int drawSizeHor, int drawSizeVer, boolean renderAnnot) {
        // The whole bitmap turns white whatever the start, draw size, dpi or annotation flag,
        // where pdfium draws the page only into the given area.
        bitmap.eraseColor(Color.WHITE);
    }

    @Implementation
    protected long[] nativeGetPageLinks(long pagePtr) {
        Page page = get(pagePtr);
        long[] links = new long[page.links.size()];
        for (int i = 0; i < links.length; i++) {
            links[i] = handleOf(page.links.get(i));
        }
        return links;
    }

    @Implementation
    protected Integer nativeGetDestPageIndex(long docPtr, long linkPtr) {
        return ShadowPdfiumCore.<Link>get(linkPtr).destPage;
    }

    @Implementation
    protected String nativeGetLinkURI(long docPtr, long linkPtr) {
        return ShadowPdfiumCore.<Link>get(linkPtr).uri;
    }

    @Implementation
    protected RectF nativeGetLinkRect(long linkPtr) {
        return new RectF(ShadowPdfiumCore.<Link>get(linkPtr).bounds);
    }

    /** Page points (origin bottom left) to the device rectangle the page is drawn in. */
    @Implementation
    protected Point nativePageCoordsToDevice(long pagePtr, int startX, int startY, int sizeX, int sizeY,
                                             int rotate, double pageX, double pageY) {
        Page page = get(pagePtr);
        // The rotate argument is ignored, so a rotated page maps as if unrotated, unlike pdfium,
        // which applies the rotation.
        return new Point((int) (startX + pageX * sizeX / page.width),
                (int) (startY + (page.height - pageY) * sizeY / page.height));
    }
}
