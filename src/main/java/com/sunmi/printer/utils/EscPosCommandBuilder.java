package com.sunmi.printer.utils;

import com.sunmi.printer.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Tickets ESC/POS en bruto para el fallback RAW del K2: ESC @, el texto, LF final y corte
 * (GS V 66 n) o avance (ESC d n) según AppConfig.
 */
public class EscPosCommandBuilder {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    public static byte[] buildK2AsciiTicket(String content) {
        // Sin acentos: cada carácter no ASCII pasa a su letra base, o '?' si no tiene.
        String folded = Normalizer.normalize(normalizeLineEnds(content), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        StringBuilder ascii = new StringBuilder();
        folded.codePoints().forEach(cp -> ascii.append(cp < 0x80 ? (char) cp : '?'));
        return frame(ascii.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] buildK2GbkTicket(String content) {
        // getBytes reemplaza con '?' lo que GBK no puede codificar.
        return frame(normalizeLineEnds(content).getBytes(Charset.forName("GBK")));
    }

    private static String normalizeLineEnds(String content) {
        return content.replace("\r\n", "\n").replace('\r', '\n');
    }

    private static byte[] frame(byte[] text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ESC);
        out.write('@');
        out.write(text, 0, text.length);
        out.write('\n');
        if (AppConfig.K2_ENABLE_CUT) {
            out.write(GS);
            out.write('V');
            out.write(66);
            out.write(AppConfig.K2_WRAP_LINES_BEFORE_CUT);
        } else {
            out.write(ESC);
            out.write('d');
            out.write(AppConfig.K2_WRAP_LINES_NO_CUT);
        }
        return out.toByteArray();
    }
}
