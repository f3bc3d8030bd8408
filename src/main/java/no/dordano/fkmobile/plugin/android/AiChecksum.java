/*
 * Computes SHA-1 digests and returns them as lowercase hex strings, two digits per digest byte.
 * The input can be a file on disk, a raw Android resource looked up through ContextProvider, or a
 * string's bytes. The two stream-based methods read in 1024-byte chunks until read returns -1, so
 * memory use does not grow with the input size. Each call creates its own MessageDigest, so calls
 * share no state.
 */
package no.dordano.fkmobile.plugin.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for SHA-1 checksums
 */
public final class AiChecksum {

    private static final String SHA1 = "SHA-1";

    private AiChecksum() {
        //not called
    }

    /**
     * Generates SHA-1 digest for given file
     * @param filePath File system path
     */
    public static String shaHashOfPath(File filePath) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance(SHA1);
        // Try-with-resources closes the stream on success and on IOException; a missing or
        // unreadable file surfaces as an IOException to the caller.
        try (InputStream input = new FileInputStream(filePath)) {
            byte[] buffer = new byte[1024];
            int len = input.read(buffer);
            while (len != -1) {
                md.update(buffer, 0, len);
                len=input.read(buffer);
            }

            byte[] digestData = md.digest();
            StringBuilder hexSb = new StringBuilder();
            for (byte digestDatum : digestData) {
                // Adding 0x100 forces a three-digit hex value and substring(1) drops the leading
                // 1, so every byte yields exactly two digits: byte 0x0a becomes 0x10a, then "10a",
                // then "0a" instead of a lone "a".
                hexSb.append(Integer.toString((digestDatum & 0xff) + 0x100, 16).substring(1));
            }
            return hexSb.toString();
        }
    }

    /**
     * Generates SHA-1 digest for given file located in resources
     * @param resId Resource identifier
     */
    public static String shaHashOfResource(int resId) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance(SHA1);
        // ContextProvider must already hold a context, because the resources are taken from it
        // before anything is read.
        try (InputStream input = ContextProvider.getContext().getResources().openRawResource(resId)) {
            byte[] buffer = new byte[1024];
            int len = input.read(buffer);
            while (len != -1) {
                md.update(buffer, 0, len);
                len=input.read(buffer);
            }

            byte[] digestData = md.digest();
            StringBuilder hexSb = new StringBuilder();
            for (byte digestDatum : digestData) {
                hexSb.append(Integer.toString((digestDatum & 0xff) + 0x100, 16).substring(1));
            }
            return hexSb.toString();
        }
    }

    /**
     * Generates SHA-1 digest for any given string
     */
    public static String generateSha1FromString(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(SHA1);
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset.
            md.update(text.getBytes());

            byte[] digestData = md.digest();
            StringBuilder hexSb = new StringBuilder();
            for (byte digestDatum : digestData) {
                hexSb.append(Integer.toString((digestDatum & 0xff) + 0x100, 16).substring(1));
            }
            return hexSb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 algorithm must exist in all Java implementations
            throw new IllegalStateException("SHA-1 algorithm is not supported by the platform", e);
        }
    }

}
