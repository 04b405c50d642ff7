package com.pelvenor.skb.parameters;

/**
 * Marker for parameters of an export (SecureData.export).
 */
public interface ExportParameters {
}
