/*
 * Tests TicketFormatter. getLineWidth turns a paper name and a percent into a column count.
 * formatForPaper uses that width to redraw separator lines at full width, spread a row's columns
 * across the line and wrap long lines.
 */
package com.sunmi.printer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TicketFormatterTest {

    @Test
    public void lineWidthScalesPaperColumnsByPercent() {
        // 80mm gives 48 columns and 57mm gives 32, and null falls back to the 80mm width.
        assertEquals(48, TicketFormatter.getLineWidth("80mm", 100));
        assertEquals(32, TicketFormatter.getLineWidth("57mm", 100));
        assertEquals(48, TicketFormatter.getLineWidth(null, 100));
        // 48 × 85 / 100 = 40.8, and the expected 41 shows the result is rounded, not truncated.
        assertEquals(41, TicketFormatter.getLineWidth("80mm", 85));
        // 0% would give 0 columns, so the expected 1 shows a floor of one column.
        assertEquals(1, TicketFormatter.getLineWidth("57mm", 0));
    }

    @Test
    public void separatorsAreRedrawnAndColumnsRealigned() {
        String out = TicketFormatter.formatForPaper("-----\r\nProducto  Cant  Total\r\n====\nHola", "57mm", 100);
        // The three words fill 17 of 32 columns. The 15 spare go 8 then 7, so the first gap takes
        // the odd one. CRLF becomes LF, and the last line gets no newline.
        assertEquals("--------------------------------\n"
                + "Producto        Cant       Total\n"
                + "================================\n"
                + "Hola", out);
        assertEquals("", TicketFormatter.formatForPaper(null, "80mm", 100));
    }

    @Test
    public void longLinesWrapAtSpacesAndLongWordsSplit() {
        // 57mm at 50% -> 16 columns; the two-column line does not fit, so it wraps too.
        String out = TicketFormatter.formatForPaper(
                "Gracias por su compra vuelva\nABCDEFGHIJKLMNOPQRST\nDescripcion muy larga  1.000,00", "57mm", 50);
        // The 20-letter word has no space, so it is cut after 16 letters. The wrapped two-column
        // line keeps one space where the input had two.
        assertEquals("Gracias por su\ncompra vuelva\nABCDEFGHIJKLMNOP\nQRST\nDescripcion muy\nlarga 1.000,00", out);
    }
}
