package com.lorbera.workflowtogo.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Class for executing requests to WorkflowToGo backbone and designer APIs
 */
public class WorkflowToGoAPI {

    /**
     * Base URL
     */
    public static final String mServerUrl = System.getProperty("workflowtogo.url", "https://main.example/");

    private HttpClient mHttpClient;
    private HttpResponse mHttpResponse;
    private HttpEntity mHttpEntity;

    /**
     * URL consts
     */
    private static final String mBackboneApiUrl = mServerUrl + "backbone/api/v3/";
    private static final String mWorkflowToGoApi = mServerUrl + "workflowtogo/api/v3/";
    private static final String mObserverApi = System.getProperty("workflowtogo.url", "https://records.example/") + "api/v1/";

    private static final String mGetOrganizationsUrl = mBackboneApiUrl + "organizations.json?udid=%s";
    private static final String mPostOrganizationDevUrl = mBackboneApiUrl + "organizations/%s/devices";
    private static final String mUpdateDeviceInfoUrl = mBackboneApiUrl + "organizations/%s/devices/%s.json";
    private static final String mDelOrganizationDevUrl = mBackboneApiUrl + "organizations/%s/devices/%s";
    private static final String mGetIntegrationsUrl = mBackboneApiUrl + "integrations.json?uoid=%s&udid=%s";
    private static final String mGetNewsUrl = mBackboneApiUrl + "news%s?app=%s&language=%s";
    private static final String mGetRolesUrl = mWorkflowToGoApi + "roles.json?uoid=%s&udid=%s";
    private static final String mGetTagUrl = mWorkflowToGoApi + "tags/%s.json?uoid=%s&udid=%s&rid=%s";
    private static final String mGetTogoUrl = mWorkflowToGoApi + "togos.json?uoid=%s&udid=%s&rid=%s";
    private static final String mGetBeaconsUrl = mWorkflowToGoApi + "beacons.json?udid=%s&uoid=%s&rid=%s";
    private static final String mCheckBeaconUpdateUrl = mWorkflowToGoApi + "beacons/%s.json?udid=%s&uoid=%s&rid=%s&version=%s&major=%s&minor=%s";
    private static final String mCheckTogoUpdate = mWorkflowToGoApi + "togos/%s.json?uoid=%s&udid=%s&rid=%s&version=%s";

    private static final String mGetLogEntriesUrl = mObserverApi + "entries.json?uoid=%s&udid=%s";
    private static final String mGetLogEntryData = mObserverApi + "entries/%s.json?uoid=%s&udid=%s";
    private static final String mCreateLogEntryUrl = mObserverApi + "entries.json?uoid=%s&udid=%s&workflow_id=%s";
    private static final String mUpdateLogEntryUrl = mObserverApi + "entries/%s.json?uoid=%s&udid=%s";
    private static final String mDeleteLogEntryUrl = mObserverApi + "entries/%s.json?udid=%s&uoid=%s";


    public WorkflowToGoAPI() {
        //set the connection parameters
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParameters, 8000);
        HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);

        mHttpClient = wrapClient(new DefaultHttpClient(httpParameters));
    }

    /**
     * Each request clears mHttpResponse before it executes, so one that fails reports -1 and not
     * the status of an earlier request on this instance.
     */
    private int getResponseCode() {
        return (mHttpResponse != null) ? mHttpResponse.getStatusLine().getStatusCode() : -1;
    }

    /**
     * Reads data from InputStream and converts it to String
     *
     * @param is http response without response code
     * @return Server response
     */
    private String convertResponseToString(InputStream is) {
        String s = null;
        String line;
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(is));
            while ((line = bf.readLine()) != null) {
                sb.append(line + "\n");
            }
            bf.close();
            s = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Executes http GET request and returns String with response
     *
     * @param mHttpGet request to execute
     * @return Server response in String
     */
    private String makeRequest(HttpGet mHttpGet) {
        String s;
        try {
            mHttpResponse = null;
            mHttpResponse = mHttpClient.execute(mHttpGet);
            mHttpEntity = mHttpResponse.getEntity();
            if (getResponseCode() == 200 && mHttpEntity != null) {
                InputStream mInputStream = mHttpEntity.getContent();
                s = convertResponseToString(mInputStream);
                mInputStream.close();
                return s;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        s = String.valueOf(getResponseCode());
        return s;
    }

    /**
     * Registers an https scheme that uses the platform's default certificate checks
     *
     * @param base BasicHttpClient
     * @return SSL client
     */
    public static HttpClient wrapClient(HttpClient base) {
        DefaultHttpClient client = null;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // default trust managers of the platform
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new MySSLSocketFactory(ctx);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = base.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            client = new DefaultHttpClient(ccm, base.getParams());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return client;
    }

    //--- Backbone API methods ---//

    /**
     * Sends request to WorkflowToGo backbone API to register new organization device
     *
     * @param uoid     organization Id
     * @param jsonData data in JSON format
     * @return Server response
     */
    public int postOrganizationDevice(int uoid, String jsonData) {
        final String url = String.format(mPostOrganizationDevUrl, uoid);

        HttpPost mHttpPost = new HttpPost(url);
        try {
            StringEntity se = new StringEntity(jsonData, HTTP.UTF_8);
            mHttpPost.setEntity(se);
            mHttpPost.setHeader("Accept", "application/json");
            mHttpPost.setHeader("Content-Type", "application/json");

            mHttpResponse = null;
            mHttpResponse = mHttpClient.execute(mHttpPost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getResponseCode();
    }

    /**
     * Updates organization device info
     *
     * @param uoid     organization Id
     * @param udid     user Id
     * @param jsonData data in JSON format
     * @return Server response
     */
    public int updateUserInfo(int uoid, String udid, String jsonData) {
        final String url = String.format(mUpdateDeviceInfoUrl, uoid, udid);

        HttpPut mHttpPut = new HttpPut(url);
        try {

            StringEntity se = new StringEntity(jsonData, HTTP.UTF_8);
            mHttpPut.setEntity(se);
            mHttpPut.setHeader("Accept", "application/json");
            mHttpPut.setHeader("Content-Type", "application/json");

            mHttpResponse = null;
            mHttpResponse = mHttpClient.execute(mHttpPut);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getResponseCode();
    }

    /**
     * Gets the list of organizations
     *
     * @param udid user Id
     * @return Server response in String
     */
    public String getOrganizations(String udid) {
        final String url = String.format(mGetOrganizationsUrl, udid);
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    /**
     * Gets organization integrations
     *
     * @param uoid organization Id
     * @param udid user Id
     * @return Server response in String
     */
    public String getIntegrations(int uoid, String udid) {
        final String url = String.format(mGetIntegrationsUrl, uoid, udid);
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    /**
     * Checks if the server is reachable
     *
     * @return Server response
     */
    public int checkConnection() {
        HttpGet mHttpGet = new HttpGet(mServerUrl);
        try {
            mHttpResponse = null;
            mHttpResponse = mHttpClient.execute(mHttpGet);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getResponseCode();
    }

    /**
     * Deletes registered from server available organization by given organization Id and user Id
     *
     * @param uoid organization Id
     * @param udid user Id
     * @return Server response
     */
    public int deleteOrganizationDevice(int uoid, String udid) {
        final String url = String.format(mDelOrganizationDevUrl, uoid, udid);
        HttpDelete mHttpDelete = new HttpDelete(url);

        try {
            mHttpResponse = null;
            mHttpResponse = mHttpClient.execute(mHttpDelete);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getResponseCode();
    }

    /**
     * Gets all news for WorkflowToGo
     *
     * @param app            application type
     * @param language       current device language
     * @param inJsonFormat   if true, requests json format, otherwise the default format
     * @return Server response in String
     */
    public String getNews(String app, String language, boolean inJsonFormat) {
        String url;
        if (!inJsonFormat) {
            url = String.format(mGetNewsUrl, "", app, language);
        } else {
            url = String.format(mGetNewsUrl, ".json", app, language);
        }
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    //--- WorklfowToGo designer API methods ---//

    /**
     * Gets the list of roles
     *
     * @param uoid organization Id
     * @param udid user Id
     * @return Server response
     */
    public String getRoles(int uoid, String udid) {
        final String url = String.format(mGetRolesUrl, uoid, udid);
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    /**
     * Gets details for a single tag
     *
     * @param id     tag Id
     * @param uoid   organization Id
     * @param udid   user Id
     * @param rid    role Id
     * @return Server response in String
     */
    public String getTag(String id, int uoid, String udid, int rid) {
        final String url = String.format(mGetTagUrl, id, uoid, udid, rid);
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    /**
     * Gets all togos
     *
     * @param uoid organization Id
     * @param udid user Id
     * @param rid  role Id
     * @return Server response in String
     */
    public String getTogo(int uoid, String udid, int rid) {
        final String url = String.format(mGetTogoUrl, uoid, udid, rid);
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    /**
     * Gathers beacons info
     *
     * @param uoid   organization Id
     * @param udid   user Id
     * @param roleId role Id
     * @return Server response in String
     */
    public String getBeaconsList(int uoid, String udid, int roleId) {
        final String url = String.format(mGetBeaconsUrl, udid, uoid, roleId);
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    /**
     * Checks for updates of a single beacon, identified by its major & minor values
     * along with the current version associated with that beacon
     *
     * @param iden    Beacon ID
     * @param uoid    organization Id
     * @param udid    user Id
     * @param rid     current role id of the user
     * @param version current beacon version
     * @return Server response in String
     */
    public String checkBeaconUpdate(String iden, int uoid, String udid, int rid, int version, String major, String minor) {
        final String url = String.format(mCheckBeaconUpdateUrl, iden, udid, uoid, rid, version, major, minor);
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    /**
     * Checks for separate Togo updates
     *
     * @param wid     togo Id
     * @param uoid    organization Id
     * @param udid    user Id
     * @param rid     current role Id of the user
     * @param version current togo's version
     * @return Server response in String
     */
    public String checkTogoUpdate(int wid, int uoid, String udid, int rid, int version) {
        final String url = String.format(mCheckTogoUpdate, wid, uoid, udid, rid, version);
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    //--- Observer API methods ---//

    /**
     * get all entries for current device from the observer API
     *
     * @param uoid organization Id
     * @param udid user Id
     * @return Server response in String
     */
    public String getEntries(int uoid, String udid) {
        final String url = String.format(mGetLogEntriesUrl, uoid, udid);
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    /**
     * gets the data for specific entry
     *
     * @param uoid organization Id
     * @param udid user Id
     * @param id   entry Id
     * @return Server response in String
     */
    public String getEntryData(int uoid, String udid, int id) {
        final String url = String.format(mGetLogEntryData, id, uoid, udid);
        HttpGet mHttpGet = new HttpGet(url);
        return makeRequest(mHttpGet);
    }

    /**
     * creates new log entry on server
     *
     * @param uoid       organization Id
     * @param udid       user Id
     * @param workflowId wokflow (togo) Id
     * @param jsonData   data describing in JSON format
     * @return Server response in String or server response code (if error occurred)
     */
    public String createLogEntry(int uoid, String udid, int workflowId, String jsonData) {
        final String url = String.format(mCreateLogEntryUrl, uoid, udid, workflowId);
        HttpPost mHttpPost = new HttpPost(url);

        String s;
        try {
            StringEntity se = new StringEntity(jsonData, HTTP.UTF_8);
            mHttpPost.setEntity(se);
            mHttpPost.setHeader(HTTP.CONTENT_ENCODING, HTTP.UTF_8);
            mHttpPost.setHeader("Accept", "application/json");
            mHttpPost.setHeader("Content-type", "application/json");

            mHttpResponse = null;
            mHttpResponse = mHttpClient.execute(mHttpPost);
            mHttpEntity = mHttpResponse.getEntity();

            if (getResponseCode() == 201 && mHttpEntity != null) {
                InputStream mInputStream = mHttpEntity.getContent();
                s = convertResponseToString(mInputStream);
                mInputStream.close();
                return s;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        s = String.valueOf(getResponseCode());
        return s;
    }

    /**
     * updates log entry on server
     *
     * @param entryId  entry Id received after creating new log entry
     * @param uoid     organization Id
     * @param udid     user Id
     * @param jsonData log's data
     * @return Server response in String or server response code (if error occurred)
     */
    public String updateLogEntry(int entryId, int uoid, String udid, String jsonData) {
        final String url = String.format(mUpdateLogEntryUrl, entryId, uoid, udid);
        HttpPut mHttpPut = new HttpPut(url);

        String s;
        try {
            StringEntity se = new StringEntity(jsonData, HTTP.UTF_8);
            mHttpPut.setEntity(se);
            mHttpPut.setHeader(HTTP.CONTENT_ENCODING, HTTP.UTF_8);
            mHttpPut.setHeader("Accept", "application/json");
            mHttpPut.setHeader("Content-type", "application/json");

            mHttpResponse = null;
            mHttpResponse = mHttpClient.execute(mHttpPut);
            mHttpEntity = mHttpResponse.getEntity();

            if (getResponseCode() == 200 && mHttpEntity != null) {
                InputStream mInputStream = mHttpEntity.getContent();
                s = convertResponseToString(mInputStream);
                mInputStream.close();
                return s;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        s = String.valueOf(getResponseCode());
        return s;
    }

    /**
     * deletes log entry from server
     *
     * @param entryId entry Id
     * @param udid    user Id
     * @param uoid    organization Id
     * @return Server response in String or status code in string
     */
    public String deleteLogEntry(int entryId, String udid, int uoid) {
        final String url = String.format(mDeleteLogEntryUrl, entryId, udid, uoid);
        HttpDelete mHttpDelete = new HttpDelete(url);

        String s;
        try {
            mHttpResponse = null;
            mHttpResponse = mHttpClient.execute(mHttpDelete);
            mHttpEntity = mHttpResponse.getEntity();

            if (getResponseCode() == 200 && mHttpEntity != null) {
                InputStream mInputStream = mHttpEntity.getContent();
                s = convertResponseToString(mInputStream);
                mInputStream.close();
                return s;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        s = String.valueOf(getResponseCode());
        return s;
    }

    /**
     * Test request
     *
     * @return Server response
     */
    public String testRequest() {
        HttpClient mHttpClient = new DefaultHttpClient();
        HttpPost mHttpPost = new HttpPost("http://test-server.example:8080/backbone/api/v2/organizations/1025/devices/new.json");
        HttpResponse mHttpResponse;
        HttpEntity mHttpEntity;

        try {
            StringEntity se = new StringEntity("{\"udid\":\"ffe524de1\",\"owner\":\"test@test.org\"}");
            mHttpPost.setEntity(se);
            mHttpPost.setHeader("Accept", "application/json");
            mHttpPost.setHeader("Content-Type", "application/json");
            mHttpResponse = mHttpClient.execute(mHttpPost);
            mHttpEntity = mHttpResponse.getEntity();
            if (mHttpEntity != null) {
                InputStream mInputStream = mHttpEntity.getContent();
                String s = convertResponseToString(mInputStream);
                mInputStream.close();
                return s;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
