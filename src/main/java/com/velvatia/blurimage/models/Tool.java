package com.velvatia.blurimage.models;

/**
 * One entry of the editor's tool strip: its label and icon.
 */
public class Tool {
    private String name;
    private int iconResource;

    public Tool(String name, int iconResource) {
        this.name = name;
        this.iconResource = iconResource;
    }

    public String getName() {
        return name;
    }

    public int getIconResource() {
        return iconResource;
    }
}
