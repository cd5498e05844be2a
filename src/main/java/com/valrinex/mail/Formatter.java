package com.valrinex.mail;

import java.util.Date;

/**
 * Put into every template context as $formatter, so that templates print dates in the report
 * format.
 */
public class Formatter {

    public String format(Date p_Date) {
        return Helper.format(p_Date);
    }
}
