/*
 * Serializable holder for a description, screenshot and overlay name lists, and a ready flag;
 * every field is public and mutable.
 */
package com.garbero.android.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Report implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 4006733690342598265L;

    public String description = "";

    public List<String> screenshots = new ArrayList<String>();
    public List<String> overlays = new ArrayList<String>();
    public boolean ready = false;

}
