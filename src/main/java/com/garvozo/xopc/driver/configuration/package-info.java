/**
 * Marks the whole configuration package as deprecated.
 */
@Deprecated
package com.garvozo.xopc.driver.configuration;
