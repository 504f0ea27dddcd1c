/*
 * Sends a file upload on the active session: setDefaultHeaders declares multipart with this
 * request's boundary, then Response.fromHttpConnection calls writeBody to stream each parameter as
 * a text part, then the file part, then the closing marker. The boundary is fixed per instance, so
 * the header and the body use the same value.
 */
package com.galvano.platform.account.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Uploads one file as multipart/form-data (part "image"), with the parameters as text parts.
 */
public class JoypleMultipartRequest extends JoypleAppRequest {

    private static final String FILE_PART_NAME = "image";
    private static final String LINE_END = "\r\n";

    private final String filePath;
    private final String boundary = "----JoypleBoundary" + System.currentTimeMillis();

    public JoypleMultipartRequest(String url, String filePath) {
        super(url);
        this.filePath = filePath;
    }

    @Override
    protected void setDefaultHeaders(HttpURLConnection connection) {
        super.setDefaultHeaders(connection);
        // setRequestProperty overwrites any earlier value of this header, so this Content-Type
        // wins over one set by the parent's defaults.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Called by Response when the connection is open for writing.
     */
    void writeBody(OutputStream out) throws IOException {
        for (Map.Entry<String, Object> param : getParams().entrySet()) {
            writeText(out, "--" + boundary + LINE_END);
            writeText(out, "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END);
            // Values go through String.valueOf, so a JSONObject is sent as its JSON text and a
            // null value as the text "null".
            writeText(out, String.valueOf(param.getValue()) + LINE_END);
        }

        File file = new File(filePath);
        writeText(out, "--" + boundary + LINE_END);
        writeText(out, "Content-Disposition: form-data; name=\"" + FILE_PART_NAME + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
        writeText(out, "Content-Type: application/octet-stream" + LINE_END + LINE_END);

        InputStream in = new FileInputStream(file);
        try {
            // Copies the file in 4096-byte chunks, writing only the bytes read each time; for
            // example, a 10000-byte file goes out as 4096, 4096, then 1808.
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
        } finally {
            in.close();
        }

        // The leading CRLF ends the file data; the boundary followed by two dashes closes the
        // whole body.
        writeText(out, LINE_END + "--" + boundary + "--" + LINE_END);
    }

    private static void writeText(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
