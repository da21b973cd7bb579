/*
 * Reads PDF417 barcodes from a binarized image by running ZXing's PDF417 detector and then
 * decoding each located symbol within width bounds estimated from its points. decodeRawResults
 * does the detection and per-symbol decoding. It attaches the error-correction level, any extra
 * PDF417 metadata and a symbology identifier to each Result. The public decode methods ask for a
 * single symbol and return the first result. The class keeps no state, so reset has nothing to
 * clear.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Pdf417Reader implements Reader {
    private static final Result[] EMPTY_RESULTS = new Result[0];

    /**
     * Runs detection once, with multiple deciding whether more than one symbol may come back, then
     * decodes each detected point set in order. A decode failure propagates as an exception
     * instead of skipping that symbol, and an empty list of point sets yields an empty array.
     */
    private static Result[] decodeRawResults(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple) throws ChecksumException, FormatException,
            NotFoundException {
        List<Result> result = new ArrayList<>();
        PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
        for (ResultPoint[] points : detectorResult.getPoints()) {
            // Indexes 4 to 7 of each point set become the decoder's four position arguments, and
            // the width bounds are computed from the whole set.
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], computeMinWidth
                    (
                    points), computeMaxWidth(points));
            Result res = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
            res.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata) decoderResult.getOther();
            if (pdf417ResultMetadata != null) {
                res.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
            }
            // The identifier is "]L" followed by the decoder's symbology modifier, so modifier 2
            // gives "]L2".
            res.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]L" + decoderResult.getSymbologyModifier());
            result.add(res);
        }
        return result.toArray(EMPTY_RESULTS);
    }

    /**
     * Takes the widest of four horizontal spans. The second and fourth spans are scaled by 17/18
     * with integer division, so a span of 180 counts as 170 and one of 100 as 94. A missing point
     * gives 0, which cannot exceed a real span.
     */
    private static int computeMaxWidth(ResultPoint[] points) {
        return Math.max(Math.max(distanceBetween(points[0], points[4]), (distanceBetween(points[6], points[2]) * 17) /
                18), Math.max(distanceBetween(points[1], points[5]), (distanceBetween(points[7], points[3]) * 17) / 18));
    }

    /**
     * Compares only x coordinates, and the float gap is truncated toward zero, so x values 10.0
     * and 20.7 give 10.
     */
    private static int distanceBetween(ResultPoint pointA, ResultPoint pointB) {
        if (pointA == null || pointB == null) {
            return 0;
        }
        return (int) Math.abs(pointA.getX() - pointB.getX());
    }

    /**
     * Mirrors computeMaxWidth but keeps the smallest of the same four spans, with the same 17/18
     * scaling on the second and fourth.
     */
    private static int computeMinWidth(ResultPoint[] points) {
        return Math.min(Math.min(minDistanceBetween(points[0], points[4]), (minDistanceBetween(points[6], points[2]) * 17) /
                18), Math.min(minDistanceBetween(points[1], points[5]), (minDistanceBetween(points[7], points[3]) * 17) / 18));
    }

    /**
     * Works like distanceBetween, but a missing point gives Integer.MAX_VALUE instead of 0.
     */
    private static int minDistanceBetween(ResultPoint pointA, ResultPoint pointB) {
        if (pointA == null || pointB == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.abs(pointA.getX() - pointB.getX());
    }

    @Override
    public void reset() {
    }

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException,
            NotFoundException {
        return decode(image, null);
    }

    /**
     * Asks decodeRawResults for a single symbol and returns the first result. An empty array or a
     * null first entry ends in the shared NotFoundException instance.
     */
    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException,
            NotFoundException {
        Result[] result = decodeRawResults(image, hints, false);
        if (result.length != 0) {
            Result bestResult = result[0];
            if (bestResult != null) {
                return bestResult;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }
}
