package renlario.client.commmanager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpTransport implements RequestSender {

    private DefaultHttpClient client = null;

    public HttpTransport() {
        client = (DefaultHttpClient) createHttpClient();
        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    @Override
    public void send(Request request) {
        if (request.postData == null) {
            executeGet(request);
        }
        else {
            executePost(request);
        }
    }

    public void executeGet(Request request) {
        String bufferString = "";
        try {
            HttpGet getHRequest = new HttpGet(request.url);
            HttpResponse response = client.execute(getHRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream entity = response.getEntity().getContent();
                InputStreamReader inReader = new InputStreamReader(entity);

                BufferedReader buReader = new BufferedReader(inReader);
                String tmpString = "";
                while ((tmpString = buReader.readLine()) != null) {
                    bufferString += tmpString;
                }

                if (buReader != null) {
                    buReader.close();
                }
                if (inReader != null) {
                    inReader.close();
                }
                request.success = true;
                request.response = bufferString;
                request.errorMessage = "";
            }
            else {
                request.success = false;
                request.errorMessage = response.getStatusLine().toString();
                Log.e("HttpProvider", "Transaction error status code = " + response.getStatusLine().getStatusCode() + " error = " + request.errorMessage);
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            }
        }
        catch (ConnectTimeoutException ctio) {
            request.success = false;
            request.errorMessage = "Time Out Exception";
            Log.e("HttpProvider", "Http get operation connect timed out");
        }
        catch (SocketTimeoutException stxc) {
            request.success = false;
            request.errorMessage = "Time Out Exception";
            Log.e("HttpProvider", "Http get operation socket timed out");
        }
        catch (Exception e) {
            e.printStackTrace();
            request.success = false;
            Class cause = e.getClass();
            if (cause == null) {
                request.errorMessage = "Unknown cause";
            }
            else {
                request.errorMessage = cause.toString();
            }
            request.errorMessage += " - " + e.getMessage();
        }
    }

    /**
     * executes http post operation to send data
     * 
     * @param request
     *            the request data object
     */
    public void executePost(Request request) {
        URL finalUrl = null;
        HttpURLConnection con = null;

        String bufferedString = "";

        try {
            finalUrl = new URL(request.url);
            if (finalUrl == null) {
                return;
            }
        }
        catch (MalformedURLException urlex) {
            urlex.printStackTrace();
            request.success = false;
            request.errorMessage = urlex.getMessage();
            return;
        }
        try {
            con = (HttpsURLConnection) finalUrl.openConnection();
            if (request.postData != null) {
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String length = Integer.toString((((String) request.postData).getBytes().length));
                con.setRequestProperty("Content-Length", "" + length);
                con.setRequestProperty("Content-Language", "en-US");
                con.setUseCaches(false);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setConnectTimeout(20000);
                con.setReadTimeout(20000);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());

                wr.write(((String) request.postData).getBytes());
                wr.flush();
                wr.close();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String tmpString = "";
            while ((tmpString = br.readLine()) != null) {
                bufferedString += tmpString;
            }

            br.close();
            con.disconnect();

            request.success = true;
            request.response = bufferedString;
            request.errorMessage = "";
        }
        catch (ConnectTimeoutException ctio) {
            request.success = false;
            request.errorMessage = "Time Out Exception";
            Log.e("HttpProvider", "Http post operation connect timed out");
        }
        catch (SocketTimeoutException stxc) {
            request.success = false;
            request.errorMessage = "Time Out Exception";
            Log.e("HttpProvider", "Http post operation socket timed out");
        }
        catch (Exception e) {
            e.printStackTrace();
            request.success = false;
            request.errorMessage = e.getMessage();
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private BasicHttpParams params;

    /**
     * creates the default http client with setup parameters
     * 
     * @return HttpClient the created client with set up parameters
     */
    public HttpClient createHttpClient() { 
    	HttpClient ret = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory sf = new TlsSocketFactory(this, trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, 20000);
            HttpConnectionParams.setSoTimeout(params, 20000);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            ret = new DefaultHttpClient(ccm, params);
        }
        catch (Exception e) {
            ret = new DefaultHttpClient();
        }

        return ret;
    }
}
