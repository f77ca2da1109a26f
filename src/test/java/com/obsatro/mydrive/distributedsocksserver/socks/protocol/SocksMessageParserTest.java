/*
 * Checks that SocksMessageParser.Socks5.parseRequestMessage reads a SOCKS5 request into a
 * MessageRequest and rejects short or malformed bytes with two distinct exceptions. It also checks
 * that Socks4ToSocks5Translator.translateConnect2Request turns a SOCKS4 connect into bytes the
 * same parser accepts, including the redirection of a request aimed at the configured host and
 * port.
 */
package com.obsatro.mydrive.distributedsocksserver.socks.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obsatro.mydrive.distributedsocksserver.socks.SocksConfiguration;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks4.Socks4ToSocks5Translator;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks5.MessageRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SOCKS requests that open a channel: SOCKS5 parsed, SOCKS4 translated to SOCKS5. */
@RunWith(RobolectricTestRunner.class)
public class SocksMessageParserTest {

    @Test
    public void parsesADomainNameConnect() throws Exception {
        // The bytes are version 5, CONNECT, reserved 0, address type 3 with an 11-byte name, then
        // the port bytes 0x01 0xBB, which read big-endian give 1*256+187 = 443. The trailing 9
        // belongs to no field.
        byte[] request = {5, 1, 0, 3, 11, 'e', 'x', 'a', 'm', 'p', 'l', 'e', '.', 'o', 'r', 'g', 0x01, (byte) 0xBB, 9};
        MessageRequest parsed = SocksMessageParser.Socks5.parseRequestMessage(request);
        assertEquals(MessageRequest.CMD_CONNECT, parsed.getCmd());
        assertEquals(MessageRequest.ATYP_FQDN, parsed.getAtyp());
        assertEquals("example.org", new String(parsed.getDestAddr()));
        assertEquals(443, parsed.getPort());
        // The raw bytes end before that trailing byte, so the parser keeps only what it consumed.
        assertEquals(request.length - 1, parsed.getRawBytes().length);
    }

    @Test(expected = IncompleteSocksMessageException.class)
    public void aTruncatedRequestIsIncomplete() throws Exception {
        // Address type 1 needs four address bytes and two port bytes, but only three bytes follow,
        // so the input counts as incomplete, not invalid.
        SocksMessageParser.Socks5.parseRequestMessage(new byte[] {5, 1, 0, 1, 10, 0, 0});
    }

    @Test(expected = InvalidSocksMessageException.class)
    public void anUnknownAddressTypeIsInvalid() throws Exception {
        // Type 9 is rejected outright, even though the remaining length would fit an IPv4 request.
        SocksMessageParser.Socks5.parseRequestMessage(new byte[] {5, 1, 0, 9, 10, 0, 0, 1, 0, 80});
    }

    @Test
    public void socks4ConnectBecomesSocks5AndOwnAddressIsRedirected() throws Exception {
        SocksConfiguration configuration = new SocksConfiguration("127.0.0.1", 1080, "10.0.0.9", 30002);
        // Port bytes 0 and 80 give port 80, then a four-byte address and the user id closed by a
        // zero byte; the address and port pass through unchanged.
        byte[] socks4 = {4, 1, 0, 80, (byte) 192, (byte) 168, 1, 2, 'u', 0};
        MessageRequest request = SocksMessageParser.Socks5.parseRequestMessage(
                Socks4ToSocks5Translator.translateConnect2Request(socks4, configuration));
        assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 1, 2}, request.getDestAddr());
        assertEquals(80, request.getPort());

        // Port bytes 0x04 0x38 give 4*256+56 = 1080, so the request aims at the host and port
        // given first to the configuration, and the assertions require the last two in their
        // place.
        byte[] toItself = {4, 1, 0x04, 0x38, 127, 0, 0, 1, 0};
        request = SocksMessageParser.Socks5.parseRequestMessage(
                Socks4ToSocks5Translator.translateConnect2Request(toItself, configuration));
        assertArrayEquals(new byte[] {10, 0, 0, 9}, request.getDestAddr());
        assertEquals(30002, request.getPort());
    }

    @Test(expected = InvalidSocksMessageException.class)
    public void socks4WithoutItsClosingNullIsInvalid() throws Exception {
        // The user id "ux" has no zero byte after it, so the request has no end.
        Socks4ToSocks5Translator.translateConnect2Request(new byte[] {4, 1, 0, 80, 1, 2, 3, 4, 'u', 'x'},
                new SocksConfiguration("127.0.0.1", 1080, "10.0.0.9", 30002));
    }
}
