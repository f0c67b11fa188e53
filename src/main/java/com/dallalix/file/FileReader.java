package com.dallalix.file;

import com.dallalix.model.Base64;
import com.dallalix.model.Constants;
import com.dallalix.reader.CertificateCollection;
import com.dallalix.reader.Reader;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Reads a saved identity file: one "name=value" line per item, named as readIdentity asks for
 * them (GMPCName, IC, ...), with ICPhoto, RightThumb and LeftThumb in Base64. Answers as the
 * card reader does: the photo and both thumbprint templates go to the card's files.
 */
public class FileReader implements Reader {
    private final InputStream inputStream;
    private Properties identity;

    public FileReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public void open() throws IOException {
        identity = new Properties();
        identity.load(inputStream);
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    @Override
    public boolean isOpen() {
        return identity != null;
    }

    @Override
    public boolean isCardPresent() {
        return false;
    }

    @Override
    public CertificateCollection readCertificates() {
        return new CertificateCollection(this);
    }

    @Override
    public X509Certificate readCertificate(File file) throws IOException, CertificateException {
        throw new CertificateException("An identity file holds no certificates");
    }

    @Override
    public String readIdentity(String format) throws IOException {
        switch (format) {
            case "CheckEBAStatus":
                return "false";
            case "ICPhoto":
                Base64.decodeToFile(identity.getProperty("ICPhoto", ""), Constants.parentPath + "/ICPhoto.jpg");
                return Constants.parentPath + "/ICPhoto.jpg;false";
            case "ThumbPrint":
                Base64.decodeToFile(identity.getProperty("RightThumb", ""), Constants.filePathRight);
                Base64.decodeToFile(identity.getProperty("LeftThumb", ""), Constants.filePathLeft);
                return "";
            default:
                return identity.getProperty(format, "").trim();
        }
    }
}
