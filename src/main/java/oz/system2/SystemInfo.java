/*
 * Reports this machine's host name, the addresses of every network interface and the processor
 * count, falling back to loopback values when lookup fails.
 */
package oz.system2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 이 머신의 호스트 정보.
 */
public class SystemInfo {
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// Any lookup failure gives the name "localhost" instead of an exception.
			return "localhost";
		}
	}

	/**
	 * 이 머신의 IP 주소들. 하나도 찾지 못하면 루프백 주소 하나.
	 */
	public static String[] getIpAddresses() {
		ArrayList ips = new ArrayList();
		try {
			for (Object ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (Object address : Collections.list(((NetworkInterface) ni).getInetAddresses())) {
					ips.add(((InetAddress) address).getHostAddress());
				}
			}
		} catch (Exception e) {
		}
		// An error partway through keeps the addresses already gathered; the loopback address is
		// added only when none were found.
		if (ips.isEmpty()) ips.add(InetAddress.getLoopbackAddress().getHostAddress());
		return (String[]) ips.toArray(new String[0]);
	}

	public static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}
}
