package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit barcode scanning, whose decoder is an Android native library that won't
 * load on this JVM. The scanner it gives decodes QR codes for real with ZXing.
 */
public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
