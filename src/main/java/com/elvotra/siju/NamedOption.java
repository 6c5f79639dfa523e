package com.elvotra.siju;

import com.c.a.a_2;

public class NamedOption {

    @a_2(a = "name")
    public String name;

    @a_2(a = "idOption")
    public int optionId;

    @a_2(a = "description")
    public String description;

    /**
     * Only name and optionId are set here. description stays null unless it is assigned directly.
     */
    public NamedOption(int optionId, String name) {
        this.name = name;
        this.optionId = optionId;
    }

    @Override
    public String toString() {
        return "X00011101010{" +
                "name='" + name + '\'' +
                "idOption='" + optionId + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
