/*
 * Returns a device UDID that stays the same across calls by keeping it on the SD card.
 * getStableUdid first reads a saved UDID file. If that file is absent, it rebuilds the UDID from a
 * saved JSON of device fields. If neither yields a value, it computes one from the current Build
 * fields and ANDROID_ID and rewrites both files. As a last resort it asks
 * DeviceIdUtils.createUDID.
 */
package com.evtevia.epri.iscp.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.evtevia.epri.iscp.DeviceIdUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将设备UDID及生成它所用的设备信息保存在SD卡上，以便之后取回同一个UDID
 */
public class UdidUtil {




    public static String getStableUdid(Context context) {


        String sdcardPath=PathUtil.getSdcardPath();

        // The UDID file and the config directory are dot-named entries directly under the SD card
        // path, and the config JSON sits inside that directory.
        String udidSavePath=sdcardPath+"/"+".emmid";

        String udidCfgDirPath=sdcardPath+"/"+".sgri";

        String udidCfgPath=udidCfgDirPath+"/"+"udidcfg";

        final File udidSaveFile=new File(udidSavePath);

        final File udidCfgDirFile=new File(udidCfgDirPath);

        final File udidCfgFile=new File(udidCfgPath);

        String mUdid = "";
        Log.i("UdidUtil","sdcardPath : "+sdcardPath);
        // With no SD card path, every file step is skipped and only the fallback at the end can
        // produce a value.
        if (!"".equals(sdcardPath)) {

            if(udidSaveFile.exists()){

                // A saved UDID is returned as read, without checking it against the current
                // device.
                mUdid= FileOperate.readFileExclusive(udidSavePath);

            }else{
                if(udidCfgFile.exists()){

                    // 根据保存的设备信息重新生成UDID
                    String udidCfgJson=FileOperate.readFileExclusive(udidCfgPath);

                    // A JSON error leaves mUdid empty, so the block below computes a fresh UDID.
                    // An IO error after getUDID keeps the rebuilt value.
                    try {
                        JSONObject uuidCfgJsonObject=new JSONObject(udidCfgJson);
                        String model=uuidCfgJsonObject.getString("model");
                        String brand=uuidCfgJsonObject.getString("brand");
                        String serial=uuidCfgJsonObject.getString("serial");
                        String android_id=uuidCfgJsonObject.getString("android_id");

                        mUdid=DeviceIdUtils.getUDID(context,model,brand,serial,android_id);

                        udidSaveFile.createNewFile();

                        FileOperate.appendFile(udidSavePath,mUdid);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            if("".equals(mUdid)){

                String model=android.os.Build.MODEL;
                String brand=android.os.Build.BRAND;
                String serial=android.os.Build.SERIAL;
                String android_id=Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID) ;

                mUdid=  DeviceIdUtils.getUDID(context, model, brand,serial,android_id);

                // Both files are deleted and then recreated, so the writes below go into new files
                // and the saved UDID stays in step with the config it came from.
                if(udidSaveFile.exists())
                {
                    udidSaveFile.delete();
                }

                if(udidCfgFile.exists())
                {
                    udidCfgFile.delete();
                }

                try {

                    udidSaveFile.createNewFile();

                    FileOperate.appendFile(udidSavePath,mUdid);

                    // The directory must exist before the config file can be created inside it.
                    if(!udidCfgDirFile.exists()){
                        udidCfgDirFile.mkdir();
                    }

                    udidCfgFile.createNewFile();

                    // The same four keys read during the rebuild are written here. A later call
                    // can then rebuild an identical UDID if only the UDID file is lost.
                    JSONObject uuidCfgJsonObject=new JSONObject();
                    uuidCfgJsonObject.put("model",model);
                    uuidCfgJsonObject.put("brand",brand);
                    uuidCfgJsonObject.put("serial",serial);
                    uuidCfgJsonObject.put("android_id",android_id);

                    String udidCfgJson=uuidCfgJsonObject.toString();

                    FileOperate.appendFile(udidCfgPath,udidCfgJson);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // TextUtils.isEmpty also covers null, so this fallback runs whenever the steps above yield
        // nothing. Its result is not written to disk.
        if (TextUtils.isEmpty(mUdid)) {
            mUdid = DeviceIdUtils.createUDID(context);
        }

        return mUdid;
    }
}
