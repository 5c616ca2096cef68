/*
 * Accepts only a semicolon-separated list of field numbers before handing the text to
 * DefaultFormatter.
 */
package ru.galtatra.dccontrol.models;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

/**
 * A list of field numbers separated by ";", such as "1;4;90" (RESPONSE_HEX_FIELDS).
 */
public class FieldsFormatter extends DefaultFormatter {

    public FieldsFormatter() {
        setOverwriteMode(false);
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        // Matches "", "1;4;90" and "1;4;", but rejects "1;;4" and ";1"; null passes through
        // unchecked.
        if (text != null && !text.matches("(\\d+(;\\d+)*;?)?")) {
            throw new ParseException("Not a list of field numbers: " + text, 0);
        }
        return super.stringToValue(text);
    }
}
