/*
 * Checks the bytes EscPosCommandBuilder builds for K2 tickets. Each ticket is ESC @ (initialize),
 * then the text in the target encoding, then the cut command. In the text, CRLF becomes LF and one
 * trailing LF is added.
 */
package com.sunmi.printer.utils;

import static org.junit.Assert.assertArrayEquals;

import com.sunmi.printer.config.AppConfig;

import org.junit.Test;

public class EscPosCommandBuilderTest {

    // AppConfig.K2_ENABLE_CUT is true: GS V 66 n.
    private static final byte[] CUT = {0x1D, 'V', 66, (byte) AppConfig.K2_WRAP_LINES_BEFORE_CUT};

    @Test
    public void asciiTicketFoldsAccentsBetweenInitAndCut() {
        // The ASCII builder folds ñ to n and é to e, and writes ? for €, which has no ASCII form.
        byte[] out = EscPosCommandBuilder.buildK2AsciiTicket("Año\r\nCafé €");
        assertArrayEquals(concat(new byte[] {0x1B, '@'}, "Ano\nCafe ?\n".getBytes(), CUT), out);
    }

    @Test
    public void gbkTicketEncodesTextInGbk() {
        byte[] out = EscPosCommandBuilder.buildK2GbkTicket("中\r\n文ñ");
        // 中 and 文 take two GBK bytes each, while ñ is expected to become ?.
        byte[] text = {(byte) 0xD6, (byte) 0xD0, '\n', (byte) 0xCE, (byte) 0xC4, '?', '\n'};
        assertArrayEquals(concat(new byte[] {0x1B, '@'}, text, CUT), out);
    }

    /**
     * Joins the parts in order so the expected stream can be written as prefix, text and cut.
     */
    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
