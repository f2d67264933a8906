package app.alveria.ui.kit;

/** Which end of a button, if any, is drawn as a point. */
public enum Arrow { NONE, LEFT, RIGHT }
