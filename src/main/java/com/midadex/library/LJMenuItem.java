package com.midadex.library;

/**
 * One item of the main menu. New items are enabled.
 */
public class LJMenuItem
{
    public int id;
    public String text;
    public boolean enabled = true;

    public LJMenuItem(int id, String text)
    {
        this.id = id;
        this.text = text;
    }
}
