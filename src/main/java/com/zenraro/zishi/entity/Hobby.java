package com.zenraro.zishi.entity;

/**
 * One interest on the likes page: its picture name, its title and whether the user picked it.
 */
public class Hobby {

    private String imageName;
    private String name;
    private boolean isSelected;

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
