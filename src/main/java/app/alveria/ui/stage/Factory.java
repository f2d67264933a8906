/*
 * Draws a looping animated factory scene onto a Canvas, using sprite sheets decoded from the
 * `graphics` directory. The constructor decodes every bitmap into `sheets` and builds the three
 * belts before their inserters, because each inserter registers itself in its belt's `workers` at
 * its slot. It also precomputes the wire paths. `draw` turns elapsed time into a tick that wraps
 * every 288 frames and paints back to front in a 1760x800 world of 64 px tiles, then adds a
 * vignette in view pixels. `release` recycles every decoded bitmap.
 */
package app.alveria.ui.stage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.alveria.ui.kit.Factorio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.collections.ArraysKt;

/** Animated Factorio scene: assembling machines and labs served by inserters from three belts,
 *  with power poles, wires and construction robots flying across, under a vignette. */
public final class Factory extends Drawing {
    /**
     * TILE converts tile coordinates to world pixels; FULL only divides the lab animation tick.
     */
    private static final int TILE = 64, FULL = 96;
    /**
     * Tile x centres of the assembler row, drawn at y 3.5; the static block derives pole positions
     * from these.
     */
    public static final float[] ASSEMBLERS = {3.5f, 7.5f, 11.5f, 15.5f, 19.5f, 23.5f, 27.5f};
    public static final float[] LABS = {11.5f, 15.5f, 19.5f, 23.5f};
    /**
     * Filled by the static block: TOP_POLES becomes 1.5, 5.5, ..., 25.5 and BOTTOM_POLES becomes
     * 13.5, 17.5, 21.5.
     */
    public static final float[] TOP_POLES = new float[ASSEMBLERS.length - 1];
    public static final float[] BOTTOM_POLES = new float[LABS.length - 1];

    static {
        // a pole left of every assembler but the first
        for (int i = 0; i < TOP_POLES.length; i++) TOP_POLES[i] = ASSEMBLERS[i + 1] - 2f;
        // a pole right of every lab but the last
        for (int i = 0; i < BOTTOM_POLES.length; i++) BOTTOM_POLES[i] = LABS[i] + 2f;
    }

    /** Slot of each inserter on its belt, see {@link Belt#workers}. */
    public static final int[] GEAR_SLOTS = {7, 5, 4, 3, 2, 0, 11};
    /**
     * Slots must lie in 0..11 and be distinct per belt, since each Inserter writes itself into
     * belt.workers[slot] and a repeat would overwrite an earlier one.
     */
    public static final int[] PLATE_SLOTS = {0, 7, 3, 10, 5, 1, 8};
    public static final int[] SCIENCE_SLOTS = {3, 8, 0, 6};
    /** Decorative grass layout, row-major over the 7x4 ground grid. */
    public static final int[] GRASS = {
            14, 14, 14, 6, 5, 15, 5,
            3, 14, 9, 4, 2, 1, 12,
            14, 5, 0, 2, 1, 1, 6,
            7, 0, 14, 10, 14, 6, 7,
    };

    /**
     * Size the vignette shader was last built for; draw rebuilds the shader only when the view
     * size differs.
     */
    public int vignetteWidth, vignetteHeight;
    public final File graphics;
    /**
     * Every bitmap decoded by load or loadBand, kept so release can recycle them all.
     */
    public final ArrayList<Bitmap> sheets = new ArrayList<>();

    public final Sprite
            grass,
            amBase,
            amAnim,
            amShadow,
            lab,
            labPatch,
            labShadow,
            beltAnim,
            pole,
            platform;
    /**
     * Plain bitmaps that segment stretches between two points rather than cutting frames from
     * them.
     */
    public final Bitmap
            arm,
            handOpen,
            handClosed;
    public final Sprite
            robot,
            robotShadow;

    public final Belt gearBelt;
    public final Belt plateBelt;
    public final Belt scienceBelt;
    public final Belt[] belts;
    public final Inserter[] gearInserters;
    public final Inserter[] plateInserters;
    public final Inserter[] scienceInserters;
    /**
     * All inserters in gear, plate, science order, which is the order their arms are painted.
     */
    public final Inserter[] inserters;
    // direction, y, phase
    public final Robot robots[] = {new Robot(12, 4.8f, 0f), new Robot(12, 9.4f, 0.55f), new Robot(4, 7.6f, 0.3f)};

    /**
     * The rects and paints are reused by every blit and segment call, so drawing a frame allocates
     * no new ones.
     */
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint shade = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect src = new Rect();
    public final RectF dst = new RectF();
    public final Path[] wires;
    public final Paint vignette = new Paint();

    public Factory(File graphics) throws IOException {
        this.graphics = graphics;

        // The grass band is decoded from row 320 at 256 rows high, so only the first row of 256 px
        // frames exists; every GRASS value is below 16, which keeps it in that row. Flags 48 drop
        // both shifts.
        grass = new Sprite(loadBand(320, "terrain/grass-1.png"), 256, 256, 16, 0, 0, 48);
        amBase = new Sprite(load("entity/assembling-machine-2/assembling-machine-2-base.png"), 200, 188, 0, 0, 2.5f, 24);
        amAnim = new Sprite(load("entity/assembling-machine-2/assembling-machine-2-anim.png"), 148, 158, 8, 1.5f, -15.5f);
        amShadow = new Sprite(load("entity/assembling-machine-2/assembling-machine-2-shadow.png"), 54, 160, 0, 45.5f, 0.5f, 8);
        lab = new Sprite(load("entity/lab/lab.png"), 194, 174, 11, 0, 1.5f, 16);
        labPatch = new Sprite(load("entity/lab/lab-integration.png"), 242, 162, 0, 0, 15.5f, 24);
        labShadow = new Sprite(load("entity/lab/lab-shadow.png"), 242, 136, 0, 13, 11, 8);
        // The 256-row band holds two rows of 128 px frames: frames 0-15 for east belts and 16-31
        // for west belts.
        beltAnim = new Sprite(loadBand(0, "entity/transport-belt/transport-belt.png"), 128, 128, 16, 0, 0, 48);
        pole = new Sprite(load("entity/small-electric-pole/small-electric-pole.png"), 72, 220, 0, 0, -21, 24);
        platform = new Sprite(load("entity/inserter/inserter-platform.png"), 105, 79, 4, 1.5f, 6.5f);
        arm = load("entity/inserter/inserter-hand-base.png");
        handOpen = load("entity/inserter/inserter-hand-open.png");
        handClosed = load("entity/inserter/inserter-hand-closed.png");
        robot = new Sprite(load("entity/construction-robot/construction-robot.png"), 66, 76, 16, 0, -4.5f, 16);
        robotShadow = new Sprite(load("entity/construction-robot/construction-robot-shadow.png"), 104, 49, 16, 33.5f, 18.75f);

        // A full belt shows items until an inserter's hand takes them; a non-full belt shows items
        // only after an inserter's hand has placed them.
        gearBelt = new Belt(0.5f, true, false, load("icons/iron-gear-wheel.png"));
        plateBelt = new Belt(6.5f, true, true, load("icons/iron-plate.png"));
        scienceBelt = new Belt(8.5f, false, true, load("icons/automation-science-pack.png"));
        belts = new Belt[] {gearBelt, plateBelt, scienceBelt};
        // Belts must exist before this point, because each Inserter constructor writes into its
        // belt's workers.
        gearInserters = new Inserter[ASSEMBLERS.length];
        for (int i = 0; i < ASSEMBLERS.length; i++)
            gearInserters[i] = new Inserter(ASSEMBLERS[i], 1.5f, true, gearBelt, GEAR_SLOTS[i]);
        plateInserters = new Inserter[ASSEMBLERS.length];
        for (int i = 0; i < ASSEMBLERS.length; i++)
            plateInserters[i] = new Inserter(ASSEMBLERS[i], 5.5f, true, plateBelt, PLATE_SLOTS[i]);
        scienceInserters = new Inserter[LABS.length];
        for (int i = 0; i < LABS.length; i++)
            scienceInserters[i] = new Inserter(LABS[i], 9.5f, false, scienceBelt, SCIENCE_SLOTS[i]);
        inserters = ArraysKt.plus(ArraysKt.plus(gearInserters, plateInserters), scienceInserters);

        shade.setAlpha(140);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(3f);
        ArrayList<Path> strands = new ArrayList<>();
        // the top wire runs from beyond the left edge through every pole to beyond the right edge
        float[] feeders = new float[TOP_POLES.length + 1];
        // feeders becomes -1.5, 1.5, 5.5, ..., 25.5, 29.5, giving seven top spans, including one
        // from off-screen on each side.
        feeders[0] = -1.5f;
        System.arraycopy(TOP_POLES, 0, feeders, 1, TOP_POLES.length);
        // copyOf grows the array by one slot so the right-hand off-screen end can be appended.
        feeders = Arrays.copyOf(feeders, feeders.length + 1);
        feeders[feeders.length - 1] = 29.5f;
        for (int i = 0; i + 1 < feeders.length; i++)
            strands.add(wire(feeders[i], feeders[i + 1], 3.5f));
        // The bottom row has no off-screen feeders, so only the two spans between its three poles
        // are built.
        for (int i = 0; i + 1 < BOTTOM_POLES.length; i++)
            strands.add(wire(BOTTOM_POLES[i], BOTTOM_POLES[i + 1], 11.2f));
        wires = strands.toArray(new Path[0]);
    }

    @Override
    public final int getFps() {
        // Must match the 30 ticks per second that draw derives from elapsed time.
        return 30;
    }

    /** A wire sagging between two poles of the same row. */
    public static Path wire(float x1, float x2, float row) {
        Path p = new Path();
        // For row 3.5, y is 224 - 114 = 110. The control point lies 60 px lower, so the quadratic
        // curve's midpoint sags 30 px. Both ends sit 14 px inside the pole centres.
        float y = row * TILE - 114, sag = 60;
        p.moveTo(x1 * TILE + 14, y);
        p.quadTo((x1 + x2) / 2 * TILE, y + sag, x2 * TILE - 14, y);
        return p;
    }

    /** A sprite sheet cut into equal frames. */
    public static final class Sprite {
        public final Bitmap sheet;
        /**
         * Frame size in sheet pixels; frame n sits at column n % perRow and row n / perRow.
         */
        public final short w, h;
        public final int perRow;
        /** Offset of the sprite from its tile position. */
        public final float shiftX, shiftY;

        public Sprite(Bitmap sheet, int w, int h, int perRow, float shiftX, float shiftY) {
            this.sheet = sheet;
            this.w = (short) w;
            this.h = (short) h;
            this.perRow = perRow;
            this.shiftX = shiftX;
            this.shiftY = shiftY;
        }

        /** Flag 8 makes the sheet a single column, flags 16 and 32 drop the horizontal and vertical shift. */
        public Sprite(Bitmap sheet, int w, int h, int columns, float shiftX, float shiftY, int flags) {
            // For example, flags 24 (8 + 16) give one column and zero horizontal shift, while
            // flags 48 zero both shifts and keep the column count.
            this(sheet, w, h, (flags & 8) != 0 ? 1 : columns,
                    (flags & 16) != 0 ? 0 : shiftX, (flags & 32) != 0 ? 0 : shiftY);
        }
    }

    /** A construction robot flying across the scene. */
    public static final class Robot {
        /**
         * Direction also selects the sprite frames: the shadow uses it directly and the robot uses
         * direction + 16.
         */
        public final byte direction; // 12 flies left, 4 flies right
        public final float phase, y;
        public Robot(int direction, float y, float phase) {
            this.direction = (byte) direction;
            this.y = y;
            this.phase = phase;
        }
    }

    /** An inserter moving items between a belt and a machine. */
    public static final class Inserter {
        public final float x, y;
        /**
         * South picks the side where the head lands at full swing: below the platform when true,
         * above it when false.
         */
        public final boolean south;
        public final Belt belt;
        public final float phase;
        /** Where the hand meets the belt, in the belt's unmirrored pixels. */
        public final float hand;
        public Inserter(float x, float y, boolean south, Belt belt, int slot) {
            this.x = x;
            this.y = y;
            this.south = south;
            this.belt = belt;
            // The arm's offset into its 48-tick cycle: slots 0..11 give 0..44 ticks.
            this.phase = slot * 4f;
            // The hand is stored in unmirrored belt coordinates. For example, a gear inserter at
            // 3.5 gives 224, and a lab inserter at 11.5 on the west belt gives 1760 - 736 = 1024.
            this.hand = belt.east ? x * TILE : 1760 - x * TILE;
            belt.workers[slot] = this;
        }
    }

    /**
     * A belt row whose items move toward larger x when east is true; west belts are computed the
     * same way and mirrored at draw time. `workers` maps each of the 12 item slots to the inserter
     * serving it, or null.
     */
    public static final class Belt {
        public final float y;
        public final boolean east, full;
        public final Inserter[] workers;
        public final Bitmap icon;
        public Belt(float y, boolean east, boolean full, Bitmap icon) {
            this.y = y;
            this.east = east;
            this.full = full;
            this.workers = new Inserter[12];
            this.icon = icon;
        }
    }

    @Override
    public final void draw(Canvas canvas, int w, int h, double elapsed) {
        // Every animation period below divides 288 ticks: belt frames, machine frames, lab frames,
        // arm cycles, robot crossings and item spacing. This lets the wrap stay seamless.
        int tick = (int) ((long) Math.floor(elapsed * 30d) % 288);
        canvas.drawColor(0xFF201810);
        int save = canvas.save();
        try {
            // Everything until the restore is in the 1760x800 world space that cover sets up; the
            // vignette afterwards is drawn in view pixels.
            cover(canvas, w, h, 1760f, 800f);
            for (int i = 0; i < GRASS.length; i++)
                put(canvas, grass, GRASS[i], (i % 7 << 2) + 2, (i / 7 << 2) + 2, paint);
            for (int i = 0; i < ASSEMBLERS.length; i++)
                put(canvas, amShadow, 0, ASSEMBLERS[i], 3.5f, shade);
            for (int i = 0; i < LABS.length; i++)
                put(canvas, labShadow, 0, LABS[i], 11.5f, shade);

            for (Belt belt : belts) {
                // Advances two belt frames per tick; west belts start at frame 16.
                int offset = (belt.east ? 0 : 16) + (tick * 2) % 16;
                // Centres run from -0.5 to 28.5 tiles, so the belt extends past both world edges.
                for (int x = -1; x < 29; x++)
                    put(canvas, beltAnim, offset, x + 0.5f, belt.y, paint);

                // items travel 16 px apart; each inserter's hand splits its slot's items
                // into a stretch that carries them and one that doesn't
                int shift = tick * 4;
                // Minus binds tighter than the shift, and the arithmetic shift floors negative
                // values. At tick 0, items run from index -3 to 112, which covers icons partly
                // beyond x -40..1800.
                int first = -40 - shift >> 4;
                int last = 1800 - shift >> 4;
                for (int combined = first; combined <= last; combined++) {
                    int x = (combined << 4) + shift;
                    // floorMod keeps the slot in 0..11 for negative indices. Items of one slot are
                    // 192 px apart and move 4 px per tick, so one crosses its hand every 48 ticks,
                    // matching the arm cycle.
                    Inserter worker = belt.workers[Math.floorMod(combined, 12)];
                    boolean shown = belt.full;
                    if (worker != null) shown = belt.full ? x < worker.hand : x >= worker.hand;
                    if (!shown)
                        continue;
                    // Mirroring happens after the hand test, because hands are stored in
                    // unmirrored coordinates.
                    if (!belt.east) x = 1760 - x;
                    // Alternate items are offset a quarter tile up or down, forming two lanes.
                    float wobble = (combined & 1) != 0 ? 0.25f : -0.25f;
                    icon(canvas, belt.icon, x / (float) TILE, wobble + belt.y, 32);
                }
            }
            // Gear platforms are drawn before the assemblers so the machines overlap them; the
            // other platforms are drawn after.
            for (Inserter inserter : gearInserters) drawPlatform(canvas, inserter);
            for (int i = 0; i < ASSEMBLERS.length; i++) {
                put(canvas, amBase, 0, ASSEMBLERS[i], 3.5f, paint);
                // Integer division gives two frames per three ticks, and i * 23 desynchronises the
                // machines; for example, tick 30 with i = 1 gives frame 43.
                put(canvas, amAnim, ((tick * 2 / 3) + i * 23) % 64, ASSEMBLERS[i], 3.5f, paint);
            }
            for (float pole : TOP_POLES) put(canvas, this.pole, 0, pole, 3.5f, paint);
            for (Inserter inserter : plateInserters) drawPlatform(canvas, inserter);
            for (Inserter inserter : scienceInserters) drawPlatform(canvas, inserter);
            for (float pole : BOTTOM_POLES) put(canvas, this.pole, 0, pole, 11.2f, paint);
            for (int i = 0; i < LABS.length; i++) {
                put(canvas, labPatch, 0, LABS[i], 11.5f, paint);
                // Advances 33 frames every 96 ticks; i * 13 staggers the labs.
                put(canvas, lab, ((i * 13) + (tick * 33 / FULL)) % 33, LABS[i], 11.5f, paint);
            }

            // Arms are drawn after every machine so they stay on top.
            for (Inserter inserter : inserters) drawArm(canvas, inserter, tick);
            for (Path strand : wires) {
                // Each wire is first drawn translucent and offset by (44, 150) as its shadow, then
                // drawn solid in place.
                line.setColor(0x4F1E1810);
                int above = canvas.save();
                canvas.translate(44, 150);
                try {
                    canvas.drawPath(strand, line);
                } finally {
                    canvas.restoreToCount(above);
                }
                line.setColor(0xFF965C34);
                canvas.drawPath(strand, line);
            }
            for (Robot robot : robots) {
                // One crossing of 2144 px takes 288 ticks. Direction 12 runs x from 1952 down to
                // -192, while any other direction runs from -192 up to 1952, ending 192 px beyond
                // each edge.
                float travel = (tick / 288f + robot.phase) % 1f * 2144;
                float x = robot.direction == 12 ? 1952 - travel : travel - 192;
                // The robot bobs plus or minus 3 px, six times per crossing.
                float lift = (float) (Math.sin((tick / 48d + robot.phase) * 2 * Math.PI) * 3);
                put(canvas, robotShadow, robot.direction, x / TILE, robot.y, shade);
                put(canvas, this.robot, robot.direction + 16, x / TILE, lift / TILE + (robot.y - 0.9f), paint);
            }
        } finally {
            // Restoring first puts the vignette in view pixels, not world pixels.
            canvas.restoreToCount(save);
        }
        if (w != vignetteWidth || h != vignetteHeight) {
            vignetteWidth = w;
            vignetteHeight = h;
            // The bottom-left corner lies 0.6w by 0.6h from the centre, which is each radius
            // divided by √2.
            vignette.setShader(Factorio.elliptical(w * 0.60f, h * 0.40f, w * 0.60f * 1.4142135f,
                    h * 0.60f * 1.4142135f, new int[] {0x00201810, 0x00201810, 0xB3201810},
                    new float[] {0f, 0.4f, 1f}));
        }
        canvas.drawRect(0, 0, w, h, vignette);
    }

    public final void drawArm(Canvas canvas, Inserter inserter, int tick) {
        double turns = (tick + inserter.phase) / 48d;
        // Gives the position within the 48-tick cycle. For example, tick 10 with phase 12 gives
        // cycle 22, where the arm rests empty at swing 0.
        float cycle = (float) (turns - Math.floor(turns)) * 48f;
        // 48-tick cycle: carry the item over (0-20), drop and wait (20-24), swing back (24-44),
        // pick up the next item (44-48)
        boolean held = cycle >= 44 || cycle < 20;
        float swing = 1f;
        if (cycle < 20) swing = 1 - Factorio.smooth(cycle / 20f);
        else if (cycle < 24) swing = 0;
        else if (cycle < 44) swing = Factorio.smooth((cycle - 24) / 20f);
        // At swing 1 the angle is π, and the head sits 64 px from the base toward the south side.
        // At swing 0 it sits 76.8 px the other way. Along the way, sin bulges it sideways by up to
        // 0.9 of reach.
        double angle = swing * Math.PI;
        float reach = (1.2f - swing * 0.2f) * 64; // head distance from the shoulder
        float shX = inserter.x * TILE + 2, baseY = inserter.y * TILE, shY = baseY - 8;
        float headX = (float) (Math.sin(angle) * reach * 0.9 + shX),
                headY = (float) (Math.cos(angle) * (inserter.south ? -1 : 1) * reach + baseY);
        // The elbow is the shoulder-head midpoint raised 26.88 px; the arm runs from shoulder to
        // elbow, and the hand runs from head to elbow.
        float axisX = (shX + headX) / 2, axisY = (shY + headY) / 2 - 26.88f;
        segment(canvas, arm, shX, shY, axisX, axisY, 16);
        segment(canvas, held ? handClosed : handOpen, headX, headY, axisX, axisY, 36);
        if (held) icon(canvas, inserter.belt.icon, headX / TILE, headY / TILE, 26);
    }

    public final void drawPlatform(Canvas canvas, Inserter inserter) {
        // Platform frame 0 faces south and frame 2 faces north.
        int direction = inserter.south ? 0 : 2;
        put(canvas, platform, direction, inserter.x, inserter.y, paint);
    }

    public final void icon(Canvas canvas, Bitmap bitmap, float x, float y, int size) {
        float left = start(size, x, 0), top = start(size, y, 0);
        // At 32 px the icon copies the 32x32 region at x 64 unscaled; any other size scales the
        // 64x64 region at the origin.
        if (size == 32) blit(canvas, bitmap, 64, 0, 32, 32, left, top, 32, 32, paint);
        else blit(canvas, bitmap, 0, 0, 64, 64, left, top, size, size, paint);
    }

    public final void put(Canvas canvas, Sprite sprite, int direction, float x, float y, Paint paint) {
        Bitmap bitmap = sprite.sheet;
        // For example, amAnim frame 43 with 8 per row gives column 3, row 5, so sx 444 and sy 790.
        int sx = direction % sprite.perRow * sprite.w, sy = direction / sprite.perRow * sprite.h;
        blit(canvas, bitmap, sx, sy, sprite.w, sprite.h, start(sprite.w, x, sprite.shiftX),
                start(sprite.h, y, sprite.shiftY), sprite.w, sprite.h, paint);
    }

    public final void segment(Canvas canvas, Bitmap bitmap, float x1, float y1, float x2, float y2, float width) {
        // Lengths are clamped to at least 4 px so a collapsed segment still draws.
        float length = Math.max(4f, (float) Math.hypot(x1 - x2, y1 - y2));
        int save = canvas.save();
        canvas.translate((x1 + x2) / 2, (y1 + y2) / 2);
        try {
            // atan2(dx, -dy) in degrees turns the bitmap's vertical axis along the line from (x2,
            // y2) to (x1, y1).
            canvas.rotate((float) ((float) Math.atan2(x1 - x2, -(y1 - y2)) * 180f / Math.PI));
            dst.set(-width / 2, -length / 2, width / 2, length / 2);
            canvas.drawBitmap(bitmap, null, dst, paint);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /** Screen edge of a sprite of the given size centred on a tile coordinate, moved by its shift. */
    public static float start(int size, float at, float shift) {
        // Shift is in 32 px half-tiles, and adding 0.5 before floor rounds to a whole pixel. For
        // example, amBase has height 188, y 3.5 and shift 2.5: floor(5 + 224 - 94 + 0.5) = 135.
        return (float) Math.floor(shift * TILE / 32f + at * TILE - size / 2f + 0.5f);
    }

    public final void blit(Canvas canvas, Bitmap bitmap, int left, int top, int width, int height, float x, float y,
                      float toWidth, float toHeight, Paint paint) {
        src.set(left, top, left + width, top + height);
        dst.set(x, y, x + toWidth, y + toHeight);
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    public final Bitmap loadBand(int top, String assetPath) throws IOException {
        // Only a 256-row strip starting at top is decoded, using the full image width.
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(new File(graphics, assetPath).getPath(), false);
        try {
            Bitmap sheet = decoder.decodeRegion(new Rect(0, top, decoder.getWidth(), top + 256), null);
            if (sheet == null) {
                throw new FileNotFoundException(assetPath);
            }
            sheets.add(sheet);

            return sheet;
        } finally {
            // The decoder is recycled on every path, including when the region decodes to null.
            decoder.recycle();
        }
    }

    public final Bitmap load(String assetPath) throws FileNotFoundException {
        File file = new File(graphics, assetPath);
        // A null result, whether from a missing or an undecodable file, is reported as
        // FileNotFoundException naming the asset.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null)
            throw new FileNotFoundException(assetPath);
        sheets.add(bitmap);

        return bitmap;
    }

    @Override
    public final void release() {
        // After this, every sprite and icon bitmap is recycled, so draw must not run again.
        for (Bitmap sheet : sheets) sheet.recycle();
    }
}
