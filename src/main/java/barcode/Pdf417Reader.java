package barcode;

import ai.a_2;
import ai.c_2;
import ai.d_2;
import ai.e_2;
import ai.f_2;
import ai.j_2;
import ai.l_2;
import ai.n_2;
import ai.o_2;
import ai.p_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads PDF417 symbols, either one symbol or every symbol the detector finds.
 */
public final class Pdf417Reader implements l_2 {
    private static final n_2[] EMPTY_RESULTS = new n_2[0];

    /**
     * Builds one result per detected symbol. An empty array means nothing decoded, and callers
     * must handle that case.
     */
    private static n_2[] decodeRawResults(c_2 bitMatrix, Map<e_2, ?> hints, boolean multiple) throws d_2, f_2,
            j_2 {
        List<n_2> result = new ArrayList<>();
        vi.b_2 detectorResult = vi.a_2.c(bitMatrix, hints, multiple);
        for (p_2[] points : detectorResult.b()) {
            // Points 4 to 7 bound the codeword area, and the width limits come from the full set
            // of eight points.
            gi.e_2 decoderResult = ti.j_2.i(detectorResult.a(), points[4], points[5], points[6], points[7], computeMinWidth
                    (
                    points), computeMaxWidth(points));
            n_2 res = new n_2(decoderResult.i(), decoderResult.e(), points, a_2.PDF_417);
            res.h(o_2.ERROR_CORRECTION_LEVEL, decoderResult.b());
            PdfMetadata pdf417ResultMetadata = (PdfMetadata) decoderResult.d();
            if (pdf417ResultMetadata != null) {
                res.h(o_2.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
            }
            // Prefixes the decoder's symbology code with "]L" to form the identifier.
            res.h(o_2.SYMBOLOGY_IDENTIFIER, "]L" + decoderResult.h());
            result.add(res);
        }
        return result.toArray(EMPTY_RESULTS);
    }

    /**
     * Takes the largest horizontal span. Spans from the far edge are scaled by 17/18, so a 180
     * pixel span becomes 170.
     */
    private static int computeMaxWidth(p_2[] points) {
        return Math.max(Math.max(distanceBetween(points[0], points[4]), (distanceBetween(points[6], points[2]) * 17) /
                18), Math.max(distanceBetween(points[1], points[5]), (distanceBetween(points[7], points[3]) * 17) / 18));
    }

    private static int distanceBetween(p_2 pointA, p_2 pointB) {
        // A missing point adds 0, so it never raises the maximum.
        if (pointA == null || pointB == null) {
            return 0;
        }
        return (int) Math.abs(pointA.c() - pointB.c());
    }

    /**
     * Takes the smallest span, using the same 17/18 scaling as the maximum.
     */
    private static int computeMinWidth(p_2[] points) {
        return Math.min(Math.min(minDistanceBetween(points[0], points[4]), (minDistanceBetween(points[6], points[2]) * 17) /
                18), Math.min(minDistanceBetween(points[1], points[5]), (minDistanceBetween(points[7], points[3]) * 17) / 18));
    }

    private static int minDistanceBetween(p_2 pointA, p_2 pointB) {
        // A missing point yields Integer.MAX_VALUE, so it never lowers the minimum.
        if (pointA == null || pointB == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.abs(pointA.c() - pointB.c());
    }

    @Override
    public void reset() {
    }

    @Override
    public n_2 a(c_2 image) throws d_2, f_2,
            j_2 {
        return b(image, null);
    }

    @Override
    public n_2 b(c_2 image, Map<e_2, ?> hints) throws d_2, f_2,
            j_2 {
        // Passes multiple=false, so only the first result is looked at.
        n_2[] result = decodeRawResults(image, hints, false);
        if (result.length != 0) {
            n_2 bestResult = result[0];
            if (bestResult != null) {
                return bestResult;
            }
        }
        // Thrown when no symbol decoded or the first result is null.
        throw j_2.a();
    }
}
