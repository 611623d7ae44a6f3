/*
 * Sends a string body as a UTF-8 HTTP POST with Apache HttpClient and returns the response body as
 * text. Each call builds its own client and shuts down its connection manager afterwards, so calls
 * share no connection state. A failure or a non-200 status yields an empty string.
 */
package com.brarovik.faceidentifydemo;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 网络通信
 * 
 */
public class HttpClientHelper
{
    private static final String TAG = "HttpClientHelper";

    /**
     * Post同步请求数据到服务器
     * 
     * @return 服务器返回内容，失败时为空字符串
     */
    public static String sendMsg(String url, String postString)
    {
        Log.d(TAG, "url = " + url + ", body = " + postString);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        // Stays empty unless the status is 200 and the response has an entity.
        String result = "";
        StringEntity entity;
        HttpResponse response;
        try
        {
            entity = new StringEntity(postString, "utf-8");
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
            int statuscode = response.getStatusLine().getStatusCode();
            Log.d(TAG, "connect status! result code is " + statuscode);
            if (statuscode == 200)
            {
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null)
                {
                    // Only logged; it is negative when the server sends no length.
                    long length = httpEntity.getContentLength();
                    result = EntityUtils.toString(httpEntity, "UTF-8");
                    Log.d(TAG, url.substring(25) + "response 长度：= " + length + ",内容 =  " + result);
                }
            }
        }
        catch (Exception e)
        {
            // Encoding, network and read errors end here without rethrowing, so the caller just
            // gets the empty result.
            e.printStackTrace();
        }
        // Reached on both paths, because the catch block does not rethrow.
        httpClient.getConnectionManager().shutdown();
        return result;
    }
}
