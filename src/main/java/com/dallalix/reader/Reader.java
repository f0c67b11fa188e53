/*
 * Contract for a card reader that is opened, checked for card presence, then queried for
 * certificates and identity data. Because it extends Closeable, try-with-resources can close it.
 */
package com.dallalix.reader;

import java.io.Closeable;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface Reader extends Closeable {
    void open() throws IOException;
    void close() throws IOException;
    boolean isOpen();
    boolean isCardPresent();
    CertificateCollection readCertificates();
    X509Certificate readCertificate(File filename) throws IOException, CertificateException;
    String readIdentity(String format) throws IOException;

    /**
     * Enumerates the card's readable data items; readCertificate selects its item by one of these
     * values.
     */
    enum File {
        OriginalName, GMPCName, ShortName,
        IC, OldIC, DOB, POB, Gender,
        Citizen, Race, Religion,
        Address1, Address2, Address3, PostCode, City, State,
        CardVersion, IssueDate, PHOTO, THUMBPRINT,
        AUTH_CERT, SIGN_CERT, INTCA_CERT, ROOTCA_CERT, RRN_CERT,
        IDENTITY_SIGN, ADDRESS_SIGN
    }
}
