/*
 * Tests Base64PrintHelper. encode turns text into Base64 of its UTF-8 bytes. prepareForPrint
 * decodes input that is Base64 of valid UTF-8 and otherwise returns the input unchanged; null
 * gives an empty string.
 */
package com.sunmi.printer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64PrintHelperTest {

    @Test
    public void base64OfUtf8TextIsDecodedEvenWithLineBreaks() {
        String ticket = "Año 2024\nTotal  10,00 €";
        String encoded = Base64PrintHelper.encode(ticket);
        // Pins encode to UTF-8, because ñ is the two bytes C3 B1, which give w7E=.
        assertEquals("w7E=", Base64PrintHelper.encode("ñ"));
        // The 26-byte ticket encodes to 36 characters. Line breaks are inserted after characters 8
        // and 16, so decoding must skip both CRLF and LF.
        String wrapped = encoded.substring(0, 8) + "\r\n" + encoded.substring(8, 16) + "\n" + encoded.substring(16);
        assertEquals(ticket, Base64PrintHelper.prepareForPrint(wrapped));
    }

    @Test
    public void plainTextPassesUnchanged() {
        // HOLA and ABBA use only Base64 alphabet letters and have a valid length, so they show
        // that text shaped like Base64 is still kept.
        for (String plain : new String[] {"HOLA", "ABBA", "OK", "Hola mundo", ""}) {
            assertEquals(plain, Base64PrintHelper.prepareForPrint(plain));
        }
        assertEquals("", Base64PrintHelper.prepareForPrint(null));
    }

    @Test
    public void base64OfInvalidUtf8PassesUnchanged() {
        // 0xC3 0x28: lead byte followed by a non-continuation byte.
        assertEquals("wyg=", Base64PrintHelper.prepareForPrint("wyg="));
    }
}
