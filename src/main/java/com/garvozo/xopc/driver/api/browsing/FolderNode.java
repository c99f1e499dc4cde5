package com.garvozo.xopc.driver.api.browsing;

/**
 * A folder of the browse tree.
 */
public class FolderNode extends AbstractBrowseNode {

    /**
     * A folder whose address, browse name and display name are all {@code name}.
     *
     * @param name the name of the folder.
     */
    public FolderNode(String name) {
        this(name, name);
    }

    /**
     * @param address the driver address of the folder.
     * @param name    the browse and display name of the folder.
     */
    public FolderNode(String address, String name) {
        super(address, name, name);
    }

    /**
     * @param address     the driver address of the folder.
     * @param browseName  the browse name of the folder.
     * @param displayName the display name of the folder.
     * @param description the description of the folder; may be empty.
     */
    public FolderNode(String address, String browseName, String displayName, String description) {
        super(address, browseName, displayName, description);
    }

    @Override
    public BrowseNodeType getBrowseNodeType() {
        return BrowseNodeType.Folder;
    }

}
