/*
 * Produces a device identifier string in UUID form. getUDID(Context) first asks UdidUtil for a
 * stored identifier when both storage permissions are granted, and otherwise falls back to
 * createUDID, which hashes build fields and the Android ID into a name-based UUID. The
 * five-argument getUDID applies the same hashing to values the caller supplies, so equal inputs
 * give the same result on either path.
 */
package com.evtevia.epri.iscp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.evtevia.epri.iscp.util.UdidUtil;

import java.util.UUID;

public class DeviceIdUtils {
    /**
     * 根据设备信息生成设备id(udid)
     *
     * @param mContext 上下文对象
     * @return udid
     */
    public static String createUDID(Context mContext) {
        if (mContext == null) {
            return "";
        }
        String uid = "";
        String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Inputs are joined with "-" in the order model, brand, serial, an empty fourth segment,
        // Android ID, e.g. "M-B-S--A"; changing the order or separator changes every identifier
        // produced.
        String device_id = String.format("%s-%s-%s-%s-%s", Build.MODEL,
                Build.BRAND, Build.SERIAL, uid, androidId);
        // nameUUIDFromBytes gives an MD5-based (version 3) UUID, so identical input strings always
        // map to the same 36-character result.
        UUID dev_uuid = UUID.nameUUIDFromBytes(device_id.getBytes());
        return dev_uuid.toString();
    }

    /**
     * 根据传入的设备信息生成设备id(udid)
     *
     * @param mContext 上下文对象
     * @return udid
     */
    public static String getUDID(Context mContext , String deviceModel , String deviceBrand, String serial, String androidId) {
        if (mContext == null) {
            return "";
        }
        String uid = "";
        String device_id = "";
        // An exception while formatting or hashing falls through to the empty-string return below.
        try {
                device_id = String.format("%s-%s-%s-%s-%s", deviceModel,
                        deviceBrand, serial, uid, androidId);
                UUID dev_uuid = UUID.nameUUIDFromBytes(device_id.getBytes());
                return dev_uuid.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取设备id(udid)
     * 1. 如果已获得外部存储读写权限，则通过UdidUtil读取稳定的udid
     * 2. 如果未读取到，则根据设备版本信息及序列号信息生成唯一标识串
     *
     * @param mContext 上下文对象
     * @return udid
     */
    public static String getUDID(Context mContext) {
        String mUdid = "";
        try {
            boolean bHasSdcardPermission = false;
            // Below Android M there is no runtime permission check here, so both storage
            // permissions are treated as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bHasSdcardPermission = (PackageManager.PERMISSION_GRANTED ==
                        mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
                        && (PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission
                        (Manifest.permission.WRITE_EXTERNAL_STORAGE));
            } else {
                bHasSdcardPermission = true;
            }

            if (bHasSdcardPermission) {
                mUdid = UdidUtil.getStableUdid(mContext);
            }
            // Covers both a missing permission and UdidUtil returning nothing; an exception
            // anywhere, including one from a null context, leaves the empty string.
            if (TextUtils.isEmpty(mUdid)) {
                mUdid = createUDID(mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mUdid;
    }
}
