package com.dallalix.reader;

/**
 * The certificates held by a reader's card, read through that reader.
 */
public class CertificateCollection {
    private final Reader reader;

    public CertificateCollection(Reader reader) {
        this.reader = reader;
    }
}
