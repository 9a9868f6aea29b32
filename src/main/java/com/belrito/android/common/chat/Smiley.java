/*
 * Plain holder for one emoticon, filled through setters and read through getters: its key, text,
 * drawable name, drawable resource id and the name of its description string.
 */
package com.belrito.android.common.chat;

/**
 * One emoticon of res/xml/smiley.xml: its key, the text it stands for, its drawable
 * and the name of its description string.
 */
public class Smiley {

    private String key;
    private String text;
    private String drawableName;
    /**
     * Stays zero until setDrawableResId is called; nothing here derives it from drawableName.
     */
    private int drawableResId;
    private String descriptionResource;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDrawableName(String drawableName) {
        this.drawableName = drawableName;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public void setDrawableResId(int drawableResId) {
        this.drawableResId = drawableResId;
    }

    public String getDescriptionResource() {
        return descriptionResource;
    }

    public void setDescriptionResource(String descriptionResource) {
        this.descriptionResource = descriptionResource;
    }
}
