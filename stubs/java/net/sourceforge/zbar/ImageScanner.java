/*
 * A small replacement for ZBar's ImageScanner, written for this project from its callers. It hands
 * the Y800 frame on to ZXing to decode, looking only for the enabled symbol types: rows as given
 * while the X density is above 0, and the frame turned a quarter while the Y density is, so that
 * upright bar codes are found too. setConfig(0, ...) sets a value for every type.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {
    private static final int ENABLE = 0;
    private static final int X_DENSITY = 256;
    private static final int Y_DENSITY = 257;

    /** The ZBar symbol types this replacement can look for, and ZXing's format for each. */
    private static final Map<Integer, BarcodeFormat> FORMATS = new HashMap<Integer, BarcodeFormat>();

    static {
        FORMATS.put(Symbol.EAN8, BarcodeFormat.EAN_8);
        FORMATS.put(Symbol.UPCE, BarcodeFormat.UPC_E);
        FORMATS.put(Symbol.ISBN10, BarcodeFormat.EAN_13);
        FORMATS.put(Symbol.UPCA, BarcodeFormat.UPC_A);
        FORMATS.put(Symbol.EAN13, BarcodeFormat.EAN_13);
        FORMATS.put(Symbol.ISBN13, BarcodeFormat.EAN_13);
        FORMATS.put(Symbol.I25, BarcodeFormat.ITF);
        FORMATS.put(Symbol.DATABAR, BarcodeFormat.RSS_14);
        FORMATS.put(Symbol.DATABAR_EXP, BarcodeFormat.RSS_EXPANDED);
        FORMATS.put(Symbol.QRCODE, BarcodeFormat.QR_CODE);
        FORMATS.put(Symbol.CODE93, BarcodeFormat.CODE_93);
        FORMATS.put(Symbol.CODE128, BarcodeFormat.CODE_128);
    }

    private final Set<Integer> enabled = new LinkedHashSet<Integer>(FORMATS.keySet());
    private int xDensity = 1;
    private int yDensity = 1;
    private List<Symbol> results = Collections.emptyList();

    public void setConfig(int symbol, int config, int value) {
        if (config == X_DENSITY) {
            xDensity = value;
        } else if (config == Y_DENSITY) {
            yDensity = value;
        } else if (config == ENABLE) {
            Set<Integer> types = symbol == 0 ? FORMATS.keySet() : Collections.singleton(symbol);
            for (Integer type : types) {
                if (value != 0 && FORMATS.containsKey(type)) {
                    enabled.add(type);
                } else {
                    enabled.remove(type);
                }
            }
        }
    }

    /** Decodes the frame and returns how many symbols were found (0 for none). */
    public int scanImage(Image image) {
        results = new ArrayList<Symbol>();
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (Integer type : enabled) {
            formats.add(FORMATS.get(type));
        }
        if (formats.isEmpty() || image.getData() == null) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] data = image.getData();
        if (xDensity > 0) {
            decode(data, width, height, hints);
        }
        if (results.isEmpty() && yDensity > 0) {
            byte[] turned = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + (height - 1 - y)] = data[y * width + x];
                }
            }
            decode(turned, height, width, hints);
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }

    private void decode(byte[] data, int width, int height, Map<DecodeHintType, Object> hints) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            for (Result result : found) {
                results.add(new Symbol(typeOf(result), result.getText()));
            }
        } catch (NotFoundException e) {
            // Nothing found in this direction.
        }
    }

    /** The ZBar type of a ZXing result; a book's EAN-13 reads as EAN13 too. */
    private static int typeOf(Result result) {
        BarcodeFormat format = result.getBarcodeFormat();
        if (format == BarcodeFormat.EAN_13) {
            return Symbol.EAN13;
        }
        for (Map.Entry<Integer, BarcodeFormat> entry : FORMATS.entrySet()) {
            if (entry.getValue() == format) {
                return entry.getKey();
            }
        }
        return Symbol.NONE;
    }
}
