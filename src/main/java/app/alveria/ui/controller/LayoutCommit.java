/*
 * When invoked, it runs one batch of layout edits. First it rewrites list by dropping the keys of
 * your own (Control.own) and appending additions. Then it walks controls and
 * applies every per-control setting from the captured sets and maps. Visibility is looked up by
 * control id, and every other setting by the Control object itself.
 */
package app.alveria.ui.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Applies parsed layout changes to the control list and to each control. */
public final class LayoutCommit implements Function0 {
    public final List list;
    public final ArrayList additions;
    public final ArrayList controls;
    public final Set hide;
    public final Set show;
    public final Map latches;
    public final Map longPresses;
    public final Map drawers;
    public final Map codes;
    public final Map units;
    public final Map shows;
    public final Map placements;
    public LayoutCommit(List list, ArrayList additions, ArrayList controls, Set hide, Set show, Map latches, Map longPresses, Map drawers, Map codes, Map units, Map shows, Map placements) {
        this.list = list; this.additions = additions; this.controls = controls; this.hide = hide; this.show = show; this.latches = latches; this.longPresses = longPresses; this.drawers = drawers; this.codes = codes; this.units = units; this.shows = shows; this.placements = placements;
    }
    @Override public Object invoke() {
        List list = this.list;
        list.removeIf(o -> ((Control) o).getOwn());
        list.addAll(additions);
        for (Object o : controls) {
            Control c = (Control) o;
            // Placement is reset before anything else, so a control keeps a custom position only
            // when placements supplies one again.
            c.resetPlacement();
            String id = c.getId();
            if (hide.contains(id)) c.setShown(false);
            // Show is applied after hide, so an id listed in both ends up shown.
            if (show.contains(id)) c.setShown(true);
            Boolean l = (Boolean) latches.get(c); if (l != null) c.setLatch(l);
            Number ms = (Integer) longPresses.get(c); if (ms != null) c.setLongPressMs(ms.intValue());
            // Here and for shows, containsKey is used, so a key mapped to null clears the field;
            // for latches, long presses, codes and units, a null value means no change.
            if (drawers.containsKey(c)) c.setDrawer((String) drawers.get(c));
            int[] codes = (int[]) this.codes.get(c); if (codes != null) c.setCodes(codes);
            Number u = (Float) units.get(c); if (u != null) c.setUnits(u.floatValue());
            if (shows.containsKey(c)) c.setShows((String) shows.get(c));
            float[] p = (float[]) placements.get(c);
            if (p != null) { c.setX(p[0]); c.setY(p[1]); c.setScale(p[2]); }
        }
        return Unit.INSTANCE;
    }
}
