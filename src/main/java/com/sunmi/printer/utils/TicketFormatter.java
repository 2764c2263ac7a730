package com.sunmi.printer.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ajusta tickets pre-formateados al ancho del papel: redibuja separadores, re-alinea columnas y
 * parte las líneas largas.
 */
public class TicketFormatter {

    // Cabezal de 576 puntos (80mm) o 384 (57mm) con caracteres de 12 puntos.
    private static final int COLUMNS_80MM = 48;
    private static final int COLUMNS_57MM = 32;

    /**
     * A size other than "57mm" (null included) counts as 80mm, PreferencesManager's default.
     */
    public static int getLineWidth(String printerSize, int widthPercent) {
        int baseColumns = "57mm".equals(printerSize) ? COLUMNS_57MM : COLUMNS_80MM;
        return Math.max(1, Math.round(baseColumns * widthPercent / 100f));
    }

    public static String formatForPaper(String text, String printerSize, int widthPercent) {
        if (text == null) return "";
        int width = getLineWidth(printerSize, widthPercent);
        List<String> out = new ArrayList<>();
        for (String line : text.replace("\r\n", "\n").split("\n", -1)) {
            String trimmed = line.trim();
            String[] columns = trimmed.split(" {2,}");
            if (trimmed.matches("([-=_*~])\\1+")) {
                out.add(repeat(trimmed.charAt(0), width));
            } else if (columns.length > 1 && textLength(columns) + columns.length - 1 <= width) {
                out.add(alignColumns(columns, width));
            } else if (line.length() > width) {
                wrap(trimmed, width, out);
            } else {
                out.add(line);
            }
        }
        return String.join("\n", out);
    }

    private static int textLength(String[] columns) {
        int length = 0;
        for (String column : columns) length += column.length();
        return length;
    }

    // Primera columna al borde izquierdo, última al derecho; los espacios libres se reparten
    // entre los huecos (los primeros reciben el resto).
    private static String alignColumns(String[] columns, int width) {
        int gaps = columns.length - 1;
        int free = width - textLength(columns);
        StringBuilder sb = new StringBuilder(columns[0]);
        for (int i = 1; i < columns.length; i++) {
            sb.append(repeat(' ', free / gaps + (i <= free % gaps ? 1 : 0))).append(columns[i]);
        }
        return sb.toString();
    }

    // Corta en espacios; una palabra más larga que el ancho se parte en trozos del ancho.
    private static void wrap(String line, int width, List<String> out) {
        int start = out.size();
        StringBuilder current = new StringBuilder();
        for (String word : line.split(" +")) {
            while (word.length() > width) {
                if (current.length() > 0) {
                    out.add(current.toString());
                    current.setLength(0);
                }
                out.add(word.substring(0, width));
                word = word.substring(width);
            }
            if (current.length() > 0 && current.length() + 1 + word.length() > width) {
                out.add(current.toString());
                current.setLength(0);
            }
            if (current.length() > 0) current.append(' ');
            current.append(word);
        }
        if (current.length() > 0 || out.size() == start) out.add(current.toString());
    }

    private static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) sb.append(c);
        return sb.toString();
    }
}
