/*
 * Stand-in for pdfium-android's PdfiumCore (com.github.mhiew:pdfium-android), a wrapper around the
 * native pdfium library, which cannot load on the JVM; only the members the PDF viewer
 * (android-pdf-viewer) calls. It hands on to Debian's poppler-utils: pdfinfo reads the page count
 * and sizes, pdftoppm renders the requested part of a page into the bitmap. It reads no outline
 * and no links.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfiumCore {
    private static final Pattern PAGE_SIZE = Pattern.compile("Page\\s+(\\d+) size:\\s+([\\d.]+) x ([\\d.]+) pts");
    private final int dpi;

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // not closed here: closing the stream would close the descriptor, which closeDocument closes
        PdfDocument document = newDocument(readAll(new FileInputStream(fd.getFileDescriptor())), password);
        document.parcelFileDescriptor = fd;
        return document;
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        File file = File.createTempFile("document", ".pdf");
        Files.write(file.toPath(), data);
        List<String> command = new ArrayList<>(Arrays.asList("pdfinfo", "-f", "1", "-l", String.valueOf(Integer.MAX_VALUE)));
        if (password != null) command.addAll(Arrays.asList("-upw", password));
        command.add(file.getAbsolutePath());
        byte[] out = run(command);
        String info = out == null ? "" : new String(out, StandardCharsets.UTF_8);
        List<float[]> sizes = new ArrayList<>();
        Matcher m = PAGE_SIZE.matcher(info);
        while (m.find()) sizes.add(new float[]{Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3))});
        if (out == null || sizes.isEmpty()) {
            file.delete();
            throw new IOException("cannot open the PDF: " + info.trim());
        }
        return new PdfDocument(file, sizes.toArray(new float[0][]));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizes.length;
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    /** The page's size in pixels at the screen's density, as pdfium gives it */
    public Size getPageSize(PdfDocument doc, int index) {
        float[] points = doc.pageSizes[index];
        return new Size(Math.round(points[0] * dpi / 72f), Math.round(points[1] * dpi / 72f));
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top left corner at (startX, startY)
     * of the bitmap; what falls outside the bitmap is cut off
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        int x = Math.max(0, -startX), y = Math.max(0, -startY);
        int w = Math.min(bitmap.getWidth() - Math.max(0, startX), drawSizeX - x);
        int h = Math.min(bitmap.getHeight() - Math.max(0, startY), drawSizeY - y);
        if (w <= 0 || h <= 0) return;
        String page = String.valueOf(pageIndex + 1);
        byte[] ppm = run(Arrays.asList("pdftoppm", "-f", page, "-l", page,
                "-scale-to-x", String.valueOf(drawSizeX), "-scale-to-y", String.valueOf(drawSizeY),
                "-x", String.valueOf(x), "-y", String.valueOf(y), "-W", String.valueOf(w), "-H", String.valueOf(h),
                doc.file.getAbsolutePath()));
        if (ppm == null) return;
        // P6 header: "P6\n<width> <height>\n255\n", then RGB bytes
        int pos = 0;
        int[] header = new int[3];
        for (int i = 0; i < 4; i++) {
            while (Character.isWhitespace(ppm[pos])) pos++;
            int start = pos;
            while (!Character.isWhitespace(ppm[pos])) pos++;
            if (i > 0) header[i - 1] = Integer.parseInt(new String(ppm, start, pos - start, StandardCharsets.US_ASCII));
        }
        pos++;
        int pw = Math.min(header[0], w), ph = Math.min(header[1], h);
        int[] pixels = new int[pw * ph];
        for (int row = 0; row < ph; row++) {
            for (int col = 0; col < pw; col++) {
                int p = pos + (row * header[0] + col) * 3;
                pixels[row * pw + col] = 0xff000000 | (ppm[p] & 0xff) << 16 | (ppm[p + 1] & 0xff) << 8 | (ppm[p + 2] & 0xff);
            }
        }
        bitmap.setPixels(pixels, 0, pw, Math.max(0, startX), Math.max(0, startY), pw, ph);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return Collections.emptyList();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return Collections.emptyList();
    }

    /** Page coordinates (points, origin bottom left) to the device rect the page is drawn in */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        float[] points = doc.pageSizes[pageIndex];
        float sx = sizeX / points[0], sy = sizeY / points[1];
        return new RectF(startX + coords.left * sx, startY + (points[1] - coords.top) * sy,
                startX + coords.right * sx, startY + (points[1] - coords.bottom) * sy);
    }

    public void closeDocument(PdfDocument doc) {
        doc.file.delete();
        if (doc.parcelFileDescriptor != null) {
            try {
                doc.parcelFileDescriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The command's standard output, or null when it fails */
    private static byte[] run(List<String> command) {
        try {
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out;
            try (InputStream in = p.getInputStream()) {
                out = readAll(in);
            }
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            return p.exitValue() == 0 ? out : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
