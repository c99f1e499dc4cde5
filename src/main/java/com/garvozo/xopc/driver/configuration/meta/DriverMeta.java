package com.garvozo.xopc.driver.configuration.meta;

import com.garvozo.ignition.common.model.Version;
import com.garvozo.xopc.driver.api.configuration.links.LinkEntry;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Describes a driver for registration: its class and loader, display text, release data, author,
 * categories and links.
 */
public interface DriverMeta extends Serializable {

    public String getClassName();

    public ClassLoader getClassLoader();

    public String getDisplayName();

    /**
     * AbstractDriverMeta returns null here and from getVersion() when the bundle text fails to
     * parse.
     */
    public Date getReleaseDate();

    public Version getVersion();

    public DriverAuthorInfo getAuthorInfo();

    /**
     * @return A list of strings describing where in the hierarchy this driver should be placed. For example, for an
     * OPC driver, it might be ["OPC"]
     */
    public List<String> getDisplayPath();

    public List<DriverCategory> getCategoryList();

    public List<LinkEntry> getLinks();
}
