/*
 * Accepts only four dot-separated decimal parts of 0 to 255 before handing the text to
 * DefaultFormatter.
 */
package ru.galtatra.dccontrol.models;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

/**
 * A dotted IPv4 address without a port, such as "127.0.0.1".
 */
public class IPAddressFormatter extends DefaultFormatter {

    public IPAddressFormatter() {
        setOverwriteMode(false);
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        // The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts, one of them
        // empty, and fails.
        String[] parts = text == null ? new String[0] : text.split("\\.", -1);
        boolean valid = parts.length == 4;
        for (int i = 0; valid && i < parts.length; i++) {
            // Each part must be one to three digits and at most 255, so "256" and "0001" both
            // fail.
            valid = parts[i].matches("\\d{1,3}") && Integer.parseInt(parts[i]) <= 255;
        }
        if (!valid) {
            throw new ParseException("Not an IPv4 address: " + text, 0);
        }
        return super.stringToValue(text);
    }
}
