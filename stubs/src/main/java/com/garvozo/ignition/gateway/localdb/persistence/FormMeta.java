/* Stand-in for the Ignition gateway's FormMeta: how a record field is shown in the settings form. */
package com.garvozo.ignition.gateway.localdb.persistence;

public class FormMeta {

    private volatile boolean visible = true;

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
