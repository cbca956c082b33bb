/*
 * Two static network helpers: one scans the device's interfaces for a local IPv4 address, and the
 * other maps Android network info to a NetworkType.
 */
package app.helpers;

import android.net.NetworkInfo;

import com.pelberen.sdk.models.NetworkType;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtils {
    
    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, so on a device
     * with several interfaces the result depends on that order; an empty string comes back when
     * none is found or any exception is thrown.
     */
    public static String getLocalIpAddress() {
        String ipAddress = "";
           try {
               Enumeration<NetworkInterface> interfaces = NetworkInterface
                       .getNetworkInterfaces();
               while (interfaces.hasMoreElements()) {
                   NetworkInterface iface = interfaces.nextElement();
                   for (Enumeration<InetAddress> enumIpAddr = iface
                           .getInetAddresses(); enumIpAddr
                           .hasMoreElements();) {
                       InetAddress inetAddress = enumIpAddr.nextElement();
                       if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address ) {
                           return inetAddress.getHostAddress();
                       }
                   }
               }
           } catch (Exception e) {
               return ipAddress;
           }
       return ipAddress;
    }

    /**
     * Only null is told apart from non-null: any non-null info maps to the mobile type.
     */
    public static NetworkType getNetworkType(NetworkInfo activeNetworkInfo) {
        if (activeNetworkInfo == null)
            return NetworkType.NETWORK_TYPE_NONE;
        else
            return NetworkType.MOBILE_NETWORK_TYPE_MOBILE;
    }
}
