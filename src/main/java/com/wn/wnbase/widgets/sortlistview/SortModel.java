package com.wn.wnbase.widgets.sortlistview;

/** One row of an A-Z sorted list: its name, index letter and the position of the item it stands for. */
public class SortModel {
    private String name;
    private String sortLetters;
    private int position;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
