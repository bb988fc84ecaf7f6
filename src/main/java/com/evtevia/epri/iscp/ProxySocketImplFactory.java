package com.evtevia.epri.iscp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.dexmaker.stock.ProxyBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class ProxySocketImplFactory implements SocketImplFactory{

    private static String TAG = "ProxySocketImplFactory";

    /**
     * Ordered destination-to-local-port mappings; queryLocalPort scans it and getmAcl serialises
     * it for the proxy service.
     */
    private ArrayList<AclItem> mAcl;
    private Context mContext;
    private ProxySocketImplFactoryCallback mCallback;
    private int mStatus;
    private String path;
    private String mUser;
    private String mAppId;
    /**
     * Only read in Java by the constructor's log line; the value logged is whatever the field
     * holds after newIscpClient returns.
     */
    private long nativeOjbHandle = 0;

    private static ProxySocketImplFactory mSocketFactory;

    public static int kNotConnected = 0;
    public static int kConnecting = 1;
    public static int kConnected = 2;

    static{
        // The library must be loaded before libInit and before the constructor calls
        // newIscpClient.
        System.loadLibrary("iscp-android");
        libInit();
        mSocketFactory = new ProxySocketImplFactory();
    }

    private native static void libInit();

    private native void newIscpClient();
    private native void freeIscpClient();
    private native int connectIscpServer(String ca, String host, String user, String aId);

   public native void disconnectISCPServer() ;
    public void  disconnectIscpServer(){
        if (mSocketFactory==null){
            return ;
        }
        disconnectISCPServer();
    }
    /**
     * Plain TCP reachability probe with a 5000 ms timeout; the socket is closed on both outcomes
     * and errors are only logged.
     */
    public   static boolean isHostConnectable(String host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            return true;
        } catch (Exception e) {
            Log.d(TAG ,e.getMessage());
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                Log.d(TAG ,e.getMessage());
            }
        }
    }
    private static String userName;
    private static String appName = "";
    public    int connectIscpServer(String host, int port , Context context, String appId){
        // Returns 0 at once when the status already reads connected.
        if(mStatus == kConnected){
            return 0;
        }

        // Without a context argument the one stored by init is used, so init must come first on
        // that path.
        if (context == null){
            mUser = DeviceIdUtils.getUDID(mContext);
        }else{
            mUser = DeviceIdUtils.getUDID(context);
        }
        if (TextUtils.isEmpty(mUser)) {
            mUser = "default";
        }
        mAppId=appId;
        Log.d(TAG, "to native connect");
        // Wraps the host in brackets so IPv6 literals keep their colons apart from the port, e.g.
        // "2001:db8::1" and 443 give "[2001:db8::1]:443".
        host="["+host+"]"+":"+port;
        return multiConnectIscpServer(host);
    }

    /**
     * Synchronized so two callers cannot prepare files and start the native client at the same
     * time.
     */
    public synchronized int multiConnectIscpServer(String igs){

        if(mStatus == kConnected){
            return 0;
        }
        GetIpUtil.getInstance().init(mContext);
        int ret = 0;
        Log.d(TAG, "#multiConnectIscpServer");

        // Assets are refreshed into the working directory before the native call, which receives
        // the CA file's absolute path.
        prepareFile("ca.pem");
        prepareFile("client.p12");
        prepareFile("client.p12_enc");
        String caPath = new File(path, "ca.pem").getAbsolutePath();
        Log.d(TAG, "to native multiConnect");
        // The proxy service starts only after a zero native result; the value returned is the
        // native code on failure, otherwise the proxy start code.
        if ((ret = connectIscpServer(caPath, igs, mUser, mAppId))==0){

            ret = WebViewProxyService.getInstance().webViewProxyServiceStart(mSocketFactory);
            Log.d(TAG, "#webViewProxyServiceStart :" + ret);
        }
        return ret;
    }

    public synchronized String getmAcl()
    {
        String aclList = "";

        for (AclItem item : mAcl) {
            aclList = aclList + item.mAddr1 + ":" + item.mPort1 + "|" + item.mPort2 + ";";
        }

        return aclList;
    }

    @Deprecated
    public static synchronized ProxySocketImplFactory getInstance(){
        return mSocketFactory;
    }

    /**
     * Starts with an empty ACL and not-connected status, then creates the native client object.
     */
    public ProxySocketImplFactory() {
        mAcl = new ArrayList<AclItem>();
        mStatus = ProxySocketImplFactory.kNotConnected;

        newIscpClient();
        Log.d(TAG, "#newIscpClient" +  nativeOjbHandle);
    }

    protected void finalize()
    {
        // Releases the native client when the instance is garbage-collected.
        freeIscpClient();
    }


    public void init(Context context, ProxySocketImplFactoryCallback callback){
        mContext = context;
        mCallback = callback;
        path = mContext.getFilesDir().getAbsolutePath() + File.separator + "iscp_ipv6";
        // Builds one proxy impl right away, so the generated class is cached under path before any
        // socket needs it; the returned object is discarded.
        createSocketImpl();
    }

    @Override
    public SocketImpl createSocketImpl(){
        Log.d(TAG, "#createSocketImpl");
        try{
            Class<?> superclass = Class.forName("java.net.PlainSocketImpl");
            // dexmaker generates a subclass of PlainSocketImpl at run time and writes its dex into
            // path, so init must have set path; every method call on the result goes to
            // ConnectInvocationHandler. Any failure returns null.
            return (SocketImpl) ProxyBuilder.forClass(superclass).
                    dexCache(new File(path)).
                    handler(new ConnectInvocationHandler()).
                    build();

        }catch (Exception ex){
            Log.e(TAG, "createSocketImpl", ex);
            return null;
        }
    }


    private class ConnectInvocationHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Log.d(TAG, "invoke: method=" + method);
            // Only connect is intercepted; every other method runs the platform implementation
            // unchanged.
            if ("connect".equals(method.getName())) {
                return invokeConnect(proxy, method, args);
            }
            return ProxyBuilder.callSuper(proxy, method, args);
        }

        private Object invokeConnect(Object proxy, Method method, Object[] args) throws Throwable{
            InetAddress addr = null;
            int port = 0;

            // Handles the three connect shapes: (InetAddress, port), (SocketAddress, timeout) and
            // (String host, port); in the SocketAddress case args[1] is the timeout and is left as
            // it is.
            if (args[0] instanceof InetAddress) {
                addr = (InetAddress) args[0];
                port = (int) args[1];
            } else if (args[0] instanceof SocketAddress){
                InetSocketAddress sockAddr = (InetSocketAddress) args[0];
                addr = sockAddr.getAddress();
                port = sockAddr.getPort();
            } else {
                addr = InetAddress.getByName((String) args[0]);
                port = (int) args[1];
            }

            int localPort = queryLocalPort(addr, port);
            // No ACL match means the connection goes to the original destination.
            if( localPort < 0){
                return ProxyBuilder.callSuper(proxy, method, args);
            }
            if (args[0] instanceof InetAddress) {
                args[0] = InetAddress.getByName("127.0.0.1");
                args[1] = localPort;
            } else if (args[0] instanceof SocketAddress){
                args[0] = new InetSocketAddress("127.0.0.1",localPort);
            } else {
                args[0] = "127.0.0.1";
                args[1] = localPort;
            }

            return ProxyBuilder.callSuper(proxy, method, args);
        }
    }

    public int queryLocalPort(InetAddress addr, int port)
    {
        // Linear scan in insertion order, so with duplicate address and port pairs the earliest
        // entry wins; -1 signals no mapping.
        for (AclItem aclItem : mAcl) {
            if (aclItem.mAddr1.equals(addr) && port == aclItem.mPort1) {
                return aclItem.mPort2;
            }
        }
        return -1;
    }

    public void onAclItem(String addr1, int port1, String addr2, int port2)
    {
        AclItem aclItem = new AclItem();
        try {
            // A name that cannot be resolved drops the entry without any notice; mAddr2 is fixed
            // to loopback.
            aclItem.mAddr1 = InetAddress.getByName(addr1);
            aclItem.mAddr2 = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException ex){
            return;
        }
        aclItem.mPort1 = port1;
        aclItem.mPort2 = port2;
        mAcl.add(aclItem);
        Log.d(TAG, "onAclItem: " +
                "ip=" + aclItem.mAddr1 +
                " ip2= " + aclItem.mAddr2 +
                " port=" + aclItem.mPort1 +
                " eport=" + aclItem.mPort2
       );

        // After every addition the whole list is serialised again and pushed to the proxy service.
        WebViewProxyService.getInstance().webViewProxySetAcl(getmAcl());
    }

    public void onLog(String msg){
        Log.d(TAG, "onLog: " + msg);
        // Messages are always logged, and forwarded only when init supplied a callback.
        if (mCallback != null)
            mCallback.onIscpLog(msg);
    }

    public void onStop()
    {
        Log.d(TAG, "onStop");
        mStatus = kNotConnected;

        if (mCallback != null)
            mCallback.onIscpStop();

        // Clearing the ACL makes later connects bypass the tunnel until new entries arrive.
        mAcl.clear();
        WebViewProxyService.getInstance().webViewProxyServiceStop();
        Log.d(TAG, "webViewProxyServiceStop");
    }

    public int getStatus(){
        return mStatus;
    }

    private void prepareFile(String filename){
        Log.d(TAG, "#prepareFile");
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File target_file = new File(path, filename);
        boolean need_overwrite = false;
        try {
            
            // Compares the asset and the existing copy in 4 KB chunks; a differing read length or
            // buffer content marks the file for rewrite, and the loop ends when neither stream
            // returns data.
            if (target_file.exists()) {
                InputStream in = mContext.getAssets().open(filename);

                FileInputStream fin = new FileInputStream(target_file);

                byte[] bufa = new byte[4*1024];
                byte[] bufb = new byte[4*1024];

                while (true) {
                    int len_a = in.read(bufa);
                    int len_b = fin.read(bufb);
                    if (len_a <= 0 && len_b <= 0) {
                        break;
                    }
                    if (len_a != len_b ||
                        !Arrays.equals(bufa, bufb)) {
                        need_overwrite = true;
                        break;
                    }
                }

                fin.close();
                in.close();

                if (false == need_overwrite) {
                    return;
                }

                // A failed delete is only logged; the copy below still opens the file for writing.
                if (target_file.delete() != true) {
                    Log.e(TAG, "Can't delete old '" + filename + "' file.");
                }

            }
        } catch (IOException ex) {

            Log.e(TAG, ex.getMessage());
            ex.printStackTrace();
            // keep the existing file unless a difference was already found
            if (false == need_overwrite) {
                return;
            }
        }

        // Reached when the file is absent or found to differ; copies the asset in 4 KB chunks
        // until read returns no more data.
        try{
            InputStream in = mContext.getAssets().open(filename);
            FileOutputStream out = new FileOutputStream(target_file);
            byte[] buf = new byte[4*1024];
            while(true){
                int count = in.read(buf);
                if (count <= 0){
                    break;
                }
                out.write(buf, 0, count);
            }
            out.close();
            in.close();
        }
        catch(IOException ex) {
            Log.e(TAG, ex.getMessage());
            ex.printStackTrace();
        }
    }
    private String getInfo() {
        // Builds a comma-separated key=value line of outer and local IPv4/IPv6 addresses, app
        // label and user name.
        String outNetIp =  GetIpUtil.getInstance().getOutNetIpv4();
        String outNetIpv6 =  GetIpUtil.getInstance().getOutNetIpv6();
        String localIp =  GetIpUtil.getInstance().getLocalIpv4();
        String localIpv6 =   GetIpUtil.getInstance().getLocalIpv6();

        String info = new StringBuilder().
                append("outNetIp=").append(outNetIp).
                append(",").append("outNetIpv6=").append(outNetIpv6).
                append(",").append("localIp=").append(localIp).
                append(",").append("localIpv6=").append(localIpv6).
                append(",").append("appName=").append(getAppName()).
                append(",").append("userName=").append(userName)
                .toString();

            Log.e(TAG, info);
        return info;
    }
    private String getAppName() {
        // The label is cached in a static field; it is looked up only while a context exists and
        // the cache is empty, so a failed lookup is tried again on the next call.
        if (mContext != null && TextUtils.isEmpty(appName)) {
            try {
                PackageManager packageManager = mContext.getPackageManager();
                appName = String.valueOf(packageManager.
                        getApplicationLabel(mContext.getApplicationInfo()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return appName;
        }
        return appName;
    }
}
