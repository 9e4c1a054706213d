package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's scanner options (see BarcodeScanning).
 */
public class BarcodeScannerOptions {

    final int mFormats;

    private BarcodeScannerOptions(int formats) {
        mFormats = formats;
    }

    public static class Builder {
        private int mFormats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            mFormats = format;
            for (int more : moreFormats) mFormats |= more;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(mFormats);
        }
    }
}
