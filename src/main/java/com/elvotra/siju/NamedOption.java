/*
 * Holds an option's numeric id, its name and an optional description, with a toString that prints
 * all three.
 */
package com.elvotra.siju;

import com.orm.dsl.Column;

public class NamedOption {

    @Column(name = "name")
    public String name;

    @Column(name = "idOption")
    public int optionId;

    @Column(name = "description")
    public String description;

    /**
     * description is left null by this constructor.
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
