/*
 * Uploads a local file to a server over HttpURLConnection and returns the server's reply, or the
 * failure, as an ApiResponse. RequestParams carries the upload options with their fallbacks filled
 * in. uploadFile opens the connection and applies caller headers through addHeadersToRequest. It
 * then builds the multipart preamble and closing boundary, chooses fixed-length or chunked
 * streaming, streams the file and reads the response. The nested stream classes wrap an
 * InputStream to report how many raw bytes have been read, either by counting reads or by asking a
 * GZIP inflater.
 */
package com.calvelia.nfresponder.apis.jsbridge.plugins.cordova_ish;

import app.net.ApiResponse;

import com.calvelia.nfresponder.apis.utils.logcat.Log;

import streams.StreamReader;

import util.StringUtilsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaishFileTransfer {
    private static final String LOG_TAG = CordovaishFileTransfer.class.getSimpleName();

    private static final String LINE_START = "--";
    private static final String LINE_END = "\r\n";
    private static final String BOUNDARY = "+++++";
    private static final int MAX_BUFFER_SIZE = 65536;

    /**
     * Copies every header in the JSON object onto the connection, cleaning names and single string
     * values so they cannot break the header block. Each key may map to a string or to a JSON
     * array of values. The try wraps the whole loop, so a JSONException on one header ends
     * processing and any headers after it are not added.
     */
    private static void addHeadersToRequest(URLConnection connection, JSONObject headers) {
        try {
            for (Iterator<?> iter = headers.keys(); iter.hasNext(); ) {
                String headerKey = iter.next().toString();
                // Removes line breaks, all whitespace, colons and anything outside printable
                // ASCII, so a key such as "X-My Key:" becomes "X-MyKey".
                String sanitizedKey = headerKey.replaceAll("\\n","")
                        .replaceAll("\\s+", "")
                        .replaceAll(":", "")
                        .replaceAll("[^\\x20-\\x7E]+", "");
                // optJSONArray gives null for a non-array value, so that value is read as one
                // string, with whitespace runs and non-printable characters turned into single
                // spaces.
                JSONArray headerValues = headers.optJSONArray(headerKey);
                if (headerValues == null) {
                    // Handle single value
                    headerValues = new JSONArray();
                    headerValues.put(headers.getString(headerKey)
                            .replaceAll("\\s+", " ")
                            .replaceAll("\\n"," ")
                            .replaceAll("[^\\x20-\\x7E]+", " "));
                }

                // Set the property with the first value
                connection.setRequestProperty(sanitizedKey, headerValues.getString(0));

                // Add any other values
                for (int i = 1; i < headerValues.length(); ++i) {
                    connection.addRequestProperty(sanitizedKey, headerValues.getString(i));
                }
            }
        } catch (JSONException e1) {
            // Unreadable header values are ignored
        }
    }

    /**
     * Immutable bundle of upload options. The string fields are resolved through orDefault with
     * the fallbacks "file", "image.jpg", "image/jpeg" and "POST", while params and headers are
     * kept as given.
     */
    public static class RequestParams {
        final String fileKey, fileName, mimeType;
        final JSONObject params;
        final boolean trustEveryone, chunkedMode;
        final JSONObject headers;
        final String httpMethod;

        public RequestParams(
                final String fileKey,
                final String fileName,
                final String mimeType,
                final JSONObject params,
                final boolean trustEveryone,
                final boolean chunkedMode,
                final JSONObject headers,
                final String httpMethod
        ) {
            this.fileKey = StringUtilsProvider.INSTANCE.orDefault(fileKey, "file");
            this.fileName = StringUtilsProvider.INSTANCE.orDefault(fileName, "image.jpg");
            this.mimeType = StringUtilsProvider.INSTANCE.orDefault(mimeType, "image/jpeg");
            this.params = params;
            this.trustEveryone = trustEveryone;
            this.chunkedMode = chunkedMode;
            this.headers = headers;
            this.httpMethod = StringUtilsProvider.INSTANCE.orDefault(httpMethod, "POST");
        }
    }

    /**
     * Builds and sends one upload request and waits for the reply. params.params must be non-null,
     * since its keys are iterated without a check. Every exception is caught and returned inside
     * the ApiResponse instead of being thrown.
     */
    public ApiResponse uploadFile(
            String filePath,
            String server,
            RequestParams params
    ) {
        String fileKey = params.fileKey;
        String fileName = params.fileName;
        String mimeType = params.mimeType;
        JSONObject paramsMap = params.params;
        boolean useChunkedUploadMode = params.chunkedMode;
        JSONObject headersJson = params.headers;
        String httpMethod = params.httpMethod;

        Log.debugLog(LOG_TAG, "fileKey: " + fileKey);
        Log.debugLog(LOG_TAG, "fileName: " + fileName);
        Log.debugLog(LOG_TAG, "mimeType: " + mimeType);
        Log.debugLog(LOG_TAG, "params: " + paramsMap);
        Log.debugLog(LOG_TAG, "trustEveryone: " + params.trustEveryone);
        Log.debugLog(LOG_TAG, "chunkedMode: " + useChunkedUploadMode);
        Log.debugLog(LOG_TAG, "headers: " + headersJson);
        Log.debugLog(LOG_TAG, "httpMethod: " + httpMethod);

        // Stays 0 unless the server answered before the failure
        int responseCode = 0;
        try {
            URL url = new URL(server);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod(params.httpMethod);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(httpMethod);

            boolean useHeaderContType = true;

            // A caller-supplied Content-Type turns off the multipart framing entirely: the
            // preamble and closing boundary are then neither counted nor written, and the body is
            // the raw file bytes.
            if (headersJson != null && headersJson.has("Content-Type")) {
                useHeaderContType = false;
            }

            if (useHeaderContType) {
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            }

            if (headersJson != null) {
                addHeadersToRequest(connection, headersJson);
            }

            StringBuilder sb = new StringBuilder();
            try {
                for (Iterator<?> iter = paramsMap.keys(); iter.hasNext(); ) {
                    Object key = iter.next();
                    // A form entry named "headers" is left out of the body.
                    if (!String.valueOf(key).equals("headers")) {
                        sb.append(LINE_START)
                                .append(BOUNDARY)
                                .append(LINE_END)
                                .append("Content-Disposition: form-data; name=\"")
                                .append(key.toString())
                                .append('"')
                                .append(LINE_END)
                                .append(LINE_END);
                        sb.append(paramsMap.getString(key.toString()));
                        sb.append(LINE_END);
                    }
                }
            } catch (JSONException e) {
                Log.errorLog(LOG_TAG, e.getMessage() + " " + e);
            }

            // Part header for the file itself, ending in a blank line so that the file bytes
            // follow directly.
            sb.append(LINE_START)
                    .append(BOUNDARY)
                    .append(LINE_END)
                    .append("Content-Disposition: form-data; name=\"")
                    .append(fileKey)
                    .append("\";")
                    .append(" filename=\"")
                    .append(fileName)
                    .append('"')
                    .append(LINE_END)
                    .append("Content-Type: ")
                    .append(mimeType)
                    .append(LINE_END)
                    .append(LINE_END);

            byte[] sbBytes = sb.toString().getBytes("UTF-8");
            // Closing delimiter: CRLF, "--", boundary, "--", CRLF, which is 2+2+5+2+2 = 13 bytes.
            byte[] extraBytes = (LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END).getBytes("UTF-8");

            int fixedLength;
            InputStream fileInputStream;
            File file = new File(filePath);
            fileInputStream = new FileInputStream(file);
            long fileLength = file.length();
            // The length must match the bytes written exactly for fixed-length mode. Example: a
            // 1000-byte file with a 150-byte preamble gives 1000 + 150 + 13 = 1163, or just 1000
            // when the caller set Content-Type.
            if (fileLength >= 0) {
                fixedLength = (int) fileLength;
                // The multipart framing is only sent when this method sets the Content-Type
                if (useHeaderContType) {
                    fixedLength += sbBytes.length + extraBytes.length;
                }
            } else {
                fixedLength = -1;
            }

            Log.debugLog(LOG_TAG, "Content Length: " + fixedLength);
            // Chunked mode is used when the caller asks for it or no length is known; otherwise
            // the exact length from above is declared.
            if (useChunkedUploadMode || fixedLength == -1) {
                connection.setChunkedStreamingMode(MAX_BUFFER_SIZE);
                connection.setRequestProperty("Transfer-Encoding", "chunked");
            } else {
                connection.setFixedLengthStreamingMode(fixedLength);
            }
            OutputStream outputStream = null;
            int totalBytes = 0;
            int bytesAvailable, bufferSize, bytesRead;
            try {
                connection.connect();
                outputStream = connection.getOutputStream();
                if (useHeaderContType) {
                    outputStream.write(sbBytes);
                    totalBytes = sbBytes.length;
                }

                // For a file stream, available() gives the bytes remaining, so the buffer is the
                // file size capped at 64 KiB. An empty file gets a zero-length buffer, read
                // returns 0 and the loop is skipped.
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                byte[] buffer = new byte[bufferSize];

                bytesRead = fileInputStream.read(buffer);

                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                    bytesRead = fileInputStream.read(buffer);
                }

                if (useHeaderContType) {
                    outputStream.write(extraBytes);
                    totalBytes += extraBytes.length;
                }

                // flush output buffer
                outputStream.flush();
            } catch (Throwable t) {
                // On any failure while connecting or writing, both streams are closed quietly and
                // the original error is rethrown to the outer catch, which turns it into an
                // ApiResponse.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception ignored) {}

                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception ignored) {}

                throw t;
            }

            try {
                // close output stream
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {}

            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception ignored) {}

            Log.debugLog(LOG_TAG, "Sent " + totalBytes + " of " + fixedLength);

            // Reading the status waits for the server's reply, so it has to follow the upload and
            // the closing of the output stream.
            responseCode = connection.getResponseCode();
            Log.debugLog(LOG_TAG, "response code: " + responseCode);
            Log.debugLog(LOG_TAG, "response headers: " + connection.getHeaderFields());
            // HttpURLConnection.getInputStream throws for error statuses such as 404. Because
            // responseCode was already stored, the outer catch returns that status together with
            // the exception.
            String responseString = StreamReader.readString(connection.getInputStream());
            return new ApiResponse(responseString, responseCode);

        } catch (Exception e) {
            // responseCode is 0 when the failure came before any status was read.
            return new ApiResponse(e).withCode(responseCode);
        }
    }

    /**
     * Base for input wrappers that can report the raw bytes pulled from their source, which may
     * differ from the bytes handed to the caller.
     */
    private static abstract class TrackingInputStream extends FilterInputStream {
        public TrackingInputStream(final InputStream in) {
            super(in);
        }

        public abstract long getTotalRawBytesRead();
    }

    private static class ExposedGZIPInputStream extends GZIPInputStream {
        public ExposedGZIPInputStream(final InputStream in) throws IOException {
            super(in);
        }

        /**
         * Exposes the protected inflater field that GZIPInputStream inherits, so its byte counters
         * can be read.
         */
        public Inflater getInflater(){
            return inf;
        }
    }

    private static class TrackingGZIPInputStream extends TrackingInputStream {
        private ExposedGZIPInputStream gzin;

        public TrackingGZIPInputStream(final ExposedGZIPInputStream gzin) throws IOException {
            super(gzin);
            this.gzin = gzin;
        }

        @Override
        public long getTotalRawBytesRead() {
            // Reports the compressed bytes the inflater has consumed, not the decompressed bytes
            // returned by read.
            return gzin.getInflater().getBytesRead();
        }
    }

    private static class SimpleTrackingInputStream extends TrackingInputStream {
        private long bytesRead = 0;

        public SimpleTrackingInputStream(InputStream stream)
        {
            super(stream);
        }

        /**
         * Adds a read result to the running total, passing it through unchanged; the end-of-stream
         * value -1 is not counted.
         */
        private int updateBytesRead(int newBytesRead)
        {
            if (newBytesRead != -1)
            {
                bytesRead += newBytesRead;
            }
            return newBytesRead;
        }

        @Override
        public long getTotalRawBytesRead()
        {
            return bytesRead;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b != -1) {
                updateBytesRead(1);
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            // FilterInputStream.read(byte[]) delegates to this three-argument read, so both bulk
            // reads are counted here.
            return updateBytesRead(super.read(buffer, byteOffset, byteCount));
        }
    }
}
