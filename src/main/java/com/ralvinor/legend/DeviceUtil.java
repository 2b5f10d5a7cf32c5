/*
 * Gathers device, network, telephony and location facts for the Cocos2d-x game, and
 * getJsonDeviceInfo packs them into one JSON string. The telephony, Wi-Fi and location accessors
 * first check a runtime permission through ReceiverPermissionHelper and return null when it is
 * missing. They also catch exceptions, so one failing system service yields null or a default
 * instead of aborting the snapshot. getJsonDeviceInfo leaves a key out whenever its getter returns
 * null, so readers of the JSON must treat those keys as optional. The no-argument helpers take
 * their context from Cocos2dxActivity.getContext(), so they depend on that context existing when
 * they are called.
 */
package com.ralvinor.legend;

import util.map.ReceiverPermissionHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state beyond what the Android
 * services themselves return.
 */
public class DeviceUtil {
    
    /**
     * Returns the literal string "null", not a Java null, when there is no activity context, which
     * matches the sentinel the two-argument overload uses.
     */
    public static String getCurrentNetType() {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) return "null";
        return getCurrentNetType(context);
    }
    
    /**
     * Keys are filled in a fixed order from the getters below. Only JSONException is caught here,
     * so a runtime exception from a getter without its own catch, such as getAndroidId or
     * getApplicationVersion with a null context, propagates to the caller.
     */
    public static String getJsonDeviceInfo() {
        Context context = Cocos2dxActivity.getContext();
        JSONObject json = new JSONObject();
        
        try {
            // 获取地理位置
            Location location = null;
            // Location needs fine or coarse permission. The network provider's cached fix is tried
            // first and GPS is only the fallback; getLastKnownLocation returns a cached value
            // without asking for a new fix, so the position can be old.
            if (hasLocationPermission(context)) {
                try {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                         locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location == null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                } catch (Exception e) {
                    // 忽略GPS获取失败，不影响其他功能
                }
            }
            
            // Latitude and longitude are written together or not at all.
            if (location != null) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            }
            
            // 设备基本信息
            String platform = getDeviceClass(context);
            // platform is "Emulator", "PAD" or "Mobile", and is absent only when getDeviceClass
            // caught an exception.
            if (platform != null) {
                json.put("platform", platform);
            }
            json.put("os", "ANDROID");
            json.put("osv", Build.VERSION.RELEASE);
            // detailedOsVersion joins the release string and the integer API level in the form
            // "Android <release> (API <level>)".
            json.put("detailedOsVersion", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            
            // 网络和设备ID
            String cla = getCellInfo(context);
            // cla is null only when location permission is missing; a failure inside getCellInfo
            // still yields a string with zero fields.
            if (cla != null) {
                json.put("cla", cla);
            }
            
            // imsi, mac, androidID, lmac (the connected access point's BSSID) and ip are each
            // added only when their getter returned non-null.
            String imsi = getIMSI(context);
            if (imsi != null) {
                json.put("imsi", imsi);
            }
            
            String mac = getMacAddress(context);
            if (mac != null) {
                json.put("mac", mac);
            }
            
            // Android ID
            String androidID = getAndroidId();
            if (androidID != null) {
                json.put("androidID", androidID);
            }
            
            String lmac = getRouterMacAddress(context);
            if (lmac != null) {
                json.put("lmac", lmac);
            }
            
            String ip = getIpAddress(context);
            if (ip != null) {
                json.put("ip", ip);
            }
            
            // 系统信息
            json.put("root", isRooted());
            json.put("deviceType", getDeviceType());
            json.put("systemName", getSystemName());
            json.put("systemVersion", getSystemVersion());
            json.put("applicationVersion", getApplicationVersion());
            json.put("resolution", getResolution(context));
            
            // 运营商信息
            String operators = getOperators(context);
            if (operators != null) {
                json.put("operators", operators);
            }
            
            // 网络类型
            String currentNetType = getCurrentNetType(context);
            // currentNetType is always present, because the getter returns "null", "" or a type
            // label and never a Java null.
            json.put("currentNetType", currentNetType);
            
        } catch (JSONException e) {
            // JSON 构建失败时返回 null
            return null;
        }
        
        return json.toString();
    }
    
    
    /**
     * Maps the subscriber ID's leading five digits to one of three fixed labels, and the prefixes
     * 46000 and 46002 share a label. Any other prefix, a null or empty ID, a missing
     * READ_PHONE_STATE grant or an exception gives null.
     */
    @SuppressLint("MissingPermission")
    public static String getOperators(Context context) {
        // 检查电话状态权限
        if (ReceiverPermissionHelper.checkPermission(context, 
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception thrown by getSubscriberId, such as a SecurityException, lands in the
            // catch below and gives null.
            String subscriberId = tm.getSubscriberId();
            
            if (subscriberId != null && !subscriberId.equals("")) {
                if (subscriberId.startsWith("46000") || subscriberId.startsWith("46002")) {
                    return "\u4e2d\u56fd\u79fb\u52a8";
                } else if (subscriberId.startsWith("46001")) {
                    return "\u4e2d\u56fd\u8054\u901a";
                } else if (subscriberId.startsWith("46003")) {
                    return "\u4e2d\u56fd\u7535\u4fe1";
                }
            }
        } catch (Exception e) {
            // 忽略异常
        }
        
        return null;
    }
    
    /**
     * Returns "wifi", "2g", "3g" or "4g" for recognised networks. The string "null" covers a null
     * context, a missing ACCESS_NETWORK_STATE grant, no connectivity service, no active network or
     * an exception. An empty string covers every other case, for example an ethernet link or a
     * mobile link whose subtype is not listed.
     */
    @SuppressLint("MissingPermission")
    public static String getCurrentNetType(Context context) {
        if (context == null) return "null";
        
        // 检查网络状态权限
        if (ReceiverPermissionHelper.checkPermission(context, 
                Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "null";
        }
        
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return "null";
            
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) return "null";
            
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                // Only the listed subtypes are classified: CDMA counts as 2g and the three EVDO
                // revisions count as 3g.
                int subType = networkInfo.getSubtype();
                if (subType == TelephonyManager.NETWORK_TYPE_GPRS 
                        || subType == TelephonyManager.NETWORK_TYPE_EDGE
                        || subType == TelephonyManager.NETWORK_TYPE_CDMA) {
                    return "2g";
                } else if (subType == TelephonyManager.NETWORK_TYPE_HSDPA 
                        || subType == TelephonyManager.NETWORK_TYPE_UMTS
                        || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                        || subType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                    return "3g";
                } else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
                    return "4g";
                }
            }
        } catch (Exception e) {
            return "null";
        }
        
        return "";
    }
    
    /**
     * Builds "lac:mcc:mnc:cellid" from the serving cell, and returns null only when location
     * permission is missing. Fields that cannot be read stay 0. An exception partway through keeps
     * whatever was already set. For example, a GSM operator string "12345" with no cell location
     * gives "0:123:45:0". Phone types other than GSM and CDMA give "0:0:0:0".
     */
    public static String getCellInfo(Context context) {
        int lac = 0;        // Location Area Code / Network ID for CDMA
        int cellId = 0;     // Cell ID / Base Station ID for CDMA  
        int mcc = 0;        // Mobile Country Code
        int mnc = 0;        // Mobile Network Code / System ID for CDMA
        
        if (!hasLocationPermission(context)) {
            return null;
        }
        
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
            // 判断网络类型 (GSM vs CDMA)
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                // GSM网络
                String networkOperator = telephonyManager.getNetworkOperator();
                if (networkOperator != null && networkOperator.length() > 0) {
                    // The first three characters become mcc and the remainder becomes mnc.
                    // parseInt drops leading zeros, so an mnc of "05" prints as 5. A string
                    // shorter than three characters or with non-digits throws, and the catch below
                    // keeps the zeros.
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    mnc = Integer.parseInt(networkOperator.substring(3));
                }
                
                // A null cell location keeps lac and cellId at 0. A ClassCastException from an
                // unexpected location type is absorbed by the outer catch.
                GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                if (gsmCellLocation != null) {
                    lac = gsmCellLocation.getLac();
                    cellId = gsmCellLocation.getCid();
                }
                
            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // CDMA网络
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
                if (cdmaCellLocation != null) {
                    lac = cdmaCellLocation.getNetworkId();        // 网络ID
                    mnc = cdmaCellLocation.getSystemId();         // 系统ID  
                    cellId = cdmaCellLocation.getBaseStationId(); // 基站ID
                }
                
                // CDMA没有明确的MCC，但可以从网络运营商获取
                String networkOperator = telephonyManager.getNetworkOperator();
                // Only the first three characters are parsed here, so mnc keeps the CDMA system ID
                // rather than the operator suffix.
                if (networkOperator != null && networkOperator.length() >= 3) {
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                }
            }
            
        } catch (Exception e) {
            // 忽略异常，返回默认值
        }
        
        // 格式为 lac:mcc:mnc:cellid
        return lac + ":" + mcc + ":" + mnc + ":" + cellId;
    }
    
    /**
     * Returns the raw subscriber ID. The result is null without READ_PHONE_STATE, when the
     * telephony service is absent, when the ID itself is null, or when the call throws.
     */
    @SuppressLint("MissingPermission")
    public static String getIMSI(Context context) {
        // 检查电话状态权限
        if (ReceiverPermissionHelper.checkPermission(context, 
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getSubscriberId();
            }
        }  catch (Exception e) {
        // 忽略异常
        } 
        
        return null;
    }
    
    public static String getIpAddress(Context context) {
        // 检查WiFi状态权限或位置权限
        if (ReceiverPermissionHelper.checkPermission(context, 
                Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
            && !hasLocationPermission(context)) {
            return null;
        }
        
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // The shift binds tighter than the mask, so each term is (ipAddress >> n) & 0xff.
            // InetAddress.getByName parses a numeric dotted literal without a DNS lookup.
            InetAddress inetAddress = InetAddress.getByName(String.format(Locale.getDefault(),
                "%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                ipAddress >> 24 & 0xff));
            return inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Uses the same permission gate as getIpAddress. Returns whatever WifiInfo.getMacAddress()
     * reports, or null when the permission check fails or an exception is thrown.
     */
    public static String getMacAddress(Context context) {
        // 检查WiFi状态权限或位置权限
        if (ReceiverPermissionHelper.checkPermission(context, 
                Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
            && !hasLocationPermission(context)) {
            return null;
        }
        
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            return info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns the BSSID of the connected access point, which getJsonDeviceInfo stores under lmac.
     * Null comes back when both permissions are missing or an exception is thrown.
     */
    public static String getRouterMacAddress(Context context) {
        // 检查WiFi状态权限或位置权限
        if (ReceiverPermissionHelper.checkPermission(context, 
                Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
            && !hasLocationPermission(context)) {
            return null;
        }
        
        try {  
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            return info.getBSSID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static String getDeviceType() {
        return Build.MODEL;
    }
    
    public static String getSystemName() {
        return Build.VERSION.RELEASE;
    }
    
    public static String getSystemVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }
    
    /**
     * Reports true as soon as a file named su exists in any of the five listed directories. A
     * failing exists() on one path is swallowed, so that path simply counts as having no su.
     */
    public static boolean isRooted() {
        String[] paths = { 
            "/system/bin/", 
            "/system/xbin/", 
            "/system/sbin/", 
            "/sbin/", 
            "/vendor/bin/" 
        };
        try {
            for(int i = 0; i < paths.length; i++) {
                File rootFile = new File(paths[i] + "su");
                try {
                    if (rootFile.exists()) {
                        return true;
                    }
                } catch (Exception e1) {
                    // 忽略异常
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    
    /**
     * Returns the default display's pixel size as "width*height", for example "1080*1920". Null
     * comes back for a null context, a missing window service or any exception.
     */
    public static String getResolution(Context context) {
        if (context == null) return null;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return null;
            
            DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            return outMetrics.widthPixels + "*" + outMetrics.heightPixels;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns "Emulator" when any one of the seven Build checks matches. Otherwise it returns
     * "PAD" when telephony reports no phone radio, and "Mobile" in every other case. An exception,
     * such as one from a null context or a missing telephony service, gives null.
     */
    public static String getDeviceClass(Context context) {
        try {
            String BOARD = Build.BOARD;
            String BOOTLOADER = Build.BOOTLOADER;
            String BRAND = Build.BRAND;
            String DEVICE = Build.DEVICE;
            String HARDWARE = Build.HARDWARE;
            String MODEL = Build.MODEL;
            String PRODUCT = Build.PRODUCT;
            
            if (("unknown".equals(BOARD) ||
                 "unknown".equals(BOOTLOADER) ||
                 "generic".equals(BRAND) ||
                 "generic".equals(DEVICE) ||
                 "sdk".equals(MODEL) ||
                 "sdk".equals(PRODUCT) ||
                 "goldfish".equals(HARDWARE))) {
                return "Emulator";
            } else {
                return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? "PAD" : "Mobile";
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    
    /**
     * 检查是否有精确或粗略位置权限
     */
    public static boolean hasLocationPermission(Context context) {
        // Either grant is enough; the coarse check runs only when fine location is not granted.
        return ReceiverPermissionHelper.checkPermission(context, 
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ReceiverPermissionHelper.checkPermission(context, 
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 获取应用程序版本名称
     * @return 版本名称，如果获取失败返回 "?"
     */
    public static String getApplicationVersion() {
        // Requires Cocos2dxActivity.getContext() to be non-null, because only
        // NameNotFoundException is caught here.
        Context context = Cocos2dxActivity.getContext();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "?";
        }
    }
    
    public static String getAndroidId() {
        // Has the same non-null activity-context precondition as getApplicationVersion and no
        // catch, so a failure propagates to the caller.
        return Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
