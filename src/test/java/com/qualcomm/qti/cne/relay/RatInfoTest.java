/*
 * Tests, run under Robolectric without starting the service, of two value rules. WlanStaInfo trims
 * a DNS list to two servers per address family, and RatInfo takes its IPv4 and IPv6 address and
 * interface from LinkProperties.
 */
package com.qualcomm.qti.cne.relay;

import static org.junit.Assert.assertEquals;

import android.net.LinkAddress;
import android.net.LinkProperties;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatInfoTest {

    /**
     * Only literal addresses are passed, so getByName parses them and does no name lookup.
     */
    private static List<InetAddress> addresses(String... names) throws Exception {
        InetAddress[] ret = new InetAddress[names.length];
        for (int i = 0; i < names.length; i++) {
            ret[i] = InetAddress.getByName(names[i]);
        }
        return Arrays.asList(ret);
    }

    @Test
    public void dnsKeepsTwoOfEachFamilyInOrder() throws Exception {
        WlanStaInfo info = new WlanStaInfo();
        info.setDnsInfo(addresses("1.1.1.1", "2.2.2.2", "3.3.3.3", "::2"));
        assertEquals(Arrays.asList("1.1.1.1", "2.2.2.2", "0:0:0:0:0:0:0:2", "0.0.0.0"),
                info.getDnsAddrs());
        info.setDnsInfo(addresses("::1", "::2", "::3", "4.4.4.4", "5.5.5.5", "6.6.6.6"));
        assertEquals(Arrays.asList("0:0:0:0:0:0:0:1", "0:0:0:0:0:0:0:2", "4.4.4.4", "5.5.5.5"),
                info.getDnsAddrs());
        // A null list is expected to keep the previous entries rather than clear them.
        info.setDnsInfo(null);
        assertEquals("4.4.4.4", info.getDnsAddrs().get(2));
    }

    @Test
    public void linkPropertiesSkipLocalAddressesAndKeepAbsentFamilies() throws Exception {
        RatInfo info = new RatInfo();
        info.setIPv6Address("2001:db8::1");
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("rmnet1");
        for (String a : new String[] {"10.0.0.1", "10.0.0.2", "169.254.0.1", "fe80::1"}) {
            lp.addLinkAddress(new LinkAddress(InetAddress.getByName(a), 24));
        }
        info.setLinkProperties(lp);
        info.setLinkProperties(null);
        assertEquals("10.0.0.2", info.getIPv4Address());
        assertEquals("rmnet1", info.getIPv4Iface());
        assertEquals("2001:db8::1", info.getIPv6Address());
        assertEquals("", info.getIPv6Iface());
    }
}
