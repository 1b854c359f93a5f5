/*
 * Stand-in for pdfium-android's open document (see PdfiumCore): the PDF as a file on disk and the
 * page sizes Debian's pdfinfo read from it; only the members and nested types the PDF viewer uses.
 */
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class PdfDocument {
    final File file;
    final float[][] pageSizes; // points: {width, height} per page
    ParcelFileDescriptor parcelFileDescriptor;

    PdfDocument(File file, float[][] pageSizes) {
        this.file = file;
        this.pageSizes = pageSizes;
    }

    /** The document's information dictionary; the viewer only hands it on */
    public static class Meta {
    }

    /** An outline entry; this stand-in reads no outline */
    public static class Bookmark {
    }

    /** A link on a page; this stand-in reads no links */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
