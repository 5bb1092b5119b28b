package app.lamp.ui;

/** A row of t_Scene. */
public class Scene {
    public int id;
    public int groupId;
    public String name = "";
    public int img;
    public int common;
    public boolean selected;
    public int editable;
}
