/*
 * Sends one POST with no body to a fixed URL and takes its response entity without reading it. Any
 * exception along the way is shown to the user as a long Toast that includes the exception text.
 */
package com.minelix.sql;

import android.content.Context;
import android.widget.Toast;

import java.sql.Connection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Connect {

    /**
     * Package-private, so only classes in com.minelix.sql can create an instance.
     */
    Connect() {
    }

    public void quaryDB(Context context) {
        Connection conn = null;

        try {
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost("http://db.example");

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            response.getEntity();

        } catch (Exception e) {
            String message = "Cannot connect to database server.\n" + e.toString();
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
            }
        }

    }

}
