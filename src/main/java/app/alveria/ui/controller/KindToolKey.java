/*
 * A key kind bound to one Tool. It uses reach 1.15 and does not follow.
 */
package app.alveria.ui.controller;

public final class KindToolKey extends Kind {
    public final Tool tool;
    public KindToolKey(Tool tool) {
        super(1.15f, false, true, true);
        this.tool = tool;
    }
}
