/*
 * Stand-in for the device's tunnel behind VpnService.Builder, which Robolectric can't build: it
 * keeps what the service asked for, and establish opens a temporary file as the tunnel's
 * descriptor. Like the device, it refuses a package that the package manager does not know.
 */
package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder that established the last tunnel. */
    public static ShadowVpnServiceBuilder last;
    public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
            dns = new ArrayList<>(), disallowed = new ArrayList<>();
    public int mtu;
    @RealObject private VpnService.Builder real;

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix); return real;
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix); return real;
    }

    @Implementation protected VpnService.Builder addDnsServer(String address) { dns.add(address); return real; }

    @Implementation protected VpnService.Builder setMtu(int value) { mtu = value; return real; }

    @Implementation protected VpnService.Builder addDisallowedApplication(String name) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(name, 0);
        disallowed.add(name); return real;
    }

    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        last = this;
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** Called by the tests before each one. */
    public static void reset() { last = null; }
}
