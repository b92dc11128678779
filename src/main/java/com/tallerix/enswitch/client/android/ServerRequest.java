/*
 * Builds a GET URL from the server address and credentials stored in default shared preferences,
 * plus the added parameters, then opens it and parses the reply as an XML DOM document. Callers
 * create one instance, call addParam for each value, then call send. Instead of throwing, send
 * returns a document with one action element whose status is empty and whose message holds the
 * error text. ResponseHelper.checkResponse shows that text as a plain message.
 */
package com.tallerix.enswitch.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nomado.nnumber.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

// support class to perform requests to server
public class ServerRequest {
    private Context context = null;
    private SharedPreferences prefs = null;
    private Resources resources = null;

    /**
     * When non-empty, this is appended after the stored server URL in place of the default
     * api/client/ path.
     */
    private String path = "";

    private DocumentBuilderFactory factory = null;
    private DocumentBuilder builder = null;

    private HashMap<String,String> params = null;

    /**
     * Uses builder, which send creates first, so this may only be called from within send.
     */
    private Document errorDocument(String message) {
        Document d = builder.newDocument();

        Element action = d.createElement("action");

        action.setAttribute("status","");
        action.setAttribute("message", message);
        d.appendChild(action);

        return d;
    }

    public ServerRequest(Context aContext) {
        context = aContext;
        resources = context.getResources();

        params = new HashMap<String,String>();
    }

    public ServerRequest(Context aContext, String aPath) {
        context = aContext;
        path = aPath;

        resources = context.getResources();

        params = new HashMap<String,String>();
    }

    public Document send() {
        Document d;

        try {
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String sURL = prefs.getString("url","");
            // The URL, username and password must each be set in preferences. An empty value
            // returns an error document without any network access.
            if (sURL.length() == 0) {
                return errorDocument(resources.getString(R.string.no_server_url));
            }
            String sUsername = prefs.getString("username","");
            if (sUsername.length() == 0) {
                return errorDocument(resources.getString(R.string.no_server_username));
            }
            String sPassword = prefs.getString("password","");
            if (sPassword.length() == 0) {
                return errorDocument(resources.getString(R.string.no_server_password));
            }

            StringBuffer url = new StringBuffer();
            url.append(sURL);
            // Only this exact stored URL gets the fixed script path. Any other URL gets path or
            // the default, appended directly with no separator added.
            if (sURL.equals("http://server.example/")) {
                url.append("cgi-bin/xml.pl");
            }
            else if (!path.equals("")){
                url.append(path);
            }
            else {
                url.append("api/client/");
            }

            url.append("?username="+ URLEncoder.encode(sUsername,"UTF-8"));
            url.append(";password="+URLEncoder.encode(sPassword,"UTF-8"));

            // HashMap iteration order is unspecified, so the parameters may come in any order
            // after the credentials.
            for (Map.Entry<String,String> param : params.entrySet()) {
                url.append(";"+URLEncoder.encode(param.getKey(),"UTF-8")+"="+URLEncoder.encode(param.getValue(),"UTF-8"));
            }

            URL theURL = new URL(url.toString());

            URLConnection conn = theURL.openConnection();

            // The stream is closed once parsed, so no connection is left open.
            try (InputStream in = conn.getInputStream()) {
                d = builder.parse(in);
            }
        }
        catch(IOException e) {
            Log.d("EnswitchClient", "ServerTask.invoke() unable to connect to server: " + e.getMessage());

            d = errorDocument(resources.getString(R.string.server_unable_to_connect));
        }
        catch(SAXException e) {
            Log.d("EnswitchClient", "ServerTask.invoke() XML parse error: " + e.getMessage());

            d = errorDocument(resources.getString(R.string.server_response_invalid) + " " + e.getMessage());
        }
        catch(ParserConfigurationException e) {
            Log.d("EnswitchClient", "ServerTask.invoke() parser configuration error: " + e.getMessage());

            d = errorDocument(resources.getString(R.string.server_response_invalid) + " " + e.getMessage());
        }

        return d;
    }

    /**
     * A null value is stored as an empty string, so the encoder in send never gets null. Adding a
     * key again replaces its earlier value.
     */
    public void addParam(String key, String value) {
        if (value==null) {
            params.put(key, "");
        }
        else {
            params.put(key, value);
        }
    }
}
