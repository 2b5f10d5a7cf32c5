/*
 * Tests that each device field the scripts read appears only once its permission is granted, using
 * Robolectric shadows to set the phone's state. Before each test, a running Mir2 activity is
 * built, and its telephony shadow is kept for setting the subscriber ID, phone type, operator and
 * cell. Each test sets that state, reads it through DeviceUtil, then grants permissions and reads
 * again, comparing exact strings for network type, operator and cell information.
 */
package com.ralvinor.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** The device fields that the game's scripts read, each behind its permission. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Mir2 game;
    private ShadowTelephonyManager telephony;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Mir2.class).setup().get();
        telephony = shadowOf(game.getSystemService(TelephonyManager.class));
    }

    @Test
    public void deviceInfoHoldsOnlyTheFieldsThatItsPermissionsAllow() throws Exception {
        // The IMSI and a last known network location are set while no permissions are granted, so
        // the first read shows what is withheld.
        telephony.setSubscriberId("460011234567890");
        LocationManager locationManager = game.getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        // Without permissions, only the basic fields appear, and the network type reads as the
        // string "null", not a JSON null.
        JSONObject denied = new JSONObject(DeviceUtil.getJsonDeviceInfo());
        assertEquals("ANDROID", denied.getString("os"));
        assertTrue(denied.has("osv"));
        assertEquals("null", denied.getString("currentNetType"));
        for (String key : new String[]{"latitude", "cla", "imsi", "operators", "mac", "ip"}) {
            assertFalse(key, denied.has(key));
        }

        // Granting location, phone state and Wi-Fi state brings in coordinates, IMSI, operator,
        // cell, MAC and IP.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        JSONObject granted = new JSONObject(DeviceUtil.getJsonDeviceInfo());
        assertEquals(31.25, granted.getDouble("latitude"), 0);
        assertEquals(121.5, granted.getDouble("longitude"), 0);
        assertEquals("460011234567890", granted.getString("imsi"));
        // The operator string that the 46001 subscriber prefix maps to.
        assertEquals("\u4e2d\u56fd\u8054\u901a", granted.getString("operators"));
        for (String key : new String[]{"cla", "mac", "ip"}) {
            assertTrue(key, granted.has(key));
        }
    }

    @Test
    public void netTypeFollowsTheActiveNetwork() {
        // Wi-Fi maps to "wifi", mobile LTE to "4g", mobile NR to the empty string, and no active
        // network to "null"; both the no-argument and the context overloads are exercised.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = game.getSystemService(ConnectivityManager.class);
        connectivity(connectivity, ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("wifi", DeviceUtil.getCurrentNetType());
        connectivity(connectivity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4g", DeviceUtil.getCurrentNetType(game));
        connectivity(connectivity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("", DeviceUtil.getCurrentNetType(game));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("null", DeviceUtil.getCurrentNetType(game));
    }

    private static void connectivity(ConnectivityManager connectivity, int type, int subType) {
        // Builds a connected, available network of the given type and subtype.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void operatorsFollowTheSubscriberPrefix() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Each subscriber prefix maps to its own operator string, and an unlisted prefix gives
        // null.
        telephony.setSubscriberId("460020000000000");
        assertEquals("\u4e2d\u56fd\u79fb\u52a8", DeviceUtil.getOperators(game));
        telephony.setSubscriberId("460030000000000");
        assertEquals("\u4e2d\u56fd\u7535\u4fe1", DeviceUtil.getOperators(game));
        telephony.setSubscriberId("310260000000000");
        assertNull(DeviceUtil.getOperators(game));
    }

    @Test
    public void cellInfoIsLacMccMncCellId() {
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        telephony.setNetworkOperator("46001");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(12345, 67890);
        telephony.setCellLocation(cell);
        // Cell information stays null until fine location is granted.
        assertNull(DeviceUtil.getCellInfo(game));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built from the LAC 12345, the operator "46001" split into MCC 460 and MNC 01 printed as
        // 1, and the cell ID 67890.
        assertEquals("12345:460:1:67890", DeviceUtil.getCellInfo(game));
    }

    @Test
    public void deviceClassComparesTheBuildStringsByValue() throws Exception {
        // The other Build strings get a neutral value, so only HARDWARE decides the emulator case.
        for (String field : new String[]{"BOARD", "BOOTLOADER", "BRAND", "DEVICE", "MODEL", "PRODUCT"}) {
            ReflectionHelpers.setStaticField(Build.class, field, "phone");
        }
        // A fresh String instance makes the check pass only when the code compares by value, not
        // by reference.
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", new String("goldfish"));
        assertEquals("Emulator", DeviceUtil.getDeviceClass(game));
        // The platform field carries the same class as getDeviceClass.
        assertEquals("Emulator", new JSONObject(DeviceUtil.getJsonDeviceInfo()).getString("platform"));

        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "qcom");
        // On non-emulator hardware, a GSM phone type gives Mobile and no phone type gives PAD.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("Mobile", DeviceUtil.getDeviceClass(game));
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("PAD", DeviceUtil.getDeviceClass(game));
    }
}
