/*
 * Menu entries sort by order through compareTo, so options can be added in any order and equal
 * orders compare as 0. The three-argument constructor sets the icon resource and marks hasIcon.
 */
package com.dalvetec.infinitestudio;

/**
 * One entry of a CustomDialog menu: its text, its place in the menu (menus sort by it), an
 * optional icon and the action run when it is chosen.
 */
public abstract class MenuOption implements Comparable<MenuOption> {

    public String name;
    public int order;
    public int resId;
    public boolean hasIcon;
    /**
     * Neither constructor sets imageId or hasImage.
     */
    public int imageId;
    public boolean hasImage;

    public MenuOption(String name, int order) {
        this.name = name;
        this.order = order;
    }

    public MenuOption(String name, int order, int resId) {
        this(name, order);
        this.resId = resId;
        this.hasIcon = true;
    }

    public abstract void onClicked();

    @Override
    public int compareTo(MenuOption other) {
        return Integer.compare(order, other.order);
    }
}
