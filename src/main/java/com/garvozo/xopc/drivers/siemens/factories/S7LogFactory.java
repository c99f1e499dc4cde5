/*
 * Creates named sub-loggers under one parent logger, so each request type logs under its own name.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.ignition.common.util.LoggerEx;

public class S7LogFactory {

    private final LoggerEx parent;

    public S7LogFactory(LoggerEx parent) {
        this.parent = parent;
    }

    public LoggerEx makeNewLoggerInstance(String name) {
        return parent.createSubLogger(name);
    }

}
