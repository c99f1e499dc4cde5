/*
 * Reads and writes aliased points as RFC 4180 CSV rows of address, full path and optional
 * description, using the same column order in both directions.
 */
package com.garvozo.xopc.drivers.dnp3.util;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvUtil {

    private static final Logger logger = LoggerFactory.getLogger("drivers.dnp3.CsvUtil");

    private CsvUtil(){
        throw new IllegalStateException("Utility class");
    }

    /**
     * Address and path are trimmed, and a blank or missing third column becomes an empty
     * description. A row with fewer than two columns makes record.get throw
     * ArrayIndexOutOfBoundsException, and that row is logged and skipped. An IOException ends
     * reading and returns the rows parsed so far.
     */
    public static List<AliasedPoint> importFrom(Reader in) {

        List<AliasedPoint> entries = Lists.newArrayList();

        try {
            for (final CSVRecord record : CSVFormat.RFC4180.parse(in)) {
                try {
                    final String address = record.get(0).trim();
                    final String path = record.get(1).trim();
                    String desc = null;
                    if (record.size() > 2) {
                        desc = StringUtils.stripToNull(record.get(2));
                    }
                    entries.add(new AliasedPoint(address, path, Optional.ofNullable(desc)));
                } catch (ArrayIndexOutOfBoundsException e) {
                    logger.error("Malformed record '{}'", record);
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

        return entries;
    }

    /**
     * Writes one row per point and prints null as an empty third field when there is no
     * description. An IOException is logged and the remaining points are not written.
     */
    public static void export(Writer out, List<AliasedPoint> points) {
        try {
            CSVPrinter printer = new CSVPrinter(out, CSVFormat.RFC4180);
            for (AliasedPoint point : points) {
                printer.print(point.getAddress());
                printer.print(point.getFullPath());
                if (point.getDesc().isPresent()) {
                    printer.print(point.getDesc().get());
                } else {
                    printer.print(null);
                }
                printer.println();
            }
        } catch (IOException e) {
            logger.warn("Error in export", e);
        }
    }
}
