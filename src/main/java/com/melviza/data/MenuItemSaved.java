package com.melviza.data;

/**
 * One drawer menu entry: the icon name, the site path it opens and its title.
 */
public class MenuItemSaved {

    private final String icon;
    private final String path;
    private final String title;

    public MenuItemSaved(String icon, String path, String title) {
        this.icon = icon;
        this.path = path;
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }
}
