// Stand-in for ML Kit's Barcode: the raw value and the format flag that the feature reads.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val format: Int)
