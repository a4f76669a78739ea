// Stands in for xUtils 2's RequestParams: the text and file parts of a multipart request.
package com.lidroid.xutils.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    private Map<String, String> bodyParams = new LinkedHashMap<String, String>();
    // Subclasses may swap this map by reflection to keep the parts in order.
    private HashMap<String, FilePart> fileParams = new HashMap<String, FilePart>();

    public void addBodyParameter(String name, String value) {
        bodyParams.put(name, value);
    }

    public void addBodyParameter(String name, InputStream stream, long length, String fileName) {
        // length is ignored and the stream is read to its end, whereas xUtils 2 builds the part
        // with this length.
        fileParams.put(name, new FilePart(stream, fileName));
    }

    /**
     * Writes the text parts, then the file parts, as multipart/form-data with the given boundary.
     * Each file's stream is read to its end and closed.
     */
    public void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (Map.Entry<String, String> e : bodyParams.entrySet()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n");
        }
        for (Map.Entry<String, FilePart> e : fileParams.entrySet()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"; filename=\"" + e.getValue().fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            InputStream in = e.getValue().stream;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            write(out, "\r\n");
        }
        write(out, "--" + boundary + "--\r\n");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static class FilePart {
        final InputStream stream;
        final String fileName;

        FilePart(InputStream stream, String fileName) {
            this.stream = stream;
            this.fileName = fileName;
        }
    }
}
