/*
 * Paints an on-screen controller and turns touches into game input or into edits of its own
 * layout. Touches arrive through pointerDown, pointerMove and pointerUp, keyed by pointer id. A
 * toolbar hit is held until that finger lifts. A press during play goes through press into the
 * pressed array and the control's own state. A press while editing goes into the editor's drag,
 * pinch and counter-finger slots. onDraw reads the same layout, editor and toolbar state each
 * frame, schedules sprite loads at a scale rounded to the frame size, and asks for another frame
 * while anything animates. reload reads the layout from preferences, and layout.save writes it
 * back on Done, Hide and Show.
 */
package app.alveria.ui.controller

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.KeyEvent
import android.view.View

import app.alveria.core.controller.Input
import app.alveria.core.controller.InputBridge
import app.alveria.core.controller.VirtualPad
import app.alveria.core.system.Settings
import app.alveria.core.system.mainHandler
import app.alveria.ui.kit.Factorio
import app.alveria.ui.screens.game.OverlayView

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Draws the virtual pad and turns touches into game input.
 *
 * The drawing lives in [PadPainter], the layout and its saved state in
 * [PadLayout], the on-screen editor in [LayoutEditor], and the tool buttons
 * in [Toolbar].
 *
 * @param input Which input mode the pad serves.
 * @param counter The counter overlay, placed and sized from the layout.
 * @param onSprites Called with the current sprite set, or null when detached.
 */
class ControllerView(
	activity: Activity,
	val input: Input,
	val counter: OverlayView,
	val onSprites: (SpriteSet?) -> Unit,
) : View(activity) {

	/** The buttons on the current layout, and the position and size of each. */
	val layout = PadLayout(activity, input == Input.KEYS)

	/** Draws everything the player sees: controls, sticks, buttons and the toolbar. */
	private val painter = PadPainter(activity, layout)

	/** The row of tool buttons. */
	private val toolbar = Toolbar(layout, painter) { editor.active }

	/** The on-screen editor: what moving, resizing and adding a control does. */
	val editor: LayoutEditor =
		LayoutEditor(layout, painter, toolbar, counter, ::haptic)

	/** The key panels, in keys mode only. */
	val panels = if (input == Input.KEYS) {
		// The panels register themselves with the editor, which must already exist at this point;
		// their callback refreshes the shown controls and redraws.
		KeyPanels(activity, layout, painter) { layout.refreshShown(); invalidate() }
			.also { editor.panels = it }
	} else null

	/** For haptic feedback. */
	private val vibrator: Vibrator? = activity.getSystemService(Vibrator::class.java)

	/** The vibration and touch-mode settings. */
	private val settings = Settings(activity)

	/** The control each finger is pressing. */
	private val pressed = arrayOfNulls<Control>(32)

	/** Where the counter overlay was last measured. */
	private val counterBox = RectF()

	/** Called when the keyboard tool is used. */
	var onKeyboard: () -> Unit = {}

	/** Gesture output bound to this view. */
	val gestureOut = GestureOut(this)

	/** Where key presses from the pad go. */
	var keyOut: KeyOut? by layout::keyOut

	/** Called when the shown set changes. */
	var onSetShown: ((String) -> Unit)? by layout::onSwitch

	/** With a keyboard input, or a pad in hand, the on-screen controls step aside unless editing. */
	private val stepAside get() =
		(input == Input.KEYBOARD || (input == Input.PAD && padInHand)) && !editor.active

	/** Whether the window set is shown. */
	val windowOpen get() = layout.set == "window"

	/** Whether a key panel is open. */
	val panelOpen get() = panels?.host?.isOpen == true

	/** Closes the open key panel, if any. */
	fun closePanel() { panels?.close() }

	/** Plays [effect] when vibration is on. */
	fun haptic(effect: VibrationEffect) {
		if (settings.vibration) vibrator?.vibrate(effect)
	}

	/** Whether a physical pad is in the player's hands. */
	var padInHand = false
		set(value) {
			// Setting the same value again returns at once, so it neither releases held controls
			// nor redraws.
			if (field == value) return
			field = value
			// Stepping aside lets go of whatever the fingers held.
			if (stepAside) releaseAll() else invalidate()
		}

	/** Whether any of the pad's own controls are on screen at all. */
	private val controlsShown: Boolean
		get() = !stepAside && !layout.hidden

	/**
	 * What a press on [control] does once it lands. A drawer button opens or
	 * closes its drawer, a tool key runs its tool, and a key that shows a set
	 * switches to it.
	 */
	fun acted(control: Control) {
		// Runs at the end of every press that isn't waiting on a long-press timer, including the
		// press of a second finger on a control already held.
		when (val kind = control.kind) {
			is Kind.Drawer -> {
				// Compared by identity: pressing the drawer button that is already open closes it,
				// and any other drawer button replaces the open one.
				if (layout.openDrawer === control) layout.closeDrawer() else {
					layout.openDrawer = control
					layout.refreshShown()
				}
			}
			is Kind.ToolKey -> {
				layout.closeDrawer()
				use(kind.tool)
			}
			// A key that shows a set switches to it, or back to the game set when that set is already shown.
			is Kind.Key -> {
				val shows = control.shows
				if (shows != null) {
					// For a key showing set A: if A is already shown this goes back to "game",
					// otherwise it goes to A; a key showing "game" always goes to "game".
					layout.switchTo(if (shows == "game" || layout.set == shows) "game" else shows)
				}
			}
			else -> Unit
		}
	}

	/**
	 * Runs after the properties declared above are initialized, since initializers run in
	 * declaration order; it loads the saved layout and places the counter.
	 */
	init { reload() }

	/** Drops the sprites, and frees the loaded set after a delay. */
	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		val sprites = painter.sprites
		// The recorded moves are cleared only when a sprite set was attached.
		if (sprites.sprites != null) sprites.moves.clear()
		sprites.sprites = null
		onSprites(null)
		// Clearing ready drops the reference to this view's invalidate; onDraw installs it again
		// on the next draw.
		ControlSprites.ready = {}
		val loaded = ControlSprites.loaded ?: return
		ControlSprites.loaded = null
		ControlSprites.loadedScale = 0f
		ControlSprites.wantedScale = 0f
		// Bumping generation makes it differ from the number that any load already handed to the
		// worker was given, and the loading map is emptied.
		ControlSprites.generation++
		ControlSprites.loading.clear()
		// The loaded set is recycled a second later on the main handler rather than at once.
		mainHandler.postDelayed({ loaded.recycle() }, 1000L)
	}

	/** Draws the controls, the editor and the toolbar. */
	override fun onDraw(canvas: Canvas) {
		val tools = tools()
		// With no tools and the controls stepped aside or hidden, there is nothing to draw.
		if (tools.isEmpty() && !controlsShown) return
		val sheet = Factorio.get(context)
		painter.box = settings.touch == Settings.Touch.BOX

		// A translucent black wash dims the game behind the editor.
		if (editor.active) canvas.drawColor(0x55000000)

		// Sprites are loaded in steps of 5% of a 1440 px frame, off the main thread.
		ControlSprites.ready = ::invalidate
		// Each draw hands this view's invalidate to ControlSprites as its ready callback, and
		// detaching resets it to a no-op.
		val frame = layout.frame
		if (frame > 0f) {
			// The frame is taken as a share of 1440, capped at 1, then rounded to the nearest 0.05
			// with a floor of 0.05. A 1000 px frame gives 0.694, which is 13.9 steps, rounded to
			// 14, so 0.70. A 2000 px frame caps at 1.0. A 30 px frame rounds to 0 steps and is
			// raised to 0.05.
			val scale = ((frame / 1440f).coerceAtMost(1f) / 0.05f).roundToInt().coerceAtLeast(1) * 0.05f
			// A load is queued only when the scale matches neither the loaded set nor the one
			// already wanted, so repeated draws don't queue the same load again.
			if (scale != ControlSprites.loadedScale && scale != ControlSprites.wantedScale) {
				val appContext = context.applicationContext
				ControlSprites.wantedScale = scale
				// Each request takes a fresh generation number, passed to the load with the
				// application context.
				val generation = ++ControlSprites.generation
				ControlSprites.worker.execute { ControlSprites.load(appContext, scale, generation) }
			}
		}
		val sprites = ControlSprites.loaded
		// When the loaded set has changed since the last frame, the painter switches to it, its
		// moves are cleared and onSprites is told.
		if (sprites != painter.sprites.sprites) {
			if (sprites != painter.sprites.sprites) painter.sprites.moves.clear()
			painter.sprites.sprites = sprites
			onSprites(sprites)
		}

		// Set when any drawing reports Drawn.MOVING, in which case one more frame is requested.
		var animating = false
		val now = SystemClock.uptimeMillis()

		if (controlsShown) {
			val selected = editor.selected

			// Below full opacity the controls go into a translucent layer, and the drawer buttons
			// are drawn on top of it at full opacity.
			val opacity = if (editor.active) maxOf(layout.opacity, 0.35f) else layout.opacity
			// While editing, opacity is raised to at least 0.35, so controls that were set fainter
			// stay visible enough to edit.
			if (opacity >= 1f) {
				for (control in layout.shownControls) if (painter.draw(canvas, control, control === selected, now) == Drawn.MOVING) animating = true
			} else {
				// The layer alpha is opacity times 255, truncated, so 0.5 gives 127. Drawer
				// buttons are skipped in this pass and drawn after the layer is restored, at full
				// opacity.
				val shelf = canvas.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), (opacity * 255).toInt())
				var behind = false
				for (control in layout.shownControls) {
					if (control.kind is Kind.Drawer) continue
					if (painter.draw(canvas, control, control === selected, now) == Drawn.MOVING) behind = true
				}
				canvas.restoreToCount(shelf)
				var inFront = false
				for (control in layout.shownControls) {
					if (control.kind !is Kind.Drawer) continue
					if (painter.draw(canvas, control, control === selected, now) == Drawn.MOVING) inFront = true
				}
				if (behind || inFront) animating = true
			}

			// The open drawer: its panel, its keys and their captions.
			if (layout.openDrawer != null) {
				// All drawer keys share one radius, 5.75% of the frame; a 1000 px frame gives 57.5
				// px.
				val radius = layout.frame * 0.115f / 2f
				// The glass panel behind the drawer keys is drawn only outside keypad layouts.
				if (!layout.keypad) painter.glass.draw(canvas, layout.drawerPanel, Factorio.dp(painter.glass.context, 9f))
				val point = painter.point
				var moving = false
				for ((i, control) in layout.drawerKeys.withIndex()) {
					// drawerCentre fills the shared point, so point is read right after each call.
					layout.drawerCentre(i, point)
					if (painter.drawAt(point.x, point.y, radius, 1f, now, canvas, control, control === selected) == Drawn.MOVING) moving = true
					// The caption sits 1.55 radii below the key's centre, with letters 0.42 radii
					// high.
					if (layout.captioned(control)) painter.shadowedLetter(canvas, control.name, point.x, 1.55f * radius + point.y, radius * 0.42f)
				}
				if (moving) animating = true
			}
		}

		// The set chips while editing in keys mode, with a last chip for a new set.
		if (editor.active && layout.keysMode) {
			// chips holds one more rect than there are sets; the last one is the "+" chip for a
			// new set.
			val ids = layout.sets.keys.toList()
			val chips = editor.chips
			val bounds = editor.bounds
			editor.placeChips(ids)
			val size = editor.toolbar.size * 0.8f
			// The backing glass spans from the first chip to the "+" chip and grows by 14% of the
			// chip size on every side.
			bounds.set(chips.first().left, chips.first().top, chips[ids.size].right, chips.first().bottom)
			bounds.inset(-size * 0.14f, -size * 0.14f)
			painter.glass.draw(canvas, bounds, size * 0.3f)
			val fill = painter.fill
			val corner = size * 0.2f
			for (i in 0..ids.size) {
				val current = i < ids.size && layout.set == ids[i]
				val chip = chips[i]
				if (!current) {
					fill.color = 0x10FFFFFF
					canvas.drawRoundRect(chip, corner, corner, fill)
				} else {
					// The current set's chip gets the gradient and a light top edge.
					painter.matrix.setScale(1f, chip.height())
					// The gradient is fitted to this chip by scaling it to the chip's height and
					// shifting it to the chip's top.
					painter.matrix.postTranslate(0f, chip.top)
					painter.chipShade.setLocalMatrix(painter.matrix)
					fill.color = 0xFF000000.toInt()
					fill.shader = painter.chipShade
					canvas.drawRoundRect(chip, corner, corner, fill)
					fill.shader = null
					val save = canvas.save()
					// Clipping to a strip px(2f) tall at the chip's top makes the second, light
					// fill show only as a top edge.
					canvas.clipRect(chip.left, chip.top, chip.right, chip.top + painter.px(2f))
					try {
						fill.color = 0xFFFFE2AA.toInt()
						canvas.drawRoundRect(chip, corner, corner, fill)
					} finally {
						canvas.restoreToCount(save)
					}
				}
				painter.letter(
					canvas,
					if (i < ids.size) layout.title(ids[i]) else "+",
					chip.centerX(),
					chip.centerY(),
					size * 0.42f,
					if (current) 0xFF2A2926.toInt() else 0xFFEDEBE6.toInt(),
				)
			}
		}

		// Brackets around the selected counter.
		if (editor.counterSelected) {
			counter.bounds(counterBox)
			if (!counterBox.isEmpty) {
				painter.rect.set(counterBox)
				val pad = -layout.frame * 0.008f
				painter.rect.inset(pad, pad)
				painter.brackets(canvas)
			}
		}

		if (tools.isNotEmpty()) {
			val adding = editor.adding
			val down = toolbar.down
			val box = toolbar.box
			// A tool shows as down while any finger holds it; Add also shows as down while the add
			// picker is open.
			for (i in tools.indices) down[i] = tools[i] in toolbar.held || tools[i] == Tool.ADD && adding
			val size = toolbar.size
			// place moves toolbar.box onto a tool slot; slot 0 gives the bar's left and top used
			// below.
			toolbar.place(0, tools.size)
			val strips = painter.sprites
			val left = box.left
			val top = box.top
			// The sprite toolbar, when the set has one and a strip for every tool.
			var drawn = run strip@{
				// The block yields Drawn.NONE whenever the sprite set, its toolbar description or
				// any needed strip is missing, and the sheet toolbar below is drawn instead.
				val set = strips.sprites ?: return@strip Drawn.NONE
				val bar: JSONObject = set.toolbar ?: return@strip Drawn.NONE
				val start = set.getOrLoad(bar.optString("left")) ?: return@strip Drawn.NONE
				val middle = set.getOrLoad(bar.optString("middle")) ?: return@strip Drawn.NONE
				val end = set.getOrLoad(bar.optString("right")) ?: return@strip Drawn.NONE
				if (tools.any { set.getOrLoad(SpritePainter.TOOL_STRIPS.getValue(it)) == null }) return@strip Drawn.NONE
				val keySize = bar.getDouble("keySize").toFloat()
				// Sprite measures are scaled so that a key of keySize sprite pixels fills one tool
				// slot; with keySize 64 and a 96 px slot, the scale is 1.5.
				val scale = size / keySize
				// startX shifts the left cap so that the first key's centre, firstKeyX in sprite
				// units, lands in the middle of the first slot.
				val startX = left - (bar.getDouble("firstKeyX").toFloat() - keySize / 2f) * scale
				val half = size / 2f
				val centreY = top + half
				val y = centreY - bar.getDouble("keyY").toFloat() * scale
				var x = strips.piece(canvas, start, startX, y, scale)
				// One middle piece follows the left cap for each tool after the first; each piece
				// returns the x where the next one starts.
				for (i in 1 until tools.size) x = strips.piece(canvas, middle, x, y, scale)
				strips.piece(canvas, end, x, y, scale)
				var moving = false
				for ((i, tool) in tools.withIndex()) {
					val strip = set.getOrLoad(SpritePainter.TOOL_STRIPS.getValue(tool))
					// Tool i is centred at left plus i slots plus half a slot.
					if (strip != null && strips.drawStrip(canvas, tool, strip, down[i], i * size + left + half, centreY, size, now) == Drawn.MOVING) moving = true
				}
				if (moving) Drawn.MOVING else Drawn.STILL
			}
			// Without sprites, the toolbar is drawn from the GUI sheet.
			if (drawn == Drawn.NONE) {
				// The panel is widened to cover every tool slot before it is painted.
				box.right = tools.size * size + box.left
				painter.panel(canvas, sheet, box, size)
				for (i in tools.indices) {
					// Each call moves box onto slot i, which toolKey and keyIcon then draw into.
					toolbar.place(i, tools.size)
					painter.toolKey(canvas, sheet, box, down[i], size)
					painter.keyIcon(canvas, tools[i].icon, box.centerX(), box.centerY(), 0.63f * size, if (down[i]) 0xFF1E1E1E.toInt() else 0xFFE8E6E3.toInt())
				}
				drawn = Drawn.STILL
			}
			// The opacity label sits on the side of the toolbar away from the screen's edge.
			val opacityAt = tools.indexOf(Tool.OPACITY)
			if (opacityAt >= 0 && !adding) {
				toolbar.place(opacityAt, tools.size)
				val keySize = toolbar.size
				// When the toolbar's top is in the lower half of the layout, the label goes 0.28
				// key sizes above the key, otherwise the same distance below it.
				val labelY = if (toolbar.top > layout.height / 2f) box.top - 0.28f * keySize else box.bottom + 0.28f * keySize
				// Opacity is shown as a rounded percent, so 0.35 reads "35%".
				painter.shadowedLetter(canvas, "${(layout.opacity * 100f).roundToInt()}%", box.centerX(), labelY, keySize * 0.3f)
			}
			if (drawn == Drawn.MOVING) animating = true
		}

		// Requested before the add picker, whose early returns would otherwise skip it.
		if (animating) postInvalidateOnAnimation()

		// The add picker.
		if (editor.adding) {
			val choices = editor.addable()
			val rows = editor.rowRects(choices)
			// With no rows there is nothing to draw, and this return ends onDraw.
			if (rows.isEmpty()) return
			val size = editor.toolbar.size
			val bounds = editor.bounds
			bounds.set(rows.minOf { it.left }, rows.first().top, rows.maxOf { it.right }, rows.last().bottom)
			if (layout.keysMode) {
				bounds.inset(-size * 0.3f, -size * 0.18f)
				painter.glass.draw(canvas, bounds, Factorio.dp(painter.glass.context, 9f))
				val radius = size * 0.46f
				for ((i, row) in rows.withIndex()) {
					val control = choices[i]
					// Caps are drawn as wide as the key, up to two units.
					val units = if (control.kind.cap) control.units.coerceIn(1f, 2f) else 1f
					// A cap key is drawn as many units wide as the key, from one to two, so 2.5
					// units draws as 2. The key's centre sits that many radii in from the row's
					// left edge.
					val x = radius * units + row.left
					val y = row.centerY()
					if (control.kind.cap) {
						painter.drawAt(x, y, radius, units, now, canvas, control, false)
					} else {
						// A plain key uses the one-unit cap sprite with its icon on top, or the
						// painter's own key when that sprite isn't available.
						val cap = painter.sprites.sprites?.getOrLoad(SpritePainter.capName(false, 1f))
						if (cap != null) {
							painter.sprites.frame(canvas, cap, 0, x, y, 2f * radius)
							control.keyIcon?.let { painter.keyIcon(canvas, it, x, y, radius * 0.57f * 1.2f, 0xFFEDEBE6.toInt()) }
						} else {
							painter.drawKey(canvas, control, x, y, radius, false, 1f)
						}
					}
					// Only captioned controls get a name. It starts a tenth of a size past the
					// key's right edge and is centred on the row using the text's ascent and
					// descent.
					val name = control.name.takeIf { layout.captioned(control) } ?: ""
					if (name.isNotEmpty()) {
						val note = painter.note
						note.textSize = 0.34f * size
						canvas.drawText(name, 0.1f * size + (2f * radius * units + row.left), row.centerY() - (note.ascent() + note.descent()) / 2f, note)
					}
				}
				// In keys mode the picker ends the draw here; the sheet-style list below serves
				// the other modes.
				return
			}
			painter.panel(canvas, sheet, bounds, size)
			// Row labels are light on a GUI sheet and a fixed blue when there is none.
			val color = if (sheet != null) 0xFFE8E6E3.toInt() else 0xFF80CEF0.toInt()
			for ((i, row) in rows.withIndex()) {
				painter.toolKey(canvas, sheet, row, false, size)
				painter.letter(canvas, choices[i].name, row.centerX(), row.centerY(), size * 0.42f, color)
			}
		}
	}

	/** Resizes the layout to the view. */
	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = layout.resize(w, h)

	/** Lays the pad out again for the new configuration. */
	override fun onConfigurationChanged(newConfig: Configuration) =
		layout.resize(width, height)

	/**
	 * A press landed somewhere. Returns whether the view took the gesture.
	 */
	fun pointerDown(pointer: Int, x: Float, y: Float): Boolean {
		val tools = tools()
		val showing = controlsShown
		// A press just beside a tool still hits it, unless a control is under the finger.
		var held = toolbar.hit(tools, x, y, 0f)
		// A miss is tried again with a slop of 15% of the tool size. That near miss is dropped
		// when a shown control lies under the finger, so the control wins.
		if (held == null) {
			held = toolbar.hit(tools, x, y, toolbar.size * 0.15f)
			if (held != null && showing && layout.controlAt(x, y) != null) held = null
		}
		// Stored per finger even when null, which clears any tool left on this pointer id by an
		// earlier press.
		toolbar.held[pointer] = held
		if (held != null) {
			// The tool acts when this finger lifts.
			invalidate()
			// The tool is used in pointerUp, when this finger lifts.
			return true
		}

		// With the controls stepped aside or hidden, only the toolbar can take a press.
		if (!showing) return false

		if (!editor.active) {
			// A press on a drawer's key is a press on that key, and not on what opens it.
			layout.drawerKeyAt(x, y)?.let { press(x, y, pointer, it); return true }

			// Looked up only after drawer keys, which lie on top of the rest of the pad.
			val control = layout.controlAt(x, y)
			// Order matters: the open drawer's panel is checked first, then the drawer is closed;
			// a press whose only effect was closing the drawer stops there.
			if (layout.openDrawer != null) {
				// A press inside the open drawer's panel is taken; anywhere else closes the drawer.
				if (layout.drawerPanel.contains(x, y)) { invalidate(); return true }
				layout.closeDrawer()
				// On nothing, or on a drawer button, closing it is all the press does.
				if (control == null || control.kind is Kind.Drawer) { invalidate(); return true }
			}
			// A press on empty space returns false, telling the caller the view didn't take it.
			if (control != null) { press(x, y, pointer, control); return true }
			// Empty glass during play does nothing.
			return false
		}

		// From here on the player is editing.
		val drags = editor.drags
		// drags and last are arrays indexed by pointer id.
		val last = editor.last

		// While the add picker is open, a press on one of its rows adds that control.
		if (editor.adding) {
			val choices = editor.addable()
			val size = editor.toolbar.size
			val rows = editor.rowRects(choices)
			// Each row's hit area is widened by 6% of the tool size across and 10% up and down
			// before testing, so a press just off a row still picks it.
			val index = rows.indexOfFirst { row -> row.inset(-size * 0.06f, -size * 0.1f); row.contains(x, y) }
			// A press that misses every row falls through to the chips and controls below, with
			// the picker still open.
			if (index >= 0) {
				val chosen = choices[index]
				editor.adding = false
				if (chosen.id == "new") {
					// The "new" choice asks for a key in a panel and places the key made from the
					// answer; without panels, as outside keys mode, nothing is added.
					panels?.pickKey("New key", false) { editor.placeOwn(layout.addOwn(it, 2f, null)) }
				} else if (chosen.id.startsWith("shows:")) {
					// A "shows:" choice adds a key of your own, with no key codes, that shows the
					// chosen set.
					editor.placeOwn(layout.addOwn(IntArray(0), 2f, chosen.shows))
				} else {
					// A catalogue control comes back at its default placement.
					chosen.resetPlacement()
					// It is shown again. With a drawer open and a kind that fits drawers, it joins
					// that drawer; otherwise drawer becomes null and it joins the pad.
					chosen.shown = true
					// Added while a drawer is open, it goes into that drawer if it fits.
					chosen.drawer = layout.openDrawer?.id?.takeIf { chosen.kind.fitsDrawer }
					layout.refreshShown()
					editor.selected = chosen
					editor.counterSelected = false
					haptic(CLICK)
				}
				invalidate()
				return true
			}
		}

		// In keys mode, a press on a set chip switches sets; the chip after the last set makes a new one.
		val sets = layout.sets
		if (layout.keysMode) {
			val ids = sets.keys.toList()
			val own = layout.ownTitles
			editor.placeChips(ids)
			// Chips 0 until ids.size are sets, and index ids.size is the "+" chip.
			val chip = (0..ids.size).firstOrNull { editor.chips[it].contains(x, y) }
			if (chip != null) {
				editor.selected = null
				editor.counterSelected = false
				haptic(TICK)
				if (chip == ids.size) {
					// A new set of your own, numbered after the highest one, with a key back to the game set.
					panels?.let { panels ->
						val next = (own.keys.mapNotNull { it.removePrefix("set-").toIntOrNull() }.maxOrNull() ?: 0) + 1
						// The new number is one past the highest own id of the form set-N. With
						// set-1 and set-3, the new set is set-4, titled with the built-in set
						// count plus 4.
						val id = "set-$next"
						own[id] = "Set ${KeySets.BUILT_IN.size + next}"
						// The new set starts from its catalogue keys, is switched to, and gets a
						// key of your own that shows the game set.
						sets[id] = layout.catalogKeys(id)
						layout.switchTo(id)
						val back = layout.addOwn(IntArray(0), 2f, "game")
						back.x = 0.2683f
						back.y = 0.0799f
						panels.set(id)
					}
				} else if (layout.set == ids[chip] && ids[chip] in own) {
					// Tapping the chip of your own set while it is already shown opens its panel
					// instead of switching again.
					panels?.set(ids[chip])
				} else {
					layout.switchTo(ids[chip])
				}
				invalidate()
				return true
			}
		}

		// The finger's last position seeds later moves, which move controls by the distance
		// travelled.
		last[pointer].set(x, y)

		// A second finger while one holds the counter starts resizing it.
		val handle = editor.counterFinger
		// Only one pinch finger is taken, so a third finger falls through to the controls.
		if (handle != -1 && editor.counterPinch == -1) {
			editor.counterPinch = pointer
			// The starting span and the counter's current scale are recorded; later moves scale
			// the counter by the change in span.
			editor.pinch.startSpan = editor.span(pointer, handle)
			editor.pinch.startScale = layout.counterScale
			invalidate()
			return true
		}

		// A press on the counter picks it up.
		editor.counter.bounds(editor.counterBox)
		// Taken only when no finger already holds the counter. The grab offset keeps the counter's
		// corner at the same place relative to the finger.
		if (editor.counterFinger == -1 && editor.counterBox.contains(x, y)) {
			editor.counterFinger = pointer
			editor.grab.set(x - editor.counterBox.left, y - editor.counterBox.top)
			if (!editor.counterSelected) haptic(TICK)
			editor.selected = null
			editor.counterSelected = true
			invalidate()
			return true
		}

		// Open drawer keys come first, as they lie over the rest of the pad.
		val control = layout.drawerKeyAt(x, y) ?: layout.controlAt(x, y)
		// Open drawer keys are tested before the rest of the pad.
		if (control == null) {
			// Touching empty glass picks up nothing and puts everything down.
			editor.selected = null
			editor.counterSelected = false
			layout.closeDrawer()
			invalidate()
			return true
		}

		// Selecting a drawer button opens its drawer; pressing the selected, open one closes it.
		if (control.kind is Kind.Drawer) {
			// The drawer opens on the press that selects its button; a press on the button that is
			// both selected and open closes it.
			if (editor.selected === control && layout.openDrawer === control) layout.closeDrawer()
			else { layout.openDrawer = control; layout.refreshShown() }
		}

		// Looked up before this finger is stored, so it finds only another finger already on the
		// same control.
		val pinching = drags.indexOf(control)
		drags[pointer] = control
		if (pinching >= 0) {
			// Another finger is already holding it, so this one resizes instead of moving it.
			editor.pinch.startSpan = editor.span(pointer, pinching)
			editor.pinch.startScale = control.scale
			invalidate()
			return true
		}
		// Otherwise the press selects it.
		if (editor.selected !== control) {
			// Pressing the control that is already selected gives no tick.
			editor.selected = control
			editor.counterSelected = false
			haptic(TICK)
		}
		invalidate()
		return true
	}

	/**
	 * A finger moved.
	 */
	fun pointerMove(pointer: Int, x: Float, y: Float) {
		val editor = this.editor
		if (editor.active) {
			val box = editor.counterBox
			val grab = editor.grab
			val pinch = editor.pinch
			val drags = editor.drags
			val last = editor.last
			// The counter first, then the controls.
			if (pointer == editor.counterFinger || pointer == editor.counterPinch) {
				last[pointer].set(x, y)
				// With a pinch finger down the counter scales; with one finger it is dragged.
				if (editor.counterPinch != -1) {
					val span = editor.span(editor.counterFinger, editor.counterPinch)
					// Scale follows the ratio of spans, clamped to 0.6 to 1.8. Starting at scale 1
					// with a 200 px span, a 300 px span gives 1.5, and a 500 px span gives 2.5,
					// which is clamped to 1.8. A zero starting span keeps the starting scale.
					layout.counterScale = (if (pinch.startSpan > 0f) pinch.startScale * span / pinch.startSpan else pinch.startScale)
						.coerceIn(0.6f, 1.8f)
				} else {
					// The counter's top-left is kept inside the layout and stored as a fraction of
					// its width and height; a box larger than the layout is pinned at 0.
					val nx = (x - grab.x).coerceIn(0f, (layout.width - box.width()).coerceAtLeast(0f))
					val ny = (y - grab.y).coerceIn(0f, (layout.height - box.height()).coerceAtLeast(0f))
					layout.counter = Spot(nx / layout.width, ny / layout.height)
				}
				// The overlay gets the new spot and scale and is placed again right away.
				editor.counter.spot = layout.counter
				editor.counter.sizeTo(layout.counterScale)
				editor.counter.place()
			} else {
				// A finger holding nothing does nothing.
				val control = drags[pointer] ?: return
				if (control.drawer != null) {
					// Dragged out of the open drawer's panel, it leaves the drawer.
					if (layout.drawerPanel.contains(x, y)) return
					// Only once the finger is outside the panel does the control leave the drawer;
					// it is centred on the finger, and this event ends there.
					control.drawer = null
					layout.refreshShown()
					layout.moveCentre(control, x, y)
					last[pointer].set(x, y)
					invalidate()
					return
				}
				// The first and last pointer ids holding the control differ only when two fingers
				// hold it.
				val owner = drags.indexOf(control)
				val secondary = drags.lastIndexOf(control)
				// Held by two fingers, the span between them resizes it.
				if (owner != secondary) {
					last[pointer].set(x, y)
					val span = editor.span(owner, secondary)
					// Same ratio rule and range as the counter's pinch.
					control.scale = (if (pinch.startSpan > 0f) pinch.startScale * span / pinch.startSpan else pinch.startScale)
						.coerceIn(0.6f, 1.8f)
				} else {
					// Moved by how far the finger travelled, rather than to where it is.
					layout.moveCentre(control, layout.cx(control) + x - last[pointer].x, layout.cy(control) + y - last[pointer].y)
					// Updating last after each move makes the next move count only the new travel,
					// so a finger 20 px right of the centre stays 20 px right of it.
					last[pointer].set(x, y)
				}
			}
			invalidate()
			return
		}

		// During play only fingers that pressed a control matter, and only the first finger on a
		// following control steers it.
		val control = pressed[pointer] ?: return
		val kind = control.kind
		// Only the first finger on a following control steers it.
		if (control.pointers[0] != pointer || !kind.follows) return
		val layout = this.layout

		// Each branch yields whether the state changed, which decides the tick below.
		val changed = when (kind) {
			is Kind.Stick -> {
				control.moveKnob(x, y, layout.radius(control))
				// The offset from the origin over the radius is scaled to 32767, so a knob half a
				// radius right of its origin sends about 16383 on axisX.
				VirtualPad.axis(
					VirtualPad.Source.SCREEN,
					kind.axisX,
					((control.knobX - control.originX) / layout.radius(control) * Short.MAX_VALUE).toInt(),
				)
				VirtualPad.axis(
					VirtualPad.Source.SCREEN,
					kind.axisY,
					((control.knobY - control.originY) / layout.radius(control) * Short.MAX_VALUE).toInt(),
				)
				// Stick moves never tick.
				false
			}
			// The keyboard stick holds the keys of the direction it leans in.
			is Kind.KeyStick -> {
				control.moveKnob(x, y, layout.radius(control))
				// The key stick's dead zone is 30% of the radius; holdKeys returns whether the
				// held keys changed.
				control.holdKeys(
					direction(
						control.knobX - control.originX,
						control.knobY - control.originY,
						layout.radius(control) * 0.3f,
					)
				)
			}
			// The d-pad reads the finger against the control's centre rather than the first touch,
			// with a dead zone of 20% of the radius.
			is Kind.Dpad -> control.setDpad(direction(x - layout.cx(control), y - layout.cy(control), layout.radius(control) * 0.2f))
			else -> false
		}
		if (changed) haptic(TICK)
		invalidate()
	}

	/** The direction state for an offset of [dx], [dy], or none within [deadZone] of the centre. */
	private fun direction(dx: Float, dy: Float, deadZone: Float): Int {
		val distance = hypot(dx, dy)
		// The offset is normalised before InputBridge.state, so only its direction counts: dx 3
		// and dy 4 give distance 5 and a direction of 0.6, 0.8. At or inside the dead zone the
		// result is 0.
		return if (distance <= deadZone) 0 else InputBridge.state(dx / distance, dy / distance, 0.38f)
	}

	/** A pointer came up. */
	fun pointerUp(pointer: Int) {
		// A finger that held a tool only uses that tool and touches nothing else.
		val tool = toolbar.held[pointer]
		toolbar.held[pointer] = null
		if (tool != null) { use(tool); return }
		val editor = this.editor

		// A control dropped over the open drawer's panel goes into that drawer.
		val lifted = editor.drags[pointer]
		editor.drags[pointer] = null
		// A dragged control drops into the open drawer only when it is in no drawer, fits one, no
		// other finger still holds it, and its centre is over the drawer's panel.
		if (lifted != null && layout.openDrawer != null && lifted.drawer == null && lifted.kind.fitsDrawer &&
			editor.drags.none { it === lifted } && layout.drawerPanel.contains(layout.cx(lifted), layout.cy(lifted))) {
			lifted.drawer = layout.openDrawer?.id
			layout.refreshShown()
		}

		if (pointer == editor.counterFinger || pointer == editor.counterPinch) {
			// If the holding finger lifts, the pinching finger becomes the holder, and the grab
			// offset is recomputed from its last position so the counter doesn't jump.
			editor.counterFinger = if (pointer == editor.counterFinger) editor.counterPinch else editor.counterFinger
			editor.counterPinch = -1
			if (editor.counterFinger != -1) {
				editor.counter.bounds(editor.counterBox)
				editor.grab.set(editor.last[editor.counterFinger].x - editor.counterBox.left, editor.last[editor.counterFinger].y - editor.counterBox.top)
			}
		}
		if (editor.active) invalidate()

		// What follows applies to controls pressed during play.
		val control = pressed[pointer] ?: return
		pressed[pointer] = null
		val kind = control.kind

		// The control lets go when its last finger lifts, or when the finger steering it does.
		val held = control.pointers
		val wasDriving = held[0] == pointer
		held.remove(pointer)
		// A control stays down while other fingers hold it, unless it follows and the steering
		// finger lifted. A button held by two fingers stays down when one lifts, while a stick
		// lets go when its first finger lifts.
		if (held.isNotEmpty() && !(wasDriving && kind.follows)) return

		// A latched key stays down.
		if (kind !is Kind.Key || !control.latch) {
			// A latched key skips the release and keeps its origin.
			control.release()
			// NaN marks the control as having no anchor.
			control.originX = Float.NaN
		}

		invalidate()
	}

	/** Presses [control] with [pointer]; the first finger on it sets it going. */
	fun press(x: Float, y: Float, pointer: Int, control: Control) {
		// Stored even when this finger was already on the control.
		pressed[pointer] = control
		val kind = control.kind
		var changed = false
		// Only a new finger is added, and only the first finger on the control starts it; later
		// fingers just join pointers.
		if (pointer !in control.pointers) {
			control.pointers.add(pointer)
			if (control.pointers.size <= 1) changed = when (kind) {
				// The stick is anchored where the finger lands.
				is Kind.Stick -> {
					// Origin and knob both start at the touch point, so the stick starts centred
					// wherever it is touched.
					control.originX = x
					control.originY = y
					control.knobX = x
					control.knobY = y
					false
				}
				is Kind.KeyStick -> {
					// The key stick keeps the current key output for the keys it will hold.
					control.keyOut = layout.keyOut
					control.originX = x
					control.originY = y
					control.knobX = x
					control.knobY = y
					false
				}
				is Kind.Dpad -> control.setDpad(direction(x - layout.cx(control), y - layout.cy(control), layout.radius(control) * 0.2f))
				is Kind.Button -> {
					VirtualPad.button(VirtualPad.Source.SCREEN, kind.button, true)
					true
				}
				is Kind.Trigger -> {
					VirtualPad.axis(VirtualPad.Source.SCREEN, kind.axis, Short.MAX_VALUE.toInt())
					true
				}
				is Kind.Key -> {
					val out = layout.keyOut
					// With no key output the press still counts as a change and ticks, but sends
					// nothing.
					if (out == null) {
						true
					} else {
						control.keyOut = out
						// A long-press key waits for its timer before it acts.
						if (control.longPressMs > 0) {
							// waiting defers the press to the timer posted below.
							control.waiting = true
							false
						} else {
							if (!control.latch) out.press(control.codes)
							else {
								// A latched key toggles on each press.
								val on = !layout.latched.remove(control.id) && layout.latched.add(control.id)
								// remove returns true when the key was latched, so on is false and
								// the codes are released. Otherwise add runs, on is true and the
								// codes are pressed, so each press flips the latch.
								if (on) out.press(control.codes) else out.release(control.codes)
							}
							true
						}
					}
				}
				is Kind.Drawer, is Kind.ToolKey -> true
				// A trackpad press does nothing here.
				else -> false
			}
		}
		// The d-pad ticks and everything else clicks.
		if (changed) haptic(if (kind is Kind.Dpad) TICK else CLICK)
		if (control.waiting) {
			// The timer uses the control as its token, so any earlier timer for the same control
			// is removed first and only one is ever pending. When it fires, it clears waiting,
			// presses the codes, clicks and redraws.
			mainHandler.removeCallbacksAndMessages(control)
			mainHandler.postAtTime({
				control.waiting = false
				control.keyOut?.press(control.codes)
				haptic(CLICK)
				invalidate()
			}, control, SystemClock.uptimeMillis() + control.longPressMs)
			invalidate()
			// A waiting press returns before acted.
			return
		}
		// acted runs for every press not left waiting on its timer.
		acted(control)
		invalidate()
	}

	/**
	 * Lets go of every finger, control and held key.
	 */
	fun releaseAll() {
		// Toolbar, editor drag and counter slots are cleared first, then every pressed control.
		toolbar.held.fill(null)
		editor.drags.fill(null)
		editor.counterFinger = -1
		editor.counterPinch = -1
		pressed.forEach { control ->
			control?.pointers?.clear()
			control?.release()
		}
		pressed.fill(null)
		// The controls of the layout and of the open drawer let go as well.
		layout.shownControls.forEach { control ->
			control.pointers.clear()
			control.release()
		}
		// Shown controls and drawer keys are released too, which covers controls missing from
		// pressed, such as latched keys.
		layout.drawerKeys.forEach { control ->
			control.pointers.clear()
			control.release()
		}
		// Latched keys come up too.
		layout.latched.clear()
		// The held keys are copied and the map emptied, then each key is sent up in the reverse of
		// its order in held.
		keyOut?.let { out ->
			val keys = out.held.keys.toList()
			out.held.clear()
			keys.asReversed().forEach { out.send(it, false) }
		}
		// Everything the screen holds in VirtualPad is let go.
		VirtualPad.release(VirtualPad.Source.SCREEN)
		invalidate()
	}

	/** Loads this input's layout from preferences. */
	fun reload() {
		val sets = layout.sets
		val prefs = layout.prefs
		val savedKey = layout.savedKey
		val saved = prefs.getString(savedKey, null)
		// Parsed only when the saved text differs from the text loaded last. The text is recorded
		// before parsing, so unreadable text is not tried again.
		if (saved != null && saved != layout.loaded) {
			layout.loaded = saved
			try {
				val json = JSONObject(saved)
				val look = Factorio.readLook(json, layout.defaultOpacity)
				// Both readers return a commit step, which runs only after reading succeeded; a
				// throw while reading skips it.
				val commit = if (layout.keysMode) {
					Factorio.readSets(json, sets, layout.ownTitles, layout.gestures, layout::catalogKeys)
				} else {
					Factorio.read(json, sets.getValue("pad"))
				}
				commit()
				// A shown set that is missing from the loaded sets falls back to "game".
				if (!sets.containsKey(layout.set)) layout.set = "game"
				layout.opacity = look.opacity
				layout.hidden = look.hidden
				layout.counter = look.counter
				layout.counterScale = look.counterScale
			} catch (e: Exception) {
				// The unreadable layout is kept aside under its own key.
				Log.w("AlveRia", "The saved controller layout is unreadable: $saved", e)
				// The text is copied under the saved key with "-unreadable" appended, and the
				// layout stays as it was.
				prefs.edit().putString("$savedKey-unreadable", saved).apply()
			}
			layout.refreshShown()
		}
		// The counter overlay is placed from the layout on every reload, even when nothing was
		// parsed.
		val spot = layout.counter; val scale = layout.counterScale
		counter.spot = spot; counter.sizeTo(scale); counter.place()
		invalidate()
	}

	/** Opens the layout editor. */
	fun startEditing() {
		// Editing starts with no drawer open, nothing held and the controls shown.
		layout.closeDrawer()
		releaseAll()
		layout.hidden = false
		editor.active = true
		invalidate()
	}

	/** What the toolbar holds right now. */
	fun tools(): List<Tool> = when {
		// Editing is checked first, so the editing tools appear even with a keyboard input or a
		// pad in hand.
		editor.active -> if (input == Input.KEYS) Toolbar.EDITING_KEYS else Toolbar.EDITING
		input == Input.KEYBOARD -> Toolbar.NONE
		padInHand -> Toolbar.PAD_IN_HAND
		layout.hidden -> Toolbar.HIDDEN
		else -> Toolbar.NONE
	}

	/** Whether a press at these coordinates should become a mouse drag (the trackpad, or a stick in box mode). */
	fun trackpadBoxAt(x: Float, y: Float): Boolean {
		// Never while editing, or while the controls are away.
		if (!controlsShown || editor.active) return false
		if (layout.controlAt(x, y)?.kind is Kind.Trackpad) return true
		if (settings.touch != Settings.Touch.BOX) return false
		// In box mode, a box around the right stick, wider than it is tall, drags too.
		val stick = layout.shownControls.firstOrNull { Factorio.isRightStick(it.kind) } ?: return false
		val r = layout.radius(stick)
		// The box reaches 1.75 radii to each side and one radius up and down. With r at 100, a
		// press 150 px right and 80 px up counts, while one 120 px up doesn't.
		val near = abs(x - layout.cx(stick)) <= 1.75f * r && abs(y - layout.cy(stick)) <= r
		// Another control under the finger keeps the press.
		val other = layout.controlAt(x, y)
		// A press on the stick itself still counts; only a different control under the finger
		// keeps the press.
		val owned = other != null && other !== stick
		return near && !owned
	}

	/** Performs a toolbar action. */
	fun use(tool: Tool) {
		// Every tool clicks, even one that ends up doing nothing.
		haptic(CLICK)
		when (tool) {
			Tool.ADJUST -> startEditing()
			Tool.KEYBOARD -> onKeyboard()
			// Hide lets go of everything before hiding the controls and saving.
			Tool.HIDE -> {
				releaseAll()
				layout.hidden = true
				layout.save()
			}
			Tool.SHOW -> { layout.hidden = false; layout.save() }
			else -> {
				when (tool) {
					Tool.ADD -> editor.adding = !editor.adding
					Tool.REMOVE -> {
						// The "more" control and tool keys can't be removed.
						editor.selected?.takeIf { it.id != "more" && it.kind !is Kind.ToolKey }?.let { control ->
							// A finger may still be holding it.
							editor.drags.indices.forEach { if (editor.drags[it] === control) editor.drags[it] = null }
							// Any finger still dragging it has already let go above. Removing it
							// also clears the selection.
							editor.selected = null
							editor.counterSelected = false
							// A control of your own is deleted; a built-in one is only hidden.
							if (control.own) (layout.sets.getValue(layout.set) as MutableList<Control>).remove(control)
							else control.shown = false
							layout.refreshShown()
						}
					}
					Tool.SMALLER -> editor.resize(-0.1f)
					Tool.BIGGER -> editor.resize(0.1f)
					Tool.OPACITY -> {
						// The next opacity after the current one, wrapping round.
						var at = -1
						for (i in 0 until 6) {
							// Finds the first preset at or above the current opacity, within 0.01,
							// and moves to the next one. Past the last preset it wraps to the
							// first, and when none match, at stays -1, so the first preset is
							// chosen.
							if (PadLayout.OPACITIES[i] >= layout.opacity - 0.01f) {
								at = i
								break
							}
						}
						layout.opacity = PadLayout.OPACITIES[(at + 1) % 6]
					}
					// The options of the selected key.
					Tool.OPTIONS -> editor.selected?.takeIf { it.kind is Kind.Key }?.let { key -> panels?.options(key) }
					Tool.TOUCH -> panels?.touch()
					Tool.RESET -> {
						// Reset removes own controls from the current set only, puts every control
						// back at its default place, and restores the default opacity and counter.
						layout.closeDrawer()
						(layout.sets.getValue(layout.set) as MutableList<Control>).removeAll { it.own }
						layout.allControls.forEach { it.resetPlacement() }
						layout.refreshShown()
						layout.opacity = layout.defaultOpacity
						layout.counter = null
						layout.counterScale = 1f
						editor.counter.spot = layout.counter
						editor.counter.sizeTo(layout.counterScale)
						editor.counter.place()
						editor.selected = null
						editor.counterSelected = false
						editor.adding = false
					}
					Tool.DONE -> {
						// Done clears all editing state, including fingers still dragging or
						// holding the counter, then saves the layout.
						editor.active = false
						editor.adding = false
						layout.closeDrawer()
						editor.selected = null
						editor.counterSelected = false
						editor.drags.fill(null)
						editor.counterFinger = -1
						editor.counterPinch = -1
						layout.save()
					}
					else -> Unit
				}
				// Leaving the editor closes its panels and tells the owner.
				if (!editor.active) {
					// Runs after any editing tool, not only Done, whenever the editor is no longer
					// active.
					panels?.close()
					onEditorDone?.invoke()
				}
			}
		}
		invalidate()
	}

	/** Called when the editor closes. */
	var onEditorDone: (() -> Unit)? = null

	companion object {
		/**
		 * Shared predefined haptic effects; ESC holds the escape key code.
		 */
		val TICK: VibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
		val CLICK: VibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
		val ESC = intArrayOf(KeyEvent.KEYCODE_ESCAPE)
	}
}
