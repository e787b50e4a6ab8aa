/*
 * Sends one file as a multipart/form-data POST over HTTPS and returns the response body as text.
 * The caller's key=value&key=value string is turned into HTTP request headers, not form fields,
 * and the byte array becomes the single form part. A null return means the server answered with a
 * status other than 200 or the request threw. Only failures while closing the streams propagate as
 * IOException.
 */
package kr.pelvomex.k_messenger.util;

import android.net.ParseException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class MultipartUtil {

    public static String multipartRequest(String urlTo, String post, String filefield, String fileName, byte[] src) throws ParseException, IOException {
        HttpsURLConnection conn = null;
        DataOutputStream os = null;
        InputStream is = null;
        String result = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Built from the current time inside asterisks; the file bytes must not contain this text,
        // since it marks where the part ends.
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";

        try {
            URL url = new URL(urlTo);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            // Connecting and reading each give up after 5 seconds.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );

            String[] posts = post.split("&");
            int max = posts.length;
            for (int i=0; i < max; i++) {
                // Each pair needs an '=': without one, indexing postVars[1] throws, the catch
                // below logs it and null is returned; text after a second '=' is dropped.
                String[] postVars = posts[i].split("=");
                conn.setRequestProperty( postVars[0], postVars[1] );
            }

            os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(twoHyphens + boundary + lineEnd);
            // The file name is URL-encoded, so for example a space is sent as '+'.
            os.writeBytes("Content-Disposition: form-data; name=\""+ filefield + "\"; filename=\"" + URLEncoder.encode(fileName,"UTF-8") +"\"" + lineEnd);
            os.writeBytes("Content-Type: image/jpeg" + lineEnd);
            os.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            os.writeBytes(lineEnd);

            os.write(src, 0, src.length);
            // The data is followed by CRLF and then the closing boundary, which ends with an extra
            // "--".
            os.writeBytes(lineEnd);
            os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            os.flush();

            conn.connect();
            // Reading the status code waits for the server; only 200 leads to reading a body.
            int serverResponseCode = conn.getResponseCode();
            // finished uploading, now we try to read the result:
            if (serverResponseCode == 200) {
                is = conn.getInputStream();
                result = convertStreamToString(is);
                Log.d("MultipartUtil", "multipartRequest (line 103): result = "+result);
            } else {
                Log.e("MultipartUtil", "multipartRequest (line 104): error code = "+serverResponseCode);
            }
        } catch ( Exception e ) {
            Log.e("MultipartRequest","Multipart Form Upload Error");
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
        return result;
    }

    /**
     * readLine strips line terminators and the lines are appended with no separator, so a
     * multi-line body comes back as one line; a read error yields null, and the given stream is
     * closed here in every case.
     */
    private static String convertStreamToString (InputStream is) {
        BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

        } catch ( IOException e ) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();

            } catch ( IOException e ) {
                e.printStackTrace();

            }
        }

        return sb.toString();
    }
}
