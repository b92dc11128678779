/*
 * Decodes a base64 string and writes the bytes to the file at path, replacing any earlier content.
 * The file is opened before decoding, so input that fails to decode leaves it empty, and the
 * finally block closes the stream on every path.
 */
package com.tallerix.enswitch.client.android;

import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;

// decodes a message's base64 content into a file
public class Base64Codec {
    public static void decodeToFile(String base64, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } finally {
            out.close();
        }
    }
}
