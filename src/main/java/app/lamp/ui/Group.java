package app.lamp.ui;

/** A row of t_Group, with the lamp count shown on the group page. */
public class Group {
    public int id;
    public String name = "";
    public int img;
    public int sceneId;
    public int common;
    public int lampCount;
    public int editable;
}
