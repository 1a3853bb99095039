package com.garrobex.bbve;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads a number from a one-line sysfs file, such as the battery current or a backlight
 * brightness.
 */
class OneLineReader {

    /**
     * Returns the first line as a long. With milli the value is taken as micro units and returned
     * in milli units, e.g. 1500000 µA gives 1500 mA. A file that cannot be read or parsed gives 0.
     */
    public static long getValue(File f, boolean milli) {
        long value = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            value = Long.parseLong(reader.readLine().trim());
        } catch (Exception e) {
            // sysfs reads can fail or be refused; callers treat 0 as no reading
        }
        return milli ? value / 1000 : value;
    }
}
