/*
 * Delivers one finished analytics session on a worker thread. The session is appended to any
 * backlog left in the cache file by earlier failures, and the whole array is gzipped once. If the
 * device is online the bytes are posted as JSON, and a 200 reply deletes the backlog file. With no
 * network, another status or an I/O error, the same bytes are written over that file for the next
 * session to pick up.
 */
package mobilepayment;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import payment.lib.UrlUtil;
import payment.lib.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SessionSender implements Runnable
{

    /**
     * Directory holding the backlog file named by Statistics.sessionFileName.
     */
    final File cacheDir;

    final JSONObject session;

    final Context context;

    SessionSender(File cacheDir, JSONObject session, Context context)
    {

        this.cacheDir = cacheDir;

        this.session = session;

        this.context = context;
    }

    @Override
    public void run()
    {
        byte[] dataToSend;

        JSONArray savedStatistics;

        // Checked once up front; the same flag later decides whether a successful send must delete
        // the file.
        boolean savedStatisticsExist = (new File(cacheDir, Statistics.sessionFileName)).exists();


        try {
            if (savedStatisticsExist) {
                savedStatistics = Statistics.loadSavedStatistics(new File(cacheDir, Statistics.sessionFileName));
            } else {
                savedStatistics = new JSONArray();
            }

            // The new session goes last, keeping the array oldest-first, which is the order
            // loadSavedStatistics relies on when it drops index 0.
            savedStatistics.put(savedStatistics.length(), session);

            // Compressing before the network check lets the same bytes be either posted or saved,
            // and the saved form is exactly what loadSavedStatistics decompresses.
            dataToSend = Statistics.compress(savedStatistics.toString());
        } catch (JSONException e) {
            Logger.debug.error("Statistics: Exception while creating final JSON");
            // On either failure the session is dropped and the backlog file is left as it was.
            return;
        } catch (IOException ioException) {
            Logger.debug.error("Statistics: Exception while compressing final JSON");
            return;
        }


        if (Statistics.isNetworkConnected(context)) {
            Logger.debug.debug("network available, prepare sending");


            // Connection setup is limited to 10 seconds and each socket read to 5 seconds, so a
            // stalled server ends in an IOException, which saves the data.
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            HttpClientParams.setRedirecting(params, true);
            HttpClient client = new DefaultHttpClient(params);

            Uri.Builder uriBuilder = UrlUtil.uriBuilder("https://analytics.example/");
            uriBuilder.appendPath("api");
            uriBuilder.appendPath("v1");
            uriBuilder.appendPath("in-app");
            uriBuilder.appendPath("android.json");
            String uriString = uriBuilder.build().toString();
            Logger.debug.debug("sending analytics session to " + uriString);

            HttpPost post = new HttpPost(uriString);
            // The gzip encoding header matches the body built by Statistics.compress.
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Content-Encoding", "gzip");
            post.setEntity(new ByteArrayEntity(dataToSend));

            try {
                HttpResponse response = client.execute(post);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Logger.debug.debug("Data sent");

                    // A 200 means every saved session went out in this request, so the file can be
                    // removed. Any other status saves them all to disk, as a network error does.
                    if (savedStatisticsExist) {
                        boolean deleted = (new File(cacheDir, Statistics.sessionFileName)).delete();
                        if (!deleted) {
                            Logger.debug.error("Statistics: could not delete data on disk");
                        }
                    }
                } else {
                    Statistics.saveToDisk(dataToSend, cacheDir);
                }
            } catch (IOException e) {
                // Probably network error
                Statistics.saveToDisk(dataToSend, cacheDir);
            } finally {
                // Shutting down the connection manager releases the client's connections whatever
                // the outcome; a new client is built for each run.
                client.getConnectionManager().shutdown();
            }
        } else { // No network, save data on disk
            Statistics.saveToDisk(dataToSend, cacheDir);
        }
    }
}
