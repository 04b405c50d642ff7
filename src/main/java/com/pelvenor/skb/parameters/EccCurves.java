/*
 * Lists the curve identifiers and maps a key length in bits to its fixed curve. A length with no
 * entry, such as 255, gets null from the map. SKB_ECC_CURVE_CUSTOM is never a value in the map.
 * The map is filled once, when the class loads.
 */
package com.pelvenor.skb.parameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Elliptic curves supported.
 */
public class EccCurves {

    /**
     * Curve identifiers.
     */
    public enum Curve {
        /** NIST P-192 */
        SKB_ECC_CURVE_SECP_R1_192,
        /** NIST P-224 */
        SKB_ECC_CURVE_SECP_R1_224,
        /** NIST P-256 */
        SKB_ECC_CURVE_SECP_R1_256,
        /** NIST P-384 */
        SKB_ECC_CURVE_SECP_R1_384,
        /** NIST P-521 */
        SKB_ECC_CURVE_SECP_R1_521,
        /** Curve given by its domain parameters */
        SKB_ECC_CURVE_CUSTOM
    }

    /**
     * Fixed curves by bit length.
     */
    public static final Map<Integer, Curve> ECC_CURVE_MAP = new HashMap<Integer, Curve>();

    static {
        ECC_CURVE_MAP.put(192, Curve.SKB_ECC_CURVE_SECP_R1_192);
        ECC_CURVE_MAP.put(224, Curve.SKB_ECC_CURVE_SECP_R1_224);
        ECC_CURVE_MAP.put(256, Curve.SKB_ECC_CURVE_SECP_R1_256);
        ECC_CURVE_MAP.put(384, Curve.SKB_ECC_CURVE_SECP_R1_384);
        // P-521 is keyed by 521, its field size, not by 512.
        ECC_CURVE_MAP.put(521, Curve.SKB_ECC_CURVE_SECP_R1_521);
    }
}
