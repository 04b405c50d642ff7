/*
 * Carries an export format identifier and an untyped options object to code that accepts
 * ExportParameters; with the no-argument constructor both fields start null, and the options
 * object is stored by reference as given.
 */
package com.pelvenor.skb.parameters;

/**
 * Parameters for custom export.
 */
public class CustomExportParameters implements ExportParameters {

    // Export format identifier
    private String uid;

    // Implementation specific options
    private Object options;


    // Constructors
    public CustomExportParameters() {
    }

    public CustomExportParameters(String uid, Object options) {
        this.uid = uid;
        this.options = options;
    }

    // Getters & setters
    public Object getOptions() {
        return options;
    }

    public String getUid() {
        return uid;
    }

    public void setOptions(Object options) {
        this.options = options;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
