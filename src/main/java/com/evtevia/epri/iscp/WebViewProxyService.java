/*
 * Wraps a native local proxy as a single shared instance and tracks its state in psStatus. Start
 * moves the state to psStart, then to psRunning or psStoped depending on the native result; stop
 * stops the native side, sends a request to the local proxy's config page and marks the state
 * stopped.
 */
package com.evtevia.epri.iscp;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class WebViewProxyService{
    static{
        // The native library must be loaded before any native method on this class is called.
        System.loadLibrary("ProxyService");
    }
    public static int psStart = 1;
    public static int psRunning = 2;
    public static int psStoped = 0;
    private static WebViewProxyService instance = new WebViewProxyService();
    private int psStatus = psStoped;
    
    private native int polipoproxyStart();
    private native void polipoproxySetAcl(String acl);
    private native void polipoproxyStop();

    private WebViewProxyService(){ 
    }
    
    public static synchronized WebViewProxyService getInstance(){
        return instance;
    }
    
    public int getProxyServiceStatus(){
        return psStatus;
    }
    
    public synchronized int  webViewProxyServiceStart(ProxySocketImplFactory mSocketFactory){
        psStatus = psStart;
        int ret = polipoproxyStart();
        // Zero from the native start means running; any other value resets to stopped and is
        // returned to the caller.
        psStatus = ret == 0 ? psRunning : psStoped;
        return ret;
    }
    public  void webViewProxySetAcl( String acl){
        polipoproxySetAcl(acl);
    }
    public void webViewProxyServiceStop(){
        
        //already stoped, return directly
        if(psStatus == psStoped){
            return;
        }
        
        // Native stop runs first, then a GET to the proxy's config page on localhost port 8123.
        polipoproxyStop();
        
        URL url = null;
        try {
            url = new URL("http://localhost:8123/polipo/config?");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            conn.setRequestMethod("GET");
            
        } catch (ProtocolException e) {
            e.printStackTrace();
        }  
        conn.setDoInput(true);
        try {
            conn.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays 0 when no response code could be read, so a logged 0 means the request failed.
        int rspCode = 0;
        try {
            rspCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("WebViewProxyService", "response code: " + rspCode);
        conn.disconnect();
        // Marked stopped only at the end, so a later stop call returns early at the status check.
        psStatus = psStoped;
    }


}
