/*
 * Common read-only view over atomic and structured tags, with program and parent optional because
 * either may be absent.
 */
package com.garvozo.xopc.drivers.logix.tags;

import com.digitalpetri.enip.cip.epath.EPath.PaddedEPath;

import java.util.List;
import java.util.Optional;

public interface LogixTag {

    Optional<String> getProgram();

    String getAddress();

    Optional<String> getParent();

    int getSymbolType();

    int getTagType();

    PaddedEPath getTagPath();

    int[] getDimensions();

    List<String> getChildren();

}
