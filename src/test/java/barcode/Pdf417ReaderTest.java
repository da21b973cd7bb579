/*
 * Encodes a known text as a PDF417 symbol with the ZXing writer, renders it as an ARGB image and
 * checks that Pdf417Reader decodes it. The result must carry the same text and format, the result
 * points and the expected metadata. A blank image must be reported as not found.
 */
package barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

public class Pdf417ReaderTest {

    private static BinaryBitmap image(BitMatrix matrix) {
        // Adds a 10-pixel white margin on each side, so a matrix 400 wide becomes a 420-pixel
        // image and the symbol has a quiet zone around it.
        int width = matrix.getWidth() + 20, height = matrix.getHeight() + 20;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Margin pixels are always white; inside the margin, set matrix bits become opaque
                // black.
                boolean black = x >= 10 && y >= 10 && x < width - 10 && y < height - 10 && matrix.get(x - 10, y - 10);
                pixels[y * width + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    @Test
    public void decodesTheTextOfAPdf417ImageWithItsMetadata() throws Exception {
        BitMatrix matrix = new PDF417Writer().encode("Ticket 4711: row 12, seat 7", BarcodeFormat.PDF_417, 400, 120);

        Result result = new Pdf417Reader().decode(image(matrix));

        assertEquals("Ticket 4711: row 12, seat 7", result.getText());
        assertEquals(BarcodeFormat.PDF_417, result.getBarcodeFormat());
        // Eight result points are expected for the decoded symbol.
        assertEquals(8, result.getResultPoints().length);
        assertTrue(result.getResultMetadata().containsKey(ResultMetadataType.ERROR_CORRECTION_LEVEL));
        assertTrue(result.getResultMetadata().get(ResultMetadataType.PDF417_EXTRA_METADATA) instanceof PDF417ResultMetadata);
        assertTrue(((String) result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER)).startsWith("]L"));
    }

    @Test(expected = NotFoundException.class)
    public void anImageWithNoSymbolIsNotFound() throws Exception {
        // An all-white 200x80 image holds no symbol, so decode throws NotFoundException.
        new Pdf417Reader().decode(image(new BitMatrix(200, 80)));
    }
}
