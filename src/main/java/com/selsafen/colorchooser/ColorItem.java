package com.selsafen.colorchooser;

/**
 * One row of the colour chooser: a title, its colour and which part of the app it paints, or a
 * section header.
 */
public final class ColorItem {

    public final int titleRes;
    public int color;
    public final boolean isHeader;
    public final int type;

    public ColorItem(int titleRes, int color, boolean isHeader, int type) {
        this.titleRes = titleRes;
        this.color = color;
        this.isHeader = isHeader;
        this.type = type;
    }

    public ColorItem(int titleRes, int color, int type) {
        this(titleRes, color, false, type);
    }
}
