package kd.imc.rim.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the text, resource key and project of an enum constant's name, and loads the name when it
 * is asked for, so the text follows the language of the current request.
 */
public class MultiLangEnumBridge {

    private String description;
    private String resourceID;
    private String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
