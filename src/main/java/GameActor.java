/*
 * Runs every in-game object each tick through updateByType: the key-driven character (type
 * 262145), the patrolling and fighting enemies (458754), movers, ropes, traps, pickups, switches
 * and effects. animate then advances frames and draw renders them. The character, rootActor and
 * the nearest enemy on each side (refreshed by findTargets) are static. So are the combo state
 * shared by setAction, updateActorState and the stance choosers, and attackCooldown, which
 * staggers enemy swings. Most movement comes from frame offsets applied by updateOffset; after a
 * move, tile probes through GameView.tileAt (8 is floor, -1 is off the map) snap the actor,
 * restore its last position or change its state. Queued follow-ups wait in stateData[6] and [7]
 * until the current animation may end, and hits land on fixed frames of attack animations.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One class serves every actor kind. The constructor, updateByType, draw and takeDamage all
 * branch on type. Positions are fixed point with 8 fractional bits, so a 16-pixel tile spans 4096
 * and posX >> 12 is the tile column. Bit 1 of flags set means the actor faces toward lower X (see
 * isFacing).
 */
public final class GameActor {
	/**
	 * Kind selector, also read by trigger; the five-argument constructor makes kind 20.
	 */
	public int type;
	public int health;
	/**
	 * Bit 0 mirrors the sprite and marks facing lower X, and bit 1 negates offsetY. 0x800000 hides
	 * the actor from draw and findTargets, 0x20000000 stops animate, and 0x10000000 lets it
	 * animate while paused or frozen. On the runner, 0x80000 routes updates to updateCombat,
	 * 0x40000 is set while it hangs on a type 10 actor, and 0x20000 selects the animation 8 branch
	 * of updateStand.
	 */
	public int flags;
	/**
	 * Meaning depends on type: for the runner it picks the handler in updateRunner, for flyers the
	 * branch in updateFlyer.
	 */
	public int state;
	public int layer;
	public int variant;
	public int actorId;
	/**
	 * posX and posY carry 8 fractional bits, so one tile is 4096. stateTimer is often a sub-state
	 * rather than a count: it picks the branch in updateEnemyAttack, names the state that follows
	 * state 12 in updateRunner, and is the palette for kind 20.
	 */
	public int posX, posY, stateTimer;
	/**
	 * The current frame's offset, already included in posX and posY; updateOffset subtracts it
	 * before adding the next one.
	 */
	public int offsetX, offsetY;
	/**
	 * Per-type scratch laid out by the constructor. For the runner: [0] is nonzero while on a rope
	 * (attachTo writes its Y), [1] and [2] hold the last position, [3] the fall start, [4] fall
	 * speed, [5] energy capped at 100, [6] and [7] the queued state and animation (-1 for none),
	 * [8] the base fight state, [9] and [10] damage to the targets behind and in front, and [11]
	 * to [14] the previous and current distance bands. Flyers use [8] to [10] differently.
	 */
	public int[] stateData;
	/**
	 * Left, top, right, bottom in world units. Each actor has one array, rewritten by
	 * computeBounds and refreshBounds; the five-argument constructor leaves it null.
	 */
	public int[] bounds;
	/**
	 * Animation id in spriteSet. When animTick is negative, an animation of 0 or more draws a
	 * whole sprite, and -1 falls back to the single frame animFrame.
	 */
	public int animation;
	/**
	 * animTick counts ticks within the current frame; -1 keeps animate from running.
	 */
	public int animFrame, animTick;
	public SpriteFont spriteSet;
	/**
	 * Written by prepareDraw: 15 inside the view window, 1 when only near the player, else 0.
	 * hasVisibility(4) therefore means on view.
	 */
	public int visibility;
	/**
	 * abilityFlags bits unlock moves: 1 and 4 extend chains in chooseFightStance, 8 enables 81,
	 * 0x20 enables 61 in updateCombat, and 0x40 enables the run-over in updateFlyer.
	 * attackCooldown is shared by all flyers and counted down once per tick by updateRunner.
	 */
	public static int abilityFlags, savedTick, attackCooldown;
	public static boolean invincible = false;
	/**
	 * releaseCheck is set while a mover falls; updateCombat then calls checkRespawnZone once at
	 * rest. stateChanged tells updateActorState to mark comboInputs[actionIndex] when the queued
	 * action finishes.
	 */
	public static boolean releaseCheck = false, stateChanged;
	/**
	 * actionIndex is the next combo slot, -1 when none. At 1 or more it stops enemy follow-ups,
	 * enterIdle, grabs and absorbDamage. hitStreak and blockStreak count runs of input kinds 5 and
	 * 6 passed to setAction.
	 */
	public static int actionIndex, hitStreak, blockStreak;
	/**
	 * Grace ticks after an action ends: updateActorState waits while it counts down, and
	 * updateCombat accepts the 61 follow-up only while it is positive.
	 */
	public static int actionTimer;
	/**
	 * rootActor is the parent of spawned effects and anchors the view test in prepareDraw.
	 * leftTarget and rightTarget are the nearest live enemies behind and in front of the player,
	 * as findTargets leaves them.
	 */
	public static GameActor rootActor, player, leftTarget, rightTarget;
	/**
	 * Indexed by actionIndex. setAction writes slot and slot + 1, so slot must stay below 3.
	 */
	public static int[] comboInputs = new int[4];
	/**
	 * Link to a related actor: a rope and its rider point at each other, a spawner points at its
	 * live spawn, and a type 131080 trap points at the player while in state 0.
	 */
	public GameActor partner;
	/**
	 * Offset added when drawing: renderChain and renderShadow walk the whole parent chain,
	 * renderSprite only the first level.
	 */
	public GameActor parent;

	static {
		abilityFlags = 0;
	}

	/**
	 * Builds a kind 20 actor from pixel coordinates. It gets no bounds or stateData and is not
	 * passed to GameView.addActor here.
	 */
	public GameActor(int kind, int spriteIndex, int x, int y, int layer) {
		posX = x << 8;
		posY = y << 8;
		this.layer = layer;
		type = 20;
		parent = rootActor;
		spriteSet = getSpriteSet(spriteIndex);
		animation = 0;
		animFrame = 0;
		animTick = 0;
		flags = 32;
	}

	/**
	 * x and y are in pixels and gain 8 fractional bits here. The meaning and required length of
	 * params depend on type. Every branch must leave parent, bounds and stateData usable by
	 * prepareDraw, which runs after the switch.
	 */
	public GameActor(int type, int spriteIndex, GameActor parent, int x, int y, int[] params) {
		posX = x << 8;
		posY = y << 8;
		// Layer 1 in game mode 0, else 2; several branches override it.
		layer = GameView.gameMode == 0 ? 1 : 2;
		this.type = type;
		spriteSet = getSpriteSet(spriteIndex);
		bounds = new int[4];
		this.parent = parent;
		switch (this.type) {
		case 5:
			// stateData later doubles as the params array of the flyers this spawner builds
			// (trigger, updateSpawnWave), so params needs at least ten entries.
			variant = params[0];
			// params[0] becomes variant and the rest shift down one place, so stateData[k] is
			// params[k + 1].
			stateData = new int[params.length - 1];
			for (int i = 1; i < params.length; i++)
				stateData[i - 1] = params[i];
			// A negative animTick keeps animate from running.
			animTick = -1;
			// A negative stateData[4] delays the wave. Its magnitude is kept in stateTimer as the
			// event fired once the wave is exhausted, and state 1 waits for trigger to start it.
			if (stateData[4] < 0) {
				stateTimer = -stateData[4];
				stateData[4] = 0;
				state = 1;
				flags |= 0xc0000000;
				break;
			}
			state = 0;
			break;
		case 6:
		case 131080:
			initFromParams(params);
			break;
		case 9:
			// Touch trigger: [0] is the command, [1] the mode (2 selects arguments 2 and 3 in the
			// runCommand calls), and [2] the release delay in ticks. animFrame picks a still frame
			// from mode and state, as updateTimedTrigger keeps doing.
			stateData = new int[4];
			stateData[0] = params[0];
			stateData[1] = params[1];
			stateData[2] = params[2];
			state = 0;
			stateTimer = -1;
			animation = -1;
			animFrame = (stateData[1] << 1) + state;
			animTick = -1;
			layer = 1;
			break;
		case 10:
			// Rope: [0] is the length in half tiles and [1] the current slot, starting at 7. Bit 0
			// of params[2] sets 0x400000, which narrows bounds to one tile, makes renderChain draw
			// links and raises the end margin from 4 to 6.
			stateData = new int[6];
			stateData[0] = params[0];
			stateData[1] = 7;
			if ((params[2] & 1) != 0)
				flags |= 0x400000;
			state = 0;
			stateTimer = 1;
			animTick = -1;
			break;
		case 11: {
			// Sprite sets above 12 return before prepareDraw and GameView.addActor, so such
			// an object is never registered.
			if (params[0] > 12)
				return;
			spriteSet = getSpriteSet(params[0]);
			boolean staticFrame = false;
			if (params[1] < 0 && params[2] < 0) {
				setAnimation(params[3]);
				animFrame = params[4];
				// Without bit 1 of params[5], 0x20000000 holds the animation in animate, and
				// the actor counts as a static frame.
				if ((params[5] & 1) == 0) {
					flags |= 0x20000000;
					staticFrame = true;
				}
			} else {
				animation = params[1];
				animFrame = params[2];
				animTick = -1;
				staticFrame = true;
			}
			// Bits 1 and 2 of params[5] set the horizontal and vertical mirror bits.
			if ((params[5] & 2) != 0)
				flags |= 1;
			if ((params[5] & 4) != 0)
				flags |= 2;
			// Static decorations get layer -1 in game mode 0 and animated ones 0; in other modes
			// both use 3.
			if (staticFrame && GameView.gameMode == 0)
				layer = -1;
			else if (GameView.gameMode == 0)
				layer = 0;
			else
				layer = 3;
			flags |= 0x20;
			break;
		}
		case 12:
			// Effect: params are the animation, flags to OR in and the layer. updateRespawn plays
			// the animation once and removes the actor. spawnEffectPair passes 0x40000001 for its
			// second effect, so that one is mirrored.
			state = 0;
			stateTimer = 0;
			if (params != null) {
				setAnimation(params[0]);
				flags |= params[1];
				layer = params[2];
			}
			break;
		case 15:
			// Pickup: stateTimer is the kind, and kinds below 3 use it as their animation. Kind 0
			// refills the player in updateCapture, and kind 2 with zero health survives its first
			// touch.
			stateData = new int[2];
			stateData[0] = params[1];
			stateData[1] = params[2];
			stateTimer = params[0];
			if (stateTimer < 3) {
				state = 0;
				setAnimation(stateTimer);
			}
			layer = 1;
			break;
		case 19:
			variant = params[0];
			animTick = -1;
			animation = -1;
			animFrame = params[1];
			// 545259520 is 0x20800000, which sets hidden and holds the animation; trigger with a
			// nonzero event clears the hidden bit.
			if (params[2] == 0)
				flags = 545259520;
			layer = 1;
			break;
		case 196621:
			// Mover: two hits kill it. [3] keeps the start Y, and [4] gets the home X once state 0
			// first sees it on view. params[0] == 1 starts it mirrored.
			layer = 1;
			health = 2;
			stateData = new int[5];
			if (params[0] == 1)
				flags |= 1;
			flags |= 0x40000000;
			stateData[3] = posY;
			stateData[1] = (params[1] << 8) * 8 / 5;
			stateData[2] = (params[2] << 8) * 8 / 5;
			state = 0;
			break;
		case 262145:
			// Runner: fifteen slots of stateData. 0xc0000000 is set here and again every tick by
			// updateRunner.
			stateData = new int[15];
			layer = 2;
			flags |= 0xc0000000;
			break;
		case 458754:
			// Flyer built from a spawn record. [3] and [4] bound the patrol in X, [5] and [6] are
			// the pauses at the lower and upper ends, and [8] is the kind (1 to 10). [12] is the
			// grab chance in percent used by tryAggro, [13] the attack roll band, [16] and [17]
			// the roll bands for animations 51 and 52 (the two digit halves of params[8]), and
			// [15] the sight range.
			layer = 1;
			stateData = new int[18];
			// Pixel distances become world units as (p << 8) * 8 / 5, so 10 gives 4096, one tile.
			stateData[3] = (params[0] << 8) * 8 / 5;
			stateData[4] = (params[1] << 8) * 8 / 5;
			stateData[5] = params[2];
			stateData[6] = params[3];
			stateData[7] = params[4] >> 1;
			stateData[8] = 1 + params[5] % 10;
			stateData[12] = params[6];
			stateData[13] = params[7];
			stateData[16] = params[8] % 100;
			stateData[17] = params[8] / 100;
			// A params[5] above 10 selects the shorter range, 12800 (about three tiles); otherwise
			// it is 38400 (about nine).
			if (params[5] > 10)
				stateData[15] = 12800;
			else
				stateData[15] = 38400;
			health = maxHealth();
			// Keeps [3] <= [4], so updateEnemyPatrol can walk between them.
			if (stateData[3] > stateData[4]) {
				int tmp = stateData[3];
				stateData[3] = stateData[4];
				stateData[4] = tmp;
			}
			if ((params[4] & 1) != 0)
				flags |= 1;
			stateData[7] = 0;
			// The flyer drops onto the floor first, then [11] records that Y; patrol sub-state 4
			// collapses the range once posY differs from it.
			snapToFloor();
			setAnimation(0);
			// Patrol sub-state 4 sends it toward the end of the range on its facing side.
			state = 1;
			stateTimer = 4;
			stateData[11] = posY;
			break;
		case 524304:
			// Switch: the trigger box runs from posX/posY to [0]/[1]. [2] is the command (600, 254
			// and others as updateSwitch shows), [3] its argument, and a nonzero [4] removes the
			// switch after firing. A params[4] of 2 also sets 0x100000, which disables the switch
			// while hints are off.
			stateData = new int[5];
			stateData[0] = posX + (params[0] << 8) * 8 / 5;
			stateData[1] = posY + (params[1] << 8) * 8 / 5;
			stateTimer = 0;
			stateData[2] = params[2];
			stateData[3] = params[3];
			stateData[4] = params[4];
			if (stateData[4] == 2) {
				stateData[4] = 1;
				flags |= 0x100000;
			}
			break;
		case 524305:
			// Checkpoint box like a switch's. [2] and [3] are target coordinates that
			// updateSpawner scales by 8/5, [4] is a target id and [5] the facing rule.
			stateData = new int[6];
			stateData[0] = posX + (params[0] << 8) * 8 / 5;
			stateData[1] = posY + (params[1] << 8) * 8 / 5;
			stateTimer = 0;
			stateData[2] = params[2];
			stateData[3] = params[3];
			stateData[5] = params[4];
			stateData[4] = params[5];
			break;
		case 524306:
			stateData = new int[5];
			// [2] and [3] keep the anchor where the sprite is drawn while the box is touched.
			// posX/posY move to one box corner and [0]/[1] to the opposite one. [4] is the hint
			// id, negative for none.
			stateData[2] = posX;
			stateData[3] = posY;
			posX += (params[0] << 8) * 8 / 5;
			posY += (params[1] << 8) * 8 / 5;
			stateData[0] = posX + (params[2] << 8) * 8 / 5;
			stateData[1] = posY + (params[3] << 8) * 8 / 5;
			stateTimer = 0;
			// A negative animation leaves no sprite set, so renderSprite draws nothing for it.
			if (params[4] < 0) {
				spriteSet = null;
			} else {
				setAnimation(params[4]);
				flags |= 0x20;
			}
			stateData[4] = params[5];
			break;
		default:
			break;
		}
		// Bounds and visibility are filled before GameView.addActor registers the actor.
		prepareDraw();
		GameView.addActor(this);
	}

	public GameActor() {
	}

	/**
	 * Spawns two kind 12 effects on layer 1 from sprite set 11 at the same height; the second has
	 * the mirror bit.
	 */
	private static void spawnEffectPair(final int effect, final int leftX, final int rightX, final int y) {
		int leftParams[] = {
				effect, 0x40000000, 1
		};
		int rightParams[] = {
				effect, 0x40000001, 1
		};
		new GameActor(12, 11, rootActor, leftX, y, leftParams);
		new GameActor(12, 11, rootActor, rightX, y, rightParams);
	}

	// 0: no contact, 1: push the player away, 2: push this actor away
	public int checkBlocking() {
		// While the player hangs on a rope (0x40000), actors more than two tiles away in X or Y
		// don't touch it.
		if ((player.flags & 0x40000) != 0) {
			if (Math.abs(posX - player.posX) > 8192)
				return 0;
			if (Math.abs(posY - player.posY) > 8192)
				return 0;
		}
		// This actor's own 58 and 76 never block.
		if (animation == 58 || animation == 76)
			return 0;
		int anim = player.animation;
		if (anim == 29)
			return 2;
		if (player.state == 45
				|| anim == 66 || anim == 67
				|| anim == 37 || anim == 38
				|| anim == 39 || anim == 33
				|| anim == 34 || anim == 28
				|| anim == 29 || anim == 61
				|| anim == 22 || anim == 30
				|| anim == 80) {
			return 0;
		}
		if (anim == 55 || anim == 54
				|| anim == 59 || anim == 62
				|| anim == 81) {
			return 0;
		}
		// In 58 the player passes through the target behind it but pushes anything else away.
		if (anim == 58) {
			if (this == leftTarget)
				return 0;
			else
				return 2;
		} else
			return 1;
	}

	/**
	 * Swaps last frame's offset for the current frame's, so the position stays base plus offset.
	 * setAnimation and the wrap in animate zero the offsets without subtracting them, so the
	 * offset of the frame reached becomes permanent movement; this is how walk, run and attack
	 * animations move actors. Frame records are five ints per frame, with the X and Y offsets at
	 * indices 2 and 3.
	 */
	public void updateOffset() {
		posX -= offsetX;
		posY -= offsetY;
		final int record = spriteSet.frameStart[animation] + animFrame;
		offsetX = (spriteSet.frameRecords[record * 5 + 2] << 8) * 8 / 5;
		if ((flags & 1) != 0)
			offsetX = -offsetX;
		offsetY = (spriteSet.frameRecords[record * 5 + 3] << 8) * 8 / 5;
		if ((flags & 2) != 0)
			offsetY = -offsetY;
		posX += offsetX;
		posY += offsetY;
	}

	/**
	 * Shrinks the victim to a body box 0xc00 each side of posX, a quarter tile lower at the top
	 * and a tile higher at the bottom. While the victim hangs, the box shifts half a tile toward
	 * higher X when it faces lower X, and the other way otherwise. Any overlap costs 20.
	 */
	private void checkCollisionWith(final int[] box, final GameActor victim) {
		if (victim.health <= 0)
			return;
		final int[] victimBox = victim.computeBounds();
		victimBox[0] = victim.posX - 0xc00;
		victimBox[2] = victim.posX + 0xc00;
		victimBox[1] += 0x400;
		victimBox[3] -= 0x1000;
		if ((victim.flags & 0x40000) != 0)
			if ((victim.flags & 1) != 0) {
				victimBox[0] += 0x800;
				victimBox[2] += 0x800;
			} else {
				victimBox[0] -= 0x800;
				victimBox[2] -= 0x800;
			}
		if (overlaps(box, victimBox))
			victim.takeDamage(20);
	}

	private void attachTo(final GameActor actor) {
		// Hangs the actor under this rope. Each slot is half a tile, and 0x2800 more sits below
		// the top, so slot 4 hangs 0x4800 (4.5 tiles) down. The player's [0] records that Y, which
		// checkFooting treats as being on a rope.
		int depth = stateData[1] * 0x800;
		actor.posX = posX;
		actor.posY = posY + depth + 0x2800;
		if (actor == player)
			actor.stateData[0] = actor.posY;
	}

	/**
	 * Trap state 3 kills anything overlapping with 1000. Otherwise a mover that came from higher X
	 * (previous X in its [1]) uses the left edge as the axis and is pushed a tile past the right
	 * edge, and the reverse from lower X; without movement the box centre decides. Example: box
	 * 0x8000 to 0xa000, mover at 0x9800 coming from 0xa400 ends at 0xb000.
	 */
	private void resolveSideCollision(final int bounds[], final GameActor mover) {
		if (mover.health <= 0)
			return;
		int[] bounds2 = mover.computeBounds();
		bounds2[0] = mover.posX - 0x800;
		bounds2[2] = mover.posX + 0x800;
		if (overlaps(bounds, bounds2))
			if (state == 3)
				mover.takeDamage(1000);
			else {
				int axis = (bounds[0] + bounds[2]) >> 1;
				if (mover.stateData[1] > mover.posX)
					axis = bounds[0];
				if (mover.stateData[1] < mover.posX)
					axis = bounds[2];
				if (mover.posX > axis) {
					if (mover.posX < bounds[2] + 0x1000)
						mover.posX = bounds[2] + 0x1000;
				} else if (mover.posX > bounds[0] - 0x1000)
					mover.posX = bounds[0] - 0x1000;
			}
	}

	/**
	 * Works in pixels, with tileAtCoarse turning them into tiles, and checks both columns under
	 * the feet (x - 1 and x). It walks down until a foot pixel is in tile 8, then up until both
	 * are clear, so posY ends on the lowest clear pixel row with the fraction dropped.
	 */
	private void snapToFloor() {
		int x = posX >> 8;
		int y = posY >> 8;
		do {
			final int above1 = tileAtCoarse(x - 1, y);
			final int above2 = tileAtCoarse(x, y);
			if (isSolid(above1) || isSolid(above2))
				break;
			y++;
		} while (true);
		do {
			final int above1 = tileAtCoarse(x - 1, y);
			final int above2 = tileAtCoarse(x, y);
			if (!isSolid(above1) && !isSolid(above2))
				break;
			y--;
		} while (true);
		posY = y << 8;
	}

	/**
	 * A queued state 51 ends at once, and any other queued state waits. With nothing queued, 49
	 * and 50 end at once, and other animations end when five frames or fewer remain: with 12
	 * frames, that is from frame 7.
	 */
	private boolean shouldEndTransition() {
		if (stateData[6] == 51)
			return true;
		if (stateData[6] != -1)
			return false;
		if (animation == 49 || animation == 50)
			return true;
		else
			return animFrame + 5 >= spriteSet.getFrameCount(animation);
	}

	/**
	 * Checks steps columns starting at its own, toward the facing side, or away when backwards is
	 * set. Each column needs tile 8 under the feet and three free rows above it. Example: at tile
	 * (10, 5) facing higher X, 3 steps test columns 10 to 12, with floor at row 6 and rows 3 to 5
	 * clear.
	 */
	public boolean canWalkAlong(final int steps, final boolean backwards) {
		int tx = posX >> 12;
		int dir = 1;
		if ((flags & 1) == 0)
			dir = -1;
		int ty = (posY >> 12) + 1;
		if (backwards)
			dir = -dir;
		for (int i = 0; i < steps; i++) {
			if (!isSolid(tileAt(tx, ty)))
				return false;
			if (isBlocked(tileAt(tx, ty - 1)))
				return false;
			if (isBlocked(tileAt(tx, ty - 2)))
				return false;
			if (isBlocked(tileAt(tx, ty - 3)))
				return false;
			tx += dir;
		}
		return true;
	}

	/**
	 * Rope length is [0] half tiles. The joiner must be below the top, within the length sideways
	 * and within the length plus four tiles below, and its reach (1.5 tiles toward its facing
	 * side) must touch the one-tile column. The slot is the joiner's depth minus 1.5 tiles,
	 * counted in half tiles, clamped to the length minus the margin and rounded down to even: 3
	 * tiles below gives (12288 - 6144) / 2048 = 3, returned as 2.
	 */
	private int findBoardingSlot(final GameActor joiner) {
		if (joiner.posY < posY)
			return -1;
		int ropeLength = 2048 * stateData[0];
		if (joiner.posX > posX + ropeLength)
			return -1;
		if (joiner.posX < posX - ropeLength)
			return -1;
		if (joiner.posY > posY + ropeLength + 16384)
			return -1;
		int[] joinerBox = joiner.computeBounds();
		if ((joiner.flags & 1) != 0) {
			joinerBox[0] = joiner.posX - 0x1800;
			joinerBox[2] = joiner.posX;
		} else {
			joinerBox[0] = joiner.posX;
			joinerBox[2] = joiner.posX + 0x1800;
		}
		int slotOffset = 2048 * stateData[1];
		bounds[0] = posX - 1024;
		bounds[2] = posX + 1024;
		bounds[1] = posY;
		// Reduces to posY + ropeLength.
		bounds[3] = posY + slotOffset + ropeLength - slotOffset;
		if (!overlaps(joinerBox, bounds))
			return -1;
		int slot = (joiner.posY - posY - 0x1800) / 2048;
		if (slot < 0)
			slot = 0;
		// Margin 6 for 0x400000 ropes and 4 otherwise, matching handleLinkedMove.
		int margin = (flags & 0x400000) != 0 ? 6 : 4;
		if (slot > stateData[0] - margin)
			slot = stateData[0] - margin;
		if (slot < 0)
			return -1;
		else
			return slot & 0xfffe;
	}

	/**
	 * Drops the player off the rope. The player leaves combat mode, its rope and combat bits and
	 * [0] are cleared so footing checks resume, and it enters jump state 8 in sub-state 0 at once.
	 */
	private void releasePartner() {
		state = 0;
		partner = null;
		player.stateData[0] = 0;
		player.state = 8;
		player.stateTimer = 0;
		player.flags &= 0xfffbffff;
		actionIndex = -1;
		player.flags &= 0xfff7ffff;
		player.updateJump();
	}

	/**
	 * The range is [9], which patrol sets to the sight range. On success, attack sub-state 0
	 * starts with a one-tick hold.
	 */
	private boolean tryEngagePlayer() {
		if (isPlayerInReach(stateData[9])) {
			state = 3;
			stateTimer = 0;
			stateData[10] = 1;
			return true;
		} else
			return false;
	}

	/**
	 * setDamageForAction must run first. Only a side with damage left after it can be grabbed.
	 */
	private void triggerNearbyTargets() {
		setDamageForAction(animation);
		if (stateData[9] != 0)
			tryAggro(leftTarget);
		if (stateData[10] != 0)
			tryAggro(rightTarget);
	}

	/**
	 * Bands default to 3 (far). A target is dropped if any tile on the row under this actor,
	 * between the two columns, is not 8, so a gap cuts it off. Distance to the player in pixels
	 * gives band 1 under 50 and band 2 under 90: 0x4000 apart is 64 pixels, band 2.
	 */
	private void updateTargets() {
		stateData[13] = 3;
		stateData[14] = 3;
		if (leftTarget != null) {
			int a = leftTarget.posX >> 12;
			int b = posX >> 12;
			int y = posY >> 12;
			if (a > b) {
				int tmp = a;
				a = b;
				b = tmp;
			}
			for (int tx = a; tx < b; tx++)
				if (tileAt(tx, y + 1) != 8)
					leftTarget = null;
		}
		if (leftTarget != null) {
			int dist = Math.abs(leftTarget.posX - player.posX) >> 8;
			if (dist < 50)
				stateData[13] = 1;
			else if (dist < 90)
				stateData[13] = 2;
		}
		if (rightTarget != null) {
			int a = rightTarget.posX >> 12;
			int b = posX >> 12;
			int y = posY >> 12;
			if (a > b) {
				int tmp = a;
				a = b;
				b = tmp;
			}
			for (int tx = a; tx < b; tx++)
				if (tileAt(tx, y + 1) != 8)
					rightTarget = null;
		}
		if (rightTarget != null) {
			int dist = Math.abs(rightTarget.posX - player.posX) >> 8;
			if (dist < 50)
				stateData[14] = 1;
			else if (dist < 90)
				stateData[14] = 2;
		}
	}

	/**
	 * If the column just beyond the body on the facing side is blocked at the feet row or the row
	 * above, the actor snaps to the tile and stands in animation 8; otherwise nothing changes.
	 */
	private boolean tryClimbUp() {
		int tx = (posX + 0x800) >> 12;
		int nx = tx + ((flags & 1) == 0 ? 1 : -2);
		int ty = posY >> 12;
		if (!isBlocked(tileAt(nx, ty)) && !isBlocked(tileAt(nx, ty - 1)))
			return false;
		posX = tx << 12;
		state = 1;
		setAnimation(8);
		return true;
	}

	/**
	 * setDamageForAction zeroes damage for sides not in band 1 before the hits apply. Animation 56
	 * hits count as critical.
	 */
	private void applyAttackHits() {
		stateData[9] = 0;
		stateData[10] = 0;
		boolean critical = false;
		setDamageForAction(animation);
		if (animation == 56)
			critical = true;
		applyHitEffect(leftTarget, stateData[13], stateData[9], critical);
		applyHitEffect(rightTarget, stateData[14], stateData[10], critical);
	}

	private void updateWallStick() {
		stickToWall();
	}

	/**
	 * Tests the floor under both body columns. With support only under column tx it moves a tile
	 * toward lower X, and with support only under tx - 1 it moves toward higher X; with none it
	 * stays put. In these three cases it enters state 7 with [0] as the fall start and returns
	 * true. It returns false only when both columns are supported.
	 */
	private boolean stickToWall() {
		int tx = (posX + 0x800) >> 12;
		int ty = posY >> 12;
		boolean front = isBlocked(tileAt(tx, ty + 1));
		boolean back = isBlocked(tileAt(tx - 1, ty + 1));
		stateData[0] = posY;
		if (front & !back) {
			posX -= 0x1000;
			state = 7;
			flags |= 0xc0000000;
			return true;
		} else if (!front & back) {
			posX += 0x1000;
			state = 7;
			flags |= 0xc0000000;
			return true;
		} else if (!front & !back) {
			state = 7;
			flags |= 0xc0000000;
			return true;
		} else
			return false;
	}

	/**
	 * When a target in band 1 or 2 is in state 4 (not in 73, not kind 8) and action is pressed,
	 * state 45 starts for 60 ticks and the target is held for 30. A qualifying target behind, with
	 * nothing close in front, is swapped to the front with the bands swapped and facing flipped,
	 * so state 45 deals with rightTarget.
	 */
	private boolean tryCounterAttack() {
		updateTargets();
		if (rightTarget != null && rightTarget.stateData[8] != 8
				&& rightTarget.state == 4 && rightTarget.animation != 73
				&& stateData[14] != 3 && isActionPressed()) {
			stateTimer = 60;
			state = 45;
			rightTarget.stateData[10] = 30;
			stateData[6] = -1;
			stateData[7] = -1;
			return true;
		}
		if (leftTarget != null && leftTarget.stateData[8] != 8
				&& stateData[14] != 1 && leftTarget.state == 4
				&& leftTarget.animation != 73 && stateData[13] != 3
				&& isActionPressed()) {
			stateData[13] = stateData[14];
			stateData[14] = 1;
			GameActor tmp = leftTarget;
			leftTarget = rightTarget;
			rightTarget = tmp;
			rightTarget.stateData[10] = 30;
			flags ^= 1;
			stateTimer = 60;
			state = 45;
			return true;
		}
		return false;
	}

	/**
	 * With panMode on, an on-view actor is clamped to a window relative to the camera. If the
	 * three-row body then overlaps blocked tiles, the actor returns to [1]/[2]. An upright actor
	 * switches to attack sub-state 0. One in state 4, 6 or 12 becomes 4, walks a tile at a time
	 * away from the blocked side until clear, snaps to the floor and holds for 14 ticks; blocked
	 * in its own column it goes to state 10 unless it is kind 8.
	 */
	private void resolveGround() {
		if (GameView.panMode && hasVisibility(4)) {
			if (posX < 0x2000 - GameView.cameraX)
				posX = 0x2000 - GameView.cameraX;
			if (posX > 0x6000 - GameView.cameraX)
				posX = 0x6000 - GameView.cameraX;
			if (posY < 0x2000 - GameView.cameraY)
				posY = 0x2000 - GameView.cameraY;
			if (posY > 0x4e00 - GameView.cameraY)
				posY = 0x4e00 - GameView.cameraY;
		}
		if (!isClearAbove(true)) {
			posX = stateData[1];
			posY = stateData[2];
			if (state == 7)
				return;
			int tx = (posX + 0x800) >> 12;
			int ty = posY >> 12;
			if (state != 6 && state != 4 && state != 12) {
				state = 3;
				stateTimer = 0;
				stateData[10] = 1;
			} else {
				state = 4;
				flags |= 0xc0000000;
				if (isBlocked(tileAt(tx, ty))) {
					if (stateData[8] != 8)
						state = 10;
					return;
				}
				if (isBlocked(tileAt(tx - 1, ty)))
					while (!isClearAbove(false))
						posX += 0x1000;
				else
					while (!isClearAbove(false))
						posX -= 0x1000;
				snapToFloor();
				setPendingTimer(14);
			}
			if (health <= 0) {
				state = 10;
				adjustToGround();
			}
		}
	}

	/**
	 * Records the current Y in [3] as a fall start, and does nothing while [0] marks a rope or
	 * when more than three rows below the map. With both feet on tile 8, posY snaps to 256 above
	 * the next tile boundary. With neither, falling state 7 starts at once. With one, allowEdge
	 * decides: if the supported column is on the facing side the actor walks on (state 2), else it
	 * stumbles (state 6). Returns true when the state changed.
	 */
	private boolean checkFooting(final boolean allowEdge) {
		stateData[3] = posY;
		if (stateData[0] != 0)
			return false;
		int tx = (posX + 0x800) >> 12;
		int ty = posY >> 12;
		if (ty - 3 >= GameView.mapHeight)
			return false;
		boolean front = isSolid(tileAt(tx, ty + 1));
		boolean back = isSolid(tileAt(tx - 1, ty + 1));
		if (front && back) {
			posY = ((ty + 1) << 12) - 256;
			return false;
		}
		if (!front && !back) {
			stateData[4] = 0;
			state = 7;
			flags &= ~0x20000;
			updateFalling();
			return true;
		}
		if (!allowEdge)
			return false;
		if (back == ((flags & 1) != 0)) {
			posX = tx << 12;
			state = 2;
			stateTimer = 0;
		} else {
			posX = tx << 12;
			state = 6;
			stateTimer = 0;
			updateStumble();
		}
		return true;
	}

	/**
	 * Tests the 2 by 2 body tiles, or 2 by 3 when threeRows is set. Off-map tiles count as blocked.
	 */
	private boolean isClearAbove(final boolean threeRows) {
		// Adding 0x800 rounds to the nearest tile edge, so the body covers columns tx - 1 and tx.
		int tx = (posX + 0x800) >> 12;
		int ty = posY >> 12;
		return !isBlocked(tileAt(tx, ty)) && !isBlocked(tileAt(tx, ty - 1))
				&& !isBlocked(tileAt(tx - 1, ty))
				&& !isBlocked(tileAt(tx - 1, ty - 1))
				&& (!threeRows || !isBlocked(tileAt(tx, ty - 2)))
				&& (!threeRows || !isBlocked(tileAt(tx - 1, ty - 2)));
	}

	/**
	 * Calls grab when the current animation allows it and a roll beats the enemy's [12] percent,
	 * or when comboAssist is on and five inputs of one kind came in a row. The enemy must also
	 * face this actor, and an enemy in 75 is skipped.
	 */
	private void tryAggro(final GameActor enemy) {
		if (enemy.animation == 75) {
			return;
		}
		boolean grabbing = false;
		if (canAggroOn(animation) && rollChance(enemy.stateData[12]))
			grabbing = true;
		if ((hitStreak >= 5 || blockStreak >= 5)
				&& GameView.comboAssist != 0)
			grabbing = true;
		if (grabbing && enemy.isFacing(this))
			grab(enemy);
	}

	/**
	 * Key 8 points to higher X and key 2 to lower X (see handleLinkedMove), so this is a press
	 * away from the facing side.
	 */
	private boolean hasRightInput() {
		return (flags & 1) != 0 ? (GameView.keysPressed & 8) != 0
				: (GameView.keysPressed & 2) != 0;
	}

	/**
	 * A press of the key toward the facing side.
	 */
	private boolean hasLeftInput() {
		return (flags & 1) != 0 ? (GameView.keysPressed & 2) != 0
				: (GameView.keysPressed & 8) != 0;
	}

	/**
	 * Builds 6-bit maps of blocked rows above the feet for the column ahead and for the front and
	 * back body columns. A ledge whose top blocked row is k, with air above it and over the body,
	 * gives height k + 1: a 3-row wall ahead reads (map & 0x1c) == 4, height 3. Negative heights
	 * mean a ledge on the front body column, reached after shifting a tile back. Heights below 4
	 * hop, 4 and 5 jump; a low block with no clean top stands in state 1 and returns 6, and
	 * nothing blocked returns 0.
	 */
	private int chooseHopTarget() {
		int x = (posX + 0x800) >> 12;
		int tx = x + ((flags & 1) == 0 ? 1 : -2);
		int tx2 = x + ((flags & 1) == 0 ? 0 : -1);
		int tx3 = x + ((flags & 1) == 0 ? -1 : 0);
		int y = posY >> 12;
		int map = 0;
		int map2 = 0;
		int map3 = 0;
		for (int k = 0; k < 6; k++) {
			if (isBlocked(tileAt(tx, y - k)))
				map |= 1 << k;
			if (isBlocked(tileAt(tx2, y - k)))
				map2 |= 1 << k;
			if (isBlocked(tileAt(tx3, y - k)))
				map3 |= 1 << k;
		}
		int dist;
		if ((map & 0x70) == 16 && (map2 & 0x70) == 0)
			dist = 5;
		else if ((map2 & 0x70) == 16 && (map3 & 0x70) == 0)
			dist = -5;
		else if ((map & 0x38) == 8 && (map2 & 0x38) == 0)
			dist = 4;
		else if ((map2 & 0x38) == 8 && (map3 & 0x38) == 0)
			dist = -4;
		else if ((map & 0x1c) == 4 && (map2 & 0x1c) == 0)
			dist = 3;
		else if ((map & 0xe) == 2 && (map2 & 0xe) == 0)
			dist = 2;
		else if ((map & 7) == 1 && (map2 & 7) == 0)
			dist = 1;
		else if ((map & 3) != 0 || (map2 & 3) != 0) {
			state = 1;
			return 6;
		} else
			return 0;
		if (dist < 0) {
			if ((flags & 1) == 0)
				x--;
			else
				x++;
			dist = -dist;
		}
		posX = x << 12;
		if (dist < 4)
			return startHop(dist);
		else
			return startJump(dist);
	}

	/**
	 * Targets in state 4 count as far, and a change in either band cancels the queued action. The
	 * base stance [8] becomes 31 when the front band is 1, 41 when only the back band is 1, and 27
	 * otherwise.
	 */
	private void updateAnimState() {
		if (leftTarget != null && leftTarget.state == 4)
			stateData[13] = 3;
		if (rightTarget != null && rightTarget.state == 4)
			stateData[14] = 3;
		if (stateData[11] != stateData[13]
				|| stateData[12] != stateData[14]) {
			stateData[6] = -1;
			stateData[7] = -1;
		}
		stateData[11] = stateData[13];
		stateData[12] = stateData[14];
		switch (stateData[13]) {
		case 1:
			switch (stateData[14]) {
			case 1:
				stateData[8] = 31;
				break;

			case 2:
			case 3:
				stateData[8] = 41;
				break;
			}
			break;
		case 2:
			switch (stateData[14]) {
			case 1:
				stateData[8] = 31;
				break;

			case 2:
			case 3:
				stateData[8] = 27;
				break;
			}
			break;
		case 3:
			switch (stateData[14]) {
			case 1:
				stateData[8] = 31;
				break;

			case 2:
			case 3:
				stateData[8] = 27;
				break;
			}
			break;
		}
	}

	/**
	 * Within maxX in X and 2.5 tiles in Y, and not behind; the same X counts as in front.
	 */
	private boolean isNearInFront(final GameActor other, final int maxX) {
		if (Math.abs(posX - other.posX) > maxX)
			return false;
		if (Math.abs(posY - other.posY) > 10240)
			return false;
		if ((flags & 1) == 0) {
			if (other.posX < posX)
				return false;
		} else if (other.posX > posX)
			return false;
		return true;
	}

	/**
	 * After a kick, returns to the last position if either foot lacks tile 8, unless hanging on a
	 * rope or 0x100000 is set.
	 */
	private void snapToGroundIfNeeded() {
		if ((flags & 0x40000) != 0)
			return;
		if ((flags & 0x100000) != 0)
			return;
		int tx = (posX + 0x800) >> 12;
		int ty = posY >> 12;
		if (!isSolid(tileAt(tx, ty + 1)) || !isSolid(tileAt(tx - 1, ty + 1))) {
			posX = stateData[1];
			posY = stateData[2];
		}
	}

	/**
	 * True when (x1, y1) is tile 8 and the other three corners are not. Every caller passes y2 =
	 * y1 - 1, so this finds a ledge top with air above it and beside it.
	 */
	public static boolean isSolidRect(final int x1, final int x2, final int y1,
			final int y2) {
		return isSolid(tileAt(x1, y1)) && !isSolid(tileAt(x1, y2))
				&& !isSolid(tileAt(x2, y1)) && !isSolid(tileAt(x2, y2));
	}

	/**
	 * Also needs column x2 free of tile 8 for three rows below y1.
	 */
	public static boolean isSolidRectPlus(final int x1, final int x2,
			final int y1, final int y2) {
		return isSolidRect(x1, x2, y1, y2)
				&& !isSolid(tileAt(x2, y1 + 1)) && !isSolid(tileAt(x2, y1 + 2))
				&& !isSolid(tileAt(x2, y1 + 3));
	}

	/**
	 * Key bits 0x1010 point to lower X and 0x2040 to higher X (see updateStand), so this is a
	 * fresh press away from the facing side; hasAttackInputA is the same key held.
	 */
	private boolean hasDirectionalInputA() {
		if ((flags & 1) == 0)
			return (GameView.keysPressed & 0x1010) != 0;
		else
			return (GameView.keysPressed & 0x2040) != 0;
	}

	private boolean hasAttackInputA() {
		if ((flags & 1) == 0)
			return (GameView.keysHeld & 0x1010) != 0;
		else
			return (GameView.keysHeld & 0x2040) != 0;
	}

	/**
	 * Any of the action key bits.
	 */
	private boolean isActionPressed() {
		return (GameView.keysPressed & 0x4020) != 0;
	}

	/**
	 * A fresh press toward the facing side; hasAltInputB is the same key held.
	 */
	private boolean hasAltInputA() {
		if ((flags & 1) != 0)
			return (GameView.keysPressed & 0x1010) != 0;
		else
			return (GameView.keysPressed & 0x2040) != 0;
	}

	private boolean hasAltInputB() {
		if ((flags & 1) != 0)
			return (GameView.keysHeld & 0x1010) != 0;
		else
			return (GameView.keysHeld & 0x2040) != 0;
	}

	/**
	 * range is the horizontal range for isNearInFront against the player.
	 */
	private boolean isPlayerInReach(final int range) {
		return isNearInFront(GameView.player, range);
	}

	/**
	 * If the move took the body into blocked tiles (two rows in state 40, three otherwise),
	 * restores [1]/[2] and stops the move. State 40 drops back to animation 9; others idle in 49,
	 * or in 41 on a rope, and the queue is cleared.
	 */
	private void revertPosition() {
		if (!isClearAbove(state != 40)) {
			posX = stateData[1];
			posY = stateData[2];
			if (state == 40) {
				stateTimer = 9;
				setAnimation(stateTimer);
			} else if ((flags & 0x40000) == 0) {
				setAnimation(49);
			} else {
				setAnimation(41);
			}
			stateData[6] = -1;
			stateData[7] = -1;
		}
	}

	/**
	 * Leaves combat mode only when no enemy is within 1.5 tiles vertically and 11.25 tiles
	 * (0xb400) horizontally, and no mover is in state 2 or 6. The exit pose is 8 with 0x20000 from
	 * state 40, 48 on the ground and 32 on a rope.
	 */
	public static void checkRespawnZone() {
		for (int i = 0; i < GameView.enemyCount; i++) {
			GameActor enemy = GameView.enemies[i];
			if (Math.abs(player.posY - enemy.posY) <= 6144
					&& Math.abs(player.posX - enemy.posX) <= 0xb400) {
				return;
			}
		}
		for (int j = 0; j < GameView.actorCount; j++) {
			GameActor actor = GameView.actors[j];
			if (actor.type == 196621
					&& (actor.state == 2 || actor.state == 6)) {
				return;
			}
		}
		if ((player.flags & 0x80000) != 0) {
			actionIndex = -1;
			player.flags &= 0xfff7ffff;
			if ((player.flags & 0x40000) == 0) {
				if (player.state == 40) {
					player.flags |= 0x20000;
					player.setAnimation(8);
				} else {
					player.setAnimation(48);
				}
				player.state = 0;
			} else {
				player.setAnimation(32);
				player.state = 1;
			}
		}
	}

	/**
	 * If any of the three lowest rows just beyond the body on the facing side is blocked, the
	 * actor snaps to its tile, stands in state 1 and 6 is returned; otherwise 0 lets the caller
	 * keep moving.
	 */
	private int countBlockedTiles() {
		int x = (posX + 0x800) >> 12;
		int nx = x + ((flags & 1) == 0 ? 1 : -2);
		int y = posY >> 12;
		int mask = 0;
		if (isBlocked(tileAt(nx, y - 0)))
			mask |= 1;
		if (isBlocked(tileAt(nx, y - 1)))
			mask |= 2;
		if (isBlocked(tileAt(nx, y - 2)))
			mask |= 4;
		if (mask == 0)
			return 0;
		if (isBlocked(tileAt(nx, y - 3)))
			mask |= 8;
		if (isBlocked(tileAt(nx, y - 4)))
			mask |= 0x10;
		posX = x << 12;
		state = 1;
		return 6;
	}

	/**
	 * Damage per attack animation: [9] for the target behind, [10] for the one in front. Negative
	 * values knock down in applyHitEffect, and 1000 takes the special path there. A side outside
	 * band 1 gets 0, so 57 against a front target in band 2 deals nothing.
	 */
	private void setDamageForAction(final int action) {
		stateData[9] = 0;
		stateData[10] = 0;
		switch (action) {
		case 54:
			stateData[10] = 10;
			break;
		case 55:
		case 56:
			stateData[10] = 14;
			break;
		case 57:
			stateData[10] = 28;
			break;
		case 58:
			stateData[9] = -4;
			break;
		case 59:
			stateData[10] = -6;
			break;
		case 60:
			stateData[10] = 1000;
			break;
		case 61:
			stateData[9] = -10;
			stateData[10] = -10;
			break;
		case 64:
			stateData[10] = 1;
			break;
		case 80:
			stateData[10] = 1;
			break;
		}
		if (stateData[13] != 1)
			stateData[9] = 0;
		if (stateData[14] != 1)
			stateData[10] = 0;
	}

	/**
	 * Needs nonzero damage and band 1, and skips targets in states 5, 6 or 10. 64 or 80 on the
	 * front target sets state 14 with a 70-tick hold and at least 1 health, and deals no damage.
	 * 1000 adds half the target's health to energy [5]. Otherwise, targets in state 4 or in
	 * animations 53, 73 or 78 ignore the hit. Damage is capped at the target's health and half
	 * goes to energy: 14 against 10 health deals 10 and adds 5.
	 */
	private void applyHitEffect(final GameActor target, final int band, int damage, final boolean critical) {
		if (damage == 0)
			return;
		if (target == null)
			return;
		if (target.state == 5 || target.state == 10
				|| target.state == 6)
			return;
		if (target.state == 14 && animation == 55)
			return;
		if (band != 1)
			return;
		if (target == rightTarget
				&& (animation == 64 || animation == 80)) {
			target.state = 14;
			if (target.health <= 0)
				target.health = 1;
			target.stateData[10] = 70;
			return;
		}
		if (damage == 1000) {
			stateData[5] += target.health >> 1;
			if (stateData[5] > 100)
				stateData[5] = 100;
			target.applyDamage(damage, critical);
		} else if (target.state == 4
				|| target.animation == 53
				|| target.animation == 73
				|| target.animation == 78)
			;
		else {
			// negative damage also knocks the target down
			if (damage < 0) {
				damage = -damage;
				target.state = 6;
				flags |= 0xc0000000;
				if (animation != 58 && animation != 59
						&& (flags & 0x40000) == 0)
					target.setPendingTimer(70);
				else
					target.setPendingTimer(21);
				if (animation == 44)
					target.setPendingTimer(35);
				if (animation == 59 || animation == 58)
					target.faceToward(this);
			}
			if (damage > target.health)
				damage = target.health;
			this.stateData[5] += damage >> 1;
			if (this.stateData[5] > 100)
				this.stateData[5] = 100;
			target.applyDamage(damage, critical);
		}
		if (animation == 57)
			target.setPendingTimer(21);
	}

	/**
	 * Picks the nearest live enemy on each side of the player within one tile in Y. It skips
	 * hidden enemies and, unless 0x40000000 is set, those not near (visibility bit 1). A target in
	 * 75 is not replaced by a nearer one. The swap at the end leaves rightTarget on the facing
	 * side; an enemy at the player's exact X counts as higher X.
	 */
	public static void findTargets() {
		leftTarget = null;
		rightTarget = null;
		for (int i = 0; i < GameView.enemyCount; i++) {
			GameActor enemy = GameView.enemies[i];
			if ((enemy.flags & 0x800000) != 0)
				continue;
			if ((enemy.flags & 0x40000000) == 0) {
				if (!enemy.hasVisibility(1))
					continue;
			}
			if (enemy.health <= 0)
				continue;
			if (Math.abs(player.posY - enemy.posY) > 4096)
				continue;
			if (player.posX > enemy.posX) {
				if (leftTarget == null
						|| leftTarget.posX < enemy.posX
						&& leftTarget.animation != 75)
					leftTarget = enemy;
			} else if (rightTarget == null
					|| rightTarget.posX > enemy.posX
					&& rightTarget.animation != 75)
				rightTarget = enemy;
		}

		if ((player.flags & 1) != 0) {
			GameActor tmp = leftTarget;
			leftTarget = rightTarget;
			rightTarget = tmp;
		}
	}

	private int selectByFlag(final int withAbility, final int without, final int ability) {
		return (abilityFlags & ability) != 0 ? withAbility : without;
	}

	/**
	 * An enemy hit on the player within 12800 (about three tiles). It is skipped while a combo
	 * runs (actionIndex >= 1), or when the player is in 68 and faces this actor.
	 */
	private void triggerFollowup(final int damage) {
		if (actionIndex >= 1)
			return;
		if ((player.animation != 68 || !player.isFacing(this))
				&& Math.abs(player.posX - posX) <= 12800)
			player.takeDamage(damage);
	}

	/**
	 * Sub-state 2 of attack state 3 runs the 74 attack.
	 */
	private boolean isReadyJumper(final GameActor enemy) {
		if (enemy == null)
			return false;
		if (enemy.state == 3 && enemy.stateTimer == 2)
			return true;
		else
			return false;
	}

	/**
	 * Clears camera focus if this actor held it, removes the actor and counts the kill. A
	 * non-negative dropCode spawns that effect 8 pixels lower, and kind 8 starts script 0. The
	 * rope partner is freed, and spawners stop pointing here so they can spawn again. When kind 2
	 * dies with no other kind 2 or 7 enemy on view, panMode ends.
	 */
	private void die(final int dropCode) {
		if (GameView.focusActor == this) {
			GameView.speedFactor = 1;
			GameView.focusActor = null;
			if (GameView.focusMode != 0)
				GameView.focusMode = 3;
		}
		GameView.destroyActor(this);
		GameView.kills++;

		if (dropCode >= 0) {
			int drop[] = {
					dropCode, 0x40000000, 1
			};
			new GameActor(12, 11, rootActor, posX >> 8, (posY >> 8) + 8, drop);
		}
		if (stateData[8] == 8)
			GameView.startScript(0);
		checkRespawnZone();
		if (partner != null && partner.type == 10) {
			partner.state = 0;
			partner.partner = null;
			partner = null;
		}
		for (int i = 0; i < GameView.actorCount; i++) {
			if (GameView.actors[i].type == 5 && GameView.actors[i].partner == this)
				GameView.actors[i].partner = null;
		}
		if (stateData[8] == 2) {
			for (int j = 0; j < GameView.enemyCount; j++) {
				if ((GameView.enemies[j].stateData[8] == 7 || GameView.enemies[j].stateData[8] == 2)
						&& GameView.enemies[j].hasVisibility(4))
					return;
			}
			GameView.panMode = false;
			return;
		}
	}

	private void handleFall() {
		// Subtraction binds before >>, so this counts whole tiles fallen since [3].
		final int tiles = posY - stateData[3] >> 12;
		if (tiles > 5) {
			GameView.playSound(-1);
		}
		// Up to 5 tiles is harmless, with dust from 2 up. 6 to 10 costs (tiles - 5) * 16, so 8
		// tiles cost 48. More than 10, or landing with no health, kills.
		if (tiles <= 10 && health != 0) {
			if (tiles > 5) {
				if (takeDamage((tiles - 5) * 16)) {
					spawnEffectPair(2, (posX >> 8) - 1, (posX >> 8) + 1, (posY >> 8) + 8);
					setAnimation(21);
					state = 0;
				}
			} else {
				if (tiles > 1)
					spawnEffectPair(2, (posX >> 8) - 1, (posX >> 8) + 1, (posY >> 8) + 8);
				setAnimation(21);
				state = 0;
			}
		} else {
			spawnEffectPair(2, (posX >> 8) - 1, (posX >> 8) + 1, (posY >> 8) + 8);
			health = 0;
			setAnimation(22);
			state = 9;
			GameView.playSound(-2);
		}
	}

	/**
	 * Skips a target in state 4 or in 53, 73 or 78. Otherwise this actor returns to base state [8]
	 * in animation 70 (stateTimer holds the id passed to setAnimation), and the target plays 69.
	 */
	public void grab(final GameActor target) {
		if (target.state == 4 || target.animation == 53
				|| target.animation == 73 || target.animation == 78)
			return;
		stateTimer = 70;
		state = stateData[8];
		setAnimation(stateTimer);
		stateData[6] = -1;
		target.setAnimation(69);
		GameView.playSound(-1);
		GameView.playSound(-2);
	}

	public void faceToward(final GameActor other) {
		if (!isFacing(other))
			flags ^= 1;
	}

	private static int tileAt(final int tx, final int ty) {
		return GameView.tileAt(tx, ty);
	}

	/**
	 * Takes half-tile coordinates (2048 units each).
	 */
	private static int tileAtHalf(final int tx, final int ty) {
		return GameView.tileAt(tx >> 1, ty >> 1);
	}

	/**
	 * Takes pixel coordinates, 16 pixels per tile.
	 */
	private static int tileAtCoarse(final int tx, final int ty) {
		return GameView.tileAt(tx >> 4, ty >> 4);
	}

	/**
	 * Kind in [8]: 1 has 40, 2 has 70, 8 has 200, and any other kind 100.
	 */
	private int maxHealth() {
		switch (stateData[8]) {
		case 1:
			return 40;
		case 2:
			return 70;
		case 8:
			return 200;
		default:
			return 100;
		}
	}

	/**
	 * Returns this actor's own bounds array, which every call overwrites, so callers must keep the
	 * values they need before another call on the same actor. A type 10 rope is a column [0] *
	 * 2048 long. Types with bit 0x80000 span posX/posY to [0]/[1]. Sprite boxes are scaled by 8/5,
	 * and types 262145 and 458754 are moved 2048 down to match draw.
	 */
	public final int[] computeBounds() {
		if (type == 10) {
			int length = stateData[0] * 2048;
			bounds[1] = posY;
			bounds[3] = posY + length;
			if ((flags & 0x400000) == 0) {
				bounds[0] = posX - length / 2 - 1;
				bounds[2] = posX + length / 2 + 1;
			} else {
				bounds[0] = posX - 0x800;
				bounds[2] = posX + 0x800;
				bounds[3] += 0x800;
			}
			return bounds;
		}
		if ((type & 0x80000) != 0) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = stateData[0];
			bounds[3] = stateData[1];
		} else if (spriteSet != null) {
			if (animTick >= 0)
				spriteSet.computeFrameRect(bounds, animation, animFrame, 0, 0,
						flags, 0, 0);
			else if (animation >= 0)
				spriteSet.computeBox(bounds, animation, 0, 0, flags);
			else if (animFrame >= 0)
				spriteSet.computeRegion(bounds, animFrame, 0, 0, flags, 0, 0);
			bounds[0] *= 8;
			bounds[0] /= 5;
			bounds[0] += posX;
			bounds[1] *= 8;
			bounds[1] /= 5;
			bounds[1] += posY;
			bounds[2] *= 8;
			bounds[2] /= 5;
			bounds[2] += posX;
			bounds[3] *= 8;
			bounds[3] /= 5;
			bounds[3] += posY;
			if (type == 262145 || type == 458754) {
				bounds[1] += 2048;
				bounds[3] += 2048;
			}
		}
		return bounds;
	}

	public static SpriteFont getSpriteSet(final int index) {
		if (index < 0)
			return null;
		else
			return GameView.iconSprites[index];
	}

	/**
	 * When either body column has a block two rows up with air one row up, sets posY to 256 above
	 * the next tile boundary.
	 */
	private void snapWallEdge() {
		int x = (posX + 0x800) >> 12;
		int y = posY >> 12;
		if ((isBlocked(tileAt(x, y - 2)) && !isBlocked(tileAt(x, y - 1))) || (isBlocked(tileAt(x - 1, y - 2)) && !isBlocked(tileAt(x - 1, y - 1))))
			posY = ((y + 1) << 12) - 256;
	}

	/**
	 * Sends damage to absorbDamage for the runner and to applyDamage for flyers; other kinds take
	 * none. Returns true for every kind.
	 */
	public boolean takeDamage(final int damage) {
		switch (type) {
		case 262145:
			absorbDamage(damage);
			break;
		case 458754:
			applyDamage(damage, false);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Ignored once health is gone. Kind 8 loses no health: a 1000 blow outside states 4, 12 and 14
	 * moves it to the mirror point across the player (2 * player.posX - posX), flips it and spawns
	 * effects 5 and 4 at both spots, or moves it onto the player's X when there is no room. In
	 * those three states it enters state 5 instead.
	 */
	public void applyDamage(final int damage, boolean critical) {
		if (health <= 0) {
			return;
		}
		if (stateData[8] == 8) {
			if (damage == 1000) {
				if (state != 14 && state != 4
						&& state != 12) {
					int oldX = posX;
					posX = 2 * player.posX - posX;
					if (isClearAbove(true)) {
						flags ^= 1;
						GameView.playSound(-2);
						int[] effect = {
								5, 0x40000000, 1
						};
						new GameActor(12, 11, rootActor, oldX >> 8, (posY >> 8) + 8, effect);
						effect[0] = 4;
						new GameActor(12, 11, rootActor, posX >> 8, (posY >> 8) + 8, effect);
					} else {
						posX = player.posX;
					}
				} else {
					state = 5;
				}
			}
			return;
		}
		// An actor in state 6 loses health but keeps its knockdown.
		health -= damage;
		if (state != 6) {
			if (health <= 0) {
				// Dying on a rope lets go and falls in state 7 instead of entering state 5.
				if (partner != null && partner.type == 10) {
					partner.partner = null;
					partner.state = 0;
					partner = null;
					state = 7;
					stateData[0] = posY;
					flags |= 0xc0000000;
					return;
				}
				state = 5;
				flags |= 0xc0000000;
			} else {
				// Reaction: 65 against the player's 64, else 72 for a critical hit with three free
				// tiles ahead, and 71 otherwise. The frame restarts even when the animation is
				// unchanged.
				if (player.animation == 64)
					setAnimation(65);
				else {
					if (!canWalkAlong(3, false))
						critical = false;
					setAnimation(critical ? 72 : 71);
				}
				animFrame = 0;
				animTick = 0;
			}
		}
	}

	/**
	 * The runner takes no damage in 60, 62 or 64, or during a combo. A hit to zero enters state 9.
	 * Otherwise the reaction depends on the rope bit 0x40000 and the combat bit 0x80000: 47 or 71
	 * off a rope, 45 or 46 on one.
	 */
	private boolean absorbDamage(final int damage) {
		if (state == 9)
			return true;
		if (animation != 62 && animation != 60 && animation != 64
				&& actionIndex < 1) {
			health -= damage;
			if (health <= 0)
				state = 9;
			else if ((flags & 0x40000) == 0) {
				if ((flags & 0x80000) == 0)
					setAnimation(47);
				else
					setAnimation(71);
			} else if ((flags & 0x80000) == 0)
				setAnimation(45);
			else
				setAnimation(46);
			return true;
		}
		return true;
	}

	/**
	 * Trap setup: variant p[0], animation group p[1] (animations 4g to 4g + 3 belong to states 0
	 * to 3), start state p[2], durations of states 0 and 2 in p[3] and p[4], phase offset p[5],
	 * copy count p[6] and spacing p[7] scaled by 8/5. [1] and [3] take the frame counts of
	 * animations 1 and 3, so one syncTrapState period is [0] + [1] + [2] + [3].
	 */
	private void initFromParams(final int p[]) {
		stateData = new int[9];
		variant = p[0];
		stateData[4] = p[1];
		state = p[2];
		stateData[0] = p[3];
		stateData[2] = p[4];
		stateData[5] = p[5];
		stateData[6] = p[6];
		stateData[7] = (p[7] << 8) * 8 / 5;
		stateData[1] = spriteSet.getFrameCount(4 * stateData[4] + 1);
		stateData[3] = spriteSet.getFrameCount(4 * stateData[4] + 3);
		switch (state) {
		case 0:
			stateTimer = stateData[0];
			break;
		case 1:
			stateTimer = 0;
			break;
		case 2:
			stateTimer = stateData[2];
			break;
		case 3:
			stateTimer = 0;
			break;
		}
		flags = 32;
		setAnimation(4 * stateData[4] + state);
	}

	/**
	 * x and y are fixed point. Starting half a tile up lets snapToFloor settle on the surface. [3]
	 * is reset after the snap so the respawn isn't taken as a fall.
	 */
	public void spawnAt(final int x, final int y, final boolean flip) {
		health = 100;
		stateData[5] = 100;
		invincible = false;
		GameView.focusActor = null;
		state = 1;
		stateTimer = 0;
		flags = flip ? 1 : 0;
		setAnimation(0);
		partner = null;
		posX = x;
		posY = y - 0x800;
		snapToFloor();
		stateData[3] = posY;
	}

	/**
	 * True on the last tick of the last frame, or on a last frame with duration 0. With duration 3
	 * that is animTick 2, the tick before animate wraps to frame 0.
	 */
	public boolean isAtRestPosition() {
		if (animFrame != spriteSet.getFrameCount(animation) - 1)
			return false;
		int duration = spriteSet.getFrameAttr(animation, animFrame);
		return duration == 0 || animTick == duration - 1;
	}

	/**
	 * No grab during a combo, or in 59, 61, 62, 64 or 80.
	 */
	private boolean canAggroOn(final int anim) {
		if (actionIndex >= 1)
			return false;
		return anim != 61 && anim != 62 && anim != 80 && anim != 59
				&& anim != 64;
	}

	/**
	 * Bit 0 set faces lower X; an actor at the same X is not faced.
	 */
	public boolean isFacing(final GameActor other) {
		if ((flags & 1) != 0) {
			if (other.posX < posX)
				return true;
		} else if (other.posX > posX)
			return true;
		return false;
	}

	public final boolean hasVisibility(final int mask) {
		return (visibility & mask) != 0;
	}

	/**
	 * Every edge is inclusive.
	 */
	public static boolean containsPoint(final int x, final int y, final int[] rect) {
		if (x < rect[0])
			return false;
		if (x > rect[2])
			return false;
		if (y < rect[1])
			return false;
		return y <= rect[3];
	}

	/**
	 * Edges that touch count as overlapping.
	 */
	public static boolean overlaps(final int[] a, final int[] b) {
		if (a[0] > b[2])
			return false;
		if (a[2] < b[0])
			return false;
		if (a[1] > b[3])
			return false;
		return a[3] >= b[1];
	}

	/**
	 * Raises posY one pixel (256) at a time while either foot column, in half tiles, is tile 8,
	 * and returns the number of steps. x0 is the half tile of the pixel left of posX.
	 */
	private int countBlockingRows() {
		int x0 = ((posX >> 8) - 1) >> 3;
		int x1 = posX >> 11;
		int y1 = posY >> 11;
		int count = 0;
		int t1 = tileAtHalf(x0, y1);
		int t2 = tileAtHalf(x1, y1);
		if (isSolid(t1) || isSolid(t2)) {
			do {
				count++;
				posY -= 256;
				y1 = posY >> 11;
				t1 = tileAtHalf(x0, y1);
				t2 = tileAtHalf(x1, y1);
			} while (isSolid(t1) || isSolid(t2));
		}
		return count;
	}

	/**
	 * Same result as computeBounds without returning it; prepareDraw calls it.
	 */
	public final void refreshBounds() {
		if (type == 10) {
			int length = stateData[0] * 2048;
			bounds[1] = posY;
			bounds[3] = posY + length;
			if ((flags & 0x400000) == 0) {
				bounds[0] = posX - length / 2 - 1;
				bounds[2] = posX + length / 2 + 1;
			} else {
				bounds[0] = posX - 0x800;
				bounds[2] = posX + 0x800;
				bounds[3] += 0x800;
			}
			return;
		}
		if ((type & 0x80000) != 0) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = stateData[0];
			bounds[3] = stateData[1];
		} else if (spriteSet != null) {
			if (animTick >= 0)
				spriteSet.computeFrameRect(bounds, animation, animFrame, 0, 0,
						flags, 0, 0);
			else if (animation >= 0)
				spriteSet.computeBox(bounds, animation, 0, 0, flags);
			else if (animFrame >= 0)
				spriteSet.computeRegion(bounds, animFrame, 0, 0, flags, 0, 0);
			bounds[0] = bounds[0] << 3;
			bounds[0] /= 5;
			bounds[0] += posX;
			bounds[1] = bounds[1] << 3;
			bounds[1] /= 5;
			bounds[1] += posY;
			bounds[2] = bounds[2] << 3;
			bounds[2] /= 5;
			bounds[2] += posX;
			bounds[3] = bounds[3] << 3;
			bounds[3] /= 5;
			bounds[3] += posY;
			if (type == 262145 || type == 458754) {
				bounds[1] += 2048;
				bounds[3] += 2048;
			}
		}
	}

	/**
	 * Fills bounds, then visibility. The view test adds rootActor's position to the bounds and
	 * checks a window 52224 wide and 45056 high from the origin; inside it all bits (15) are set.
	 * Otherwise, within 52224 in X and 22528 in Y of the player, only bit 1 is set.
	 */
	public final void prepareDraw() {
		int posX2 = 0;
		int posY2 = 0;
		posX2 += parent.posX;
		posY2 += parent.posY;
		refreshBounds();
		if (type == 6 || type == 131080) {
			int width = (stateData[6] - 1) * stateData[7];
		}
		visibility = 0;
		if (bounds[0] + rootActor.posX - 52224 < 0 && bounds[2] + rootActor.posX >= 0
				&& bounds[1] + rootActor.posY - 45056 < 0
				&& bounds[3] + rootActor.posY >= 0) {
			visibility = 15;
		} else if (Math.abs(player.posX - posX) < 52224 && Math.abs(player.posY - posY) < 22528) {
			visibility |= 1;
		}
	}

	/**
	 * Draws by kind. Traps repeat their sprite [6] times, stepping posX by [7] and restoring it.
	 * Kind 19 draws as kind 20 only with hints on. Kind 20 may first draw a shadow, saving and
	 * restoring position and offsets because updateOffset changes them. Kinds 262145 and 458754
	 * draw 2048 lower to match their bounds. A touched 524306 draws at its anchor, then falls into
	 * the return shared with 524304 and 524305.
	 */
	public void draw(final Graphics g) {
		if ((flags & 0x800000) != 0) {
			return;
		}
		switch (type) {
		case 6:
		case 131080: {
			int savedX = posX;
			for (int j = 0; j < stateData[6]; j++) {
				renderSprite(g);
				posX += stateData[7];
			}
			posX = savedX;
			return;
		}
		case 10:
			renderChain(g);
			return;
		case 11:
			// The animation 2 marker from icon set 12 is hidden while either target is within
			// 24576 (six tiles) of the player.
			if (spriteSet == GameView.iconSprites[12]
					&& animation == 2 && (leftTarget != null
							&& Math.abs(leftTarget.posX - player.posX) < 24576 ||
					rightTarget != null
							&& Math.abs(rightTarget.posX - player.posX) < 24576))
				return;
			break;
		case 19:
			if (!GameView.showHints)
				return;
		case 20:
			if ((flags & 0x4000000) != 0 && GameView.loadedLevel >= 0) {
				int savedX = posX;
				int savedY = posY;
				int savedOffsetX = offsetX;
				int savedOffsetY = offsetY;
				updateOffset();
				renderShadow(g);
				posX = savedX;
				posY = savedY;
				offsetX = savedOffsetX;
				offsetY = savedOffsetY;
			}
			// The sprite set object is shared through GameView.iconSprites, so it is switched back
			// to 0 after drawing.
			spriteSet.setPalette(stateTimer);
			renderSprite(g);
			spriteSet.setPalette(0);
			return;
		case 262145:
			posY += 2048;
			renderSprite(g);
			posY -= 2048;
			return;
		case 458754:
			spriteSet.setPalette(stateData[8]);
			posY += 2048;
			renderSprite(g);
			renderHealthBar(g);
			posY -= 2048;
			spriteSet.setPalette(0);
			return;
		case 524306:
			if (!GameView.showHints)
				return;
			if (stateTimer == 1 && spriteSet != null) {
				int savedX = posX;
				posX = stateData[2];
				int savedY = posY;
				posY = stateData[3];
				renderSprite(g);
				posX = savedX;
				posY = savedY;
			}
		case 524304:
		case 524305:
			return;

		default:
			break;
		}
		renderSprite(g);
	}

	/**
	 * Adds the whole parent chain, then converts to screen pixels as (x >> 8) * 5 / 8, with 25
	 * added to y. Only 0x400000 ropes draw: one link per 5 pixels for [0] links, frame 9 on every
	 * fifth link and 4 otherwise, stopping below y 135 and skipping links above -2535, with frame
	 * 10 at the end.
	 */
	private void renderChain(final Graphics g) {
		int x = posX;
		int y = posY;
		for (GameActor par = parent; par != null; par = par.parent) {
			x += par.posX;
			y += par.posY;
		}
		x = (x >> 8) * 5 / 8 + 0;
		y = (y >> 8) * 5 / 8 + 25;
		if ((flags & 0x400000) != 0) {
			int links = stateData[0];
			for (int j = 1; j <= links; j++) {
				if (y > 135)
					return;
				if (y > -2535)
					spriteSet.drawFrame(g, j % 5 == 0 ? 9 : 4, x, y, 0, 0, 0);
				y += 5;
			}
			spriteSet.drawFrame(g, 10, x, y, 0, 0, 0);
			return;
		}
	}

	/**
	 * Kinds 2 and up get a 32-pixel bar above their bounds, except in 71, 72, 78 and 79. The
	 * colour goes by thirds of maxHealth: for kind 2 (max 70), 20 health is red (below 23) and 50
	 * is green (above 46). The fill is health * 32 / max, 9 pixels at 20 of 70. Animation 75 adds
	 * a red mark 90 pixels up.
	 */
	private final void renderHealthBar(Graphics g) {
		if (stateData[8] >= 2) {
			int sx = posX + parent.posX;
			int sy = posY + parent.posY;
			sx = ((sx >> 8) * 5 >> 3) + 0;
			sy = ((sy >> 8) * 5 >> 3) + 25;
			if (animation != 79 && animation != 78 && animation != 71
					&& animation != 72) {
				int[] box = computeBounds();
				int barX = sx - (posX >> 8) * 5 / 8 + (box[0] + box[2] >> 9) * 5 / 8 - 16;
				int barY = sy - (posY >> 8) * 5 / 8 + (box[1] >> 8) * 5 / 8 - 16;
				g.setColor(0xff000000);
				g.drawRect(barX - 1, barY - 1, 33, 4);
				if (health < maxHealth() / 3) {
					g.setColor(0xffff0000);
				} else if (health > 2 * maxHealth() / 3) {
					g.setColor(0xff00ff00);
				} else {
					g.setColor(0xffffff00);
				}
				g.fillRect(barX, barY, health * 32 / maxHealth(), 3);
				if (animation == 75) {
					int top = sy - 90;
					g.setColor(0xff000000);
					g.drawRect(sx, top, 4, 12);
					g.drawRect(sx, top + 16, 4, 4);
					g.setColor(0xffff0000);
					g.fillRect(sx + 1, top + 1, 3, 11);
					g.fillRect(sx + 1, top + 17, 3, 3);
				}
			}
		}
	}

	/**
	 * For kind 20, actors whose [0] is zero and actors on a rope, it scans down from the row above
	 * the feet to the first row where either body column is tile 8. The shadow goes half a tile
	 * into that row, and an off-map tile means no shadow. Other actors use half a tile into the
	 * row below. A gap of 3584 or more uses the larger frame 1.
	 */
	private void renderShadow(final Graphics g) {
		if ((flags & 0x800000) != 0) {
			return;
		}
		int tx;
		int ty;
		if (type == 20 || stateData[0] == 0 || (flags & 0x40000) != 0) {
			tx = (posX + 0x800) >> 12;
			ty = (posY >> 12) - 1;
			int t;
			do {
				t = tileAt(tx, ty);
				if (t == -1) {
					return;
				}
				if (!isSolid(t)) {
					t = tileAt(tx - 1, ty);
					if (t == -1) {
						return;
					}
					if (!isSolid(t)) {
						ty++;
						continue;
					}
				}
				break;
			} while (true);
			ty = (ty << 12) + 2048;
		} else {
			ty = (posY & 0xfffff000) + 4096 + 2048;
		}
		int size = ty - posY >= 3584 ? 1 : 0;
		int x = posX;
		int y = ty;
		for (GameActor par = parent; par != null; par = par.parent) {
			x += par.posX;
			y += par.posY;
		}

		x = (x >> 8) * 5 / 8;
		x += 0;
		y = (y >> 8) * 5 / 8;
		y += 25;
		GameView.iconSprites[9].drawFrame(g, size, x, y - 2, 0, 0, 0);
	}

	/**
	 * Adds only the direct parent. The draw call mirrors computeBounds: an animated frame when
	 * animTick >= 0, a whole sprite when animation >= 0, else the single frame animFrame.
	 */
	private final void renderSprite(Graphics g) {
		if (spriteSet == null) {
			return;
		}
		int x = posX;
		int y = posY;
		x += parent.posX;
		y += parent.posY;
		x = (x >> 8) * 5 >> 3;
		x += 0;
		y = (y >> 8) * 5 >> 3;
		y += 25;
		if (animTick >= 0) {
			spriteSet.drawFrame(g, animation, animFrame, x, y, flags, 0, 0);
		} else if (animation >= 0) {
			spriteSet.drawSprite(g, animation, x, y, flags);
		} else if (animFrame >= 0) {
			spriteSet.drawFrame(g, animFrame, x, y, flags, 0, 0);
		}
	}

	/**
	 * Picks the next attack sub-state for a flyer; skipped during a combo or while already in 2,
	 * 13 or 14. Kind 8 rolls: under 20 with seven clear tiles behind gives 13, under 40 gives 16,
	 * under 60 gives 17, under 80 gives 14, and the rest 2, so a roll under 20 without room gives
	 * 16. Others take 2. A 7-tick hold follows.
	 */
	public void enterIdle() {
		if (actionIndex >= 1)
			return;
		if (stateTimer == 2 || stateTimer == 13 || stateTimer == 14)
			return;
		state = 3;
		if (stateData[8] == 8) {
			int roll = randomPercent();
			if (roll < 20 && canWalkAlong(7, true))
				stateTimer = 13;
			else if (roll < 40)
				stateTimer = 16;
			else if (roll < 60)
				stateTimer = 17;
			else if (roll < 80)
				stateTimer = 14;
			else
				stateTimer = 2;
		} else
			stateTimer = 2;
		setPendingTimer(7);
	}

	/**
	 * True in idle 49, or when 50, 51 or 52 has just finished. Any other finished animation is
	 * replaced by 50 after a floor adjust, and false is returned that tick.
	 */
	private boolean tryComboCancel() {
		if (animation == 49)
			return true;
		if (isAtRestPosition()) {
			adjustToGround();
			if (animation != 50 && animation != 52
					&& animation != 51)
				setAnimation(50);
			else
				return true;
		}
		return false;
	}

	/**
	 * On a rope, 44 and 46 settle into 41 when they end, and an action press restarts 44.
	 */
	private void updateHitReaction() {
		if (isAtRestPosition())
			if (animation == 44 || animation == 46)
				setAnimation(41);
		if (isActionPressed())
			setAnimation(44);
	}

	/**
	 * Movement in combat mode. Holding away from the facing side with nothing close behind gives
	 * 49 after 7, 53 when the front target is close and five tiles are free, else 52. Holding
	 * toward it with nothing close in front alternates 51 and 7. A 52 near a visible mover the
	 * actor doesn't face queues 58 instead, and a repeated 52 turns into 51 with a flip. Returns
	 * true when a move was chosen.
	 */
	private boolean tryStartAction() {
		if ((flags & 0x40000) != 0 || state == 45 || animation == 81 || animation == 62) {
			return false;
		}
		int move = -1;
		if (hasAttackInputA()) {
			if (leftTarget == null || leftTarget.state == 4
					|| leftTarget.state == 5 || stateData[13] != 1) {
				if (animation == 7)
					move = 49;
				else if (stateData[14] == 1 && canWalkAlong(5, false))
					move = 53;
				else if (stateData[0] == posY || canWalkAlong(3, false))
					move = 52;
			}
		} else if (hasAltInputB()) {
			if (rightTarget == null || rightTarget.state == 4
					|| rightTarget.state == 5 || stateData[14] != 1) {
				if (animation != 51 && animation != 7)
					move = 51;
				else
					move = 7;
			}
		} else if (animation == 7) {
			move = 49;
			setAnimation(49);
		}
		if (animation == 51 || animation == 52
				|| animation == 53 || animation == 7)
			updateOffset();
		// Animation 7 with no floor just beyond the body on the facing side is cancelled back to
		// 49 on the tile.
		if (animation == 7 && stateData[0] != posY) {
			int tx = (posX + 0x800) >> 12;
			if (!isSolid(tileAt(tx + ((flags & 1) == 0 ? 1 : -2),
					(posY >> 12) + 1))) {
				move = 49;
				setAnimation(49);
				posX = tx << 12;
			}
		}
		if (move != -1) {
			revertPosition();
			if (animation == 49 || isAtRestPosition()) {
				if (move == 52) {
					for (int j = 0; j < GameView.actorCount; j++) {
						GameActor sprite = GameView.actors[j];
						if (sprite.type == 196621
								&& sprite.hasVisibility(4)
								&& !isFacing(sprite)
								&& Math.abs(posX - sprite.posX) < 16384
								&& Math.abs(posY - sprite.posY) < 12288) {
							setAction(27, 58, 0, 4);
							return true;
						}
					}
				}
				if (move == 52 && (animation == move || state == 27)) {
					move = 51;
					flags ^= 1;
				}
				if (stateData[0] != posY) {
					adjustToGround();
				}
				stateTimer = move;
				setAnimation(stateTimer);
			}
			actionIndex = -1;
			stateChanged = false;
			stateData[6] = -1;
			stateData[7] = -1;
			return true;
		}
		if (isAtRestPosition()
				&& (animation == 51 || animation == 52
						|| animation == 53 || animation == 7)) {
			if (stateData[0] != posY)
				snapToFloor();
			stateTimer = 49;
			setAnimation(stateTimer);
		}
		return false;
	}

	/**
	 * One combat tick for the runner off a rope. It runs the parry (46), the counter in state 45
	 * and 68 while up is held. Hits are applied on each attack's hit frame. When the animation may
	 * end, the queued action from [6]/[7] starts; with nothing queued, the runner returns to base
	 * state [8] once actionTimer runs out, and the stance chooser reads the next input.
	 */
	private void updateActorState() {
		// State 46 plays 69 once, then returns to 27 in 68 and stamps savedTick.
		if (state == 46) {
			stateTimer = 69;
			setAnimation(stateTimer);
			updateOffset();
			stateData[6] = -1;
			stateData[7] = -1;
			if (isAtRestPosition()) {
				state = 27;
				setAnimation(68);
				savedTick = GameView.frameCounter;
			}
			return;
		}
		if (state != 45 && animation != 81
				&& animation != 62)
			tryCounterAttack();
		int anim = animation;
		if (anim == 55 || anim == 56
				|| anim == 54 || anim == 70
				|| anim == 69 || anim == 58
				|| anim == 62) {
			updateOffset();
			revertPosition();
		}
		// In state 45 the runner closes on rightTarget: 51 when more than 12800 away, 52 under
		// 4096, and 60 in between. Finishing 60 sends the target to state 10 and adds 10 energy.
		if (state == 45 && rightTarget != null
				&& rightTarget.state == 4) {
			if (Math.abs(posX - rightTarget.posX) > 12800) {
				setAnimation(51);
				updateOffset();
			} else if (Math.abs(posX - rightTarget.posX) < 4096) {
				setAnimation(52);
				updateOffset();
			} else {
				setAnimation(60);
				if (isAtRestPosition()) {
					stateTimer = 49;
					state = 31;
					stateData[6] = -1;
					setAnimation(stateTimer);
					stateData[5] += 10;
					if (stateData[5] > 100)
						stateData[5] = 100;
					rightTarget.state = 10;
				}
			}
			return;
		}
		if (animation == 68 && (GameView.keysHeld & 0x404) != 0) {
			stateData[6] = -1;
			stateTimer = 68;
			setAnimation(stateTimer);
			hitStreak = 0;
			blockStreak = 0;
			return;
		}
		if (tryComboCancel() && (GameView.keysPressed & 0x404) != 0) {
			stateData[6] = -1;
			stateTimer = 68;
			setAnimation(stateTimer);
			hitStreak = 0;
			blockStreak = 0;
			return;
		}
		if (stateTimer == 52 && stateData[13] != 3
				&& stateData[14] != 1) {
			flags ^= 1;
			stateData[6] = -1;
			stateTimer = 49;
			setAnimation(stateTimer);
			return;
		}
		updateAnimState();
		// Hits land on the first tick of a hit frame: frame 0 for 60, frame 1 for 54, frame 4 for
		// 61 (which also turns both targets toward the runner), frame 5 for 64, frame 6 for 80 and
		// frame 1 for the rest. All but 60 and 54 call triggerNearbyTargets first.
		if (animTick == 0)
			if (animation == 60) {
				if (animFrame == 0)
					applyAttackHits();
			} else if (animation == 54) {
				if (animFrame == 1)
					applyAttackHits();
			} else if (animation == 61) {
				if (animFrame == 4) {
					if (leftTarget != null)
						leftTarget.faceToward(this);
					if (rightTarget != null)
						rightTarget.faceToward(this);
					triggerNearbyTargets();
					applyAttackHits();
				}
			} else if (animation == 64) {
				if (animFrame == 5) {
					triggerNearbyTargets();
					applyAttackHits();
				}
			} else if (animation == 80) {
				if (animFrame == 6) {
					triggerNearbyTargets();
					applyAttackHits();
				}
			} else if (animFrame == 1) {
				triggerNearbyTargets();
				applyAttackHits();
			}
		// With nothing queued, the runner waits actionTimer ticks, then returns to base state [8],
		// keeping the combo at slot 0 only if a target is close. A queued action starts at once
		// and resets actionTimer to 5.
		if (tryComboCancel()) {
			if (stateData[6] == -1) {
				stateTimer = 49;
				if (actionTimer <= 0) {
					state = stateData[8];
					if (stateData[13] != 1 && stateData[14] != 1) {
						actionIndex = -1;
						stateChanged = false;
					} else {
						actionIndex = 0;
						stateChanged = true;
					}
					actionTimer = 5;
				} else {
					actionTimer--;
				}
			} else {
				state = stateData[6];
				stateTimer = stateData[7];
				actionTimer = 5;
				// 81 on the front target: kind 8 is forced into chase and grabbed. Others get
				// slow-motion focus and state 16, and the runner moves two tiles past them as they
				// turn toward it; if the target's spot is blocked, the runner goes two tiles to
				// the other side instead.
				if (stateTimer == 81) {
					if (rightTarget.stateData[8] == 8) {
						rightTarget.state = 2;
						rightTarget.stateTimer = 0;
						rightTarget.stateData[10] = 1;
						rightTarget.flags &= 0x3fffffff;
						grab(rightTarget);
					} else {
						GameView.speedFactor = 2;
						GameView.focusActor = rightTarget;
						if (GameView.focusMode != 2)
							GameView.focusMode = 1;
						rightTarget.state = 16;
						rightTarget.stateData[10] = 3;
						int tmp = rightTarget.posX;
						if ((flags & 1) != 0) {
							posX = rightTarget.posX + 8192;
							rightTarget.flags &= 0xfffffffe;
						} else {
							posX = rightTarget.posX - 8192;
							rightTarget.flags |= 1;
						}
						if (!rightTarget.isClearAbove(true)) {
							if (posX < rightTarget.posX)
								posX = tmp + 8192;
							else
								posX = tmp - 8192;
							rightTarget.posX = tmp;
						}
					}
				}
				// 62 throws the target 14336 (3.5 tiles) to the runner's far side and empties its
				// health unless it is kind 8. If that spot is blocked, the runner moves instead
				// and the target stays.
				if (stateTimer == 62) {
					GameView.speedFactor = 2;
					GameView.focusActor = rightTarget;
					if (GameView.focusMode != 2)
						GameView.focusMode = 1;
					rightTarget.state = 12;
					if (rightTarget.stateData[8] != 8)
						rightTarget.health = 0;
					int tmp = rightTarget.posX;
					if ((flags & 1) != 0) {
						rightTarget.posX = posX - 14336;
						rightTarget.flags |= 1;
					} else {
						rightTarget.posX = posX + 14336;
						rightTarget.flags &= 0xfffffffe;
					}
					if (!rightTarget.isClearAbove(true)) {
						if (posX < rightTarget.posX)
							posX = tmp - 14336;
						else
							posX = tmp + 14336;
						rightTarget.posX = tmp;
					}
				}
				stateData[6] = -1;
				stateData[7] = -1;
			}
			setAnimation(stateTimer);
			switch (stateTimer) {
			case 61:
				GameView.awardBonus(4);
				break;

			case 62:
				GameView.awardBonus(1);
				break;

			case 80:
				GameView.awardBonus(2);
				break;
			}
		}
		// The rest runs only when the animation may end: a finished action with stateChanged marks
		// its combo slot, and the base stance chooses the next move.
		if (!shouldEndTransition()) {
			return;
		}
		if (stateChanged && actionIndex >= 0) {
			comboInputs[actionIndex] = 1;
		}
		switch (stateData[8]) {
		case 27:
			updateCombatAir();
			break;
		case 31:
			chooseFightStance();
			break;
		case 41:
			chooseAttackType();
			break;
		}
	}

	/**
	 * Base stance 27. Action chains 54 (slot 0) and then 56 (slot 1). With nothing close in front,
	 * a press toward the facing side hops or jumps; with nothing close behind, a press away turns
	 * and does the same.
	 */
	private void updateCombatAir() {
		switch (state) {
		case 27:
			if (isActionPressed())
				setAction(28, 54, 0, 5);
			break;

		case 28:
			if (isActionPressed())
				setAction(29, 56, 1, 5);
			break;
		}
		if (hasLeftInput() && stateData[14] == 3) {
			flags &= 0xfff7ffff;
			if (chooseHopTarget() == 0) {
				state = 8;
				stateTimer = 1;
			}
		} else if (hasRightInput() && stateData[13] == 3) {
			flags &= 0xfff7ffff;
			flags ^= 1;
			if (chooseHopTarget() == 0) {
				state = 8;
				stateTimer = 1;
			}
		}
	}

	/**
	 * Base stance 41, with only a close target behind: action queues 54, a fresh press away queues
	 * 58, and holding toward the front queues 51.
	 */
	private void chooseAttackType() {
		if (isActionPressed())
			setAction(41, 54, 0, 5);
		else if (hasDirectionalInputA())
			setAction(41, 58, 0, 4);
		else if (hasAltInputB())
			setAction(41, 51, 0, 6);
	}

	/**
	 * Base stance 31, with a close target in front. Against a target in state 14, action with
	 * ability 8 queues 81 and a forward hold queues 59. An attack key while the target faces away
	 * queues 59. Otherwise moves chain by state: 32 leads to 57 (state 33 with ability 1) or 56,
	 * 33 to 62, 34 to 57 (37 with ability 4) or 55, and 37 to 80; a fresh start queues 54 or 56.
	 * Against a target in 75, states 38 and 39 chain into 59 and 64.
	 */
	private void chooseFightStance() {
		if (rightTarget != null && stateData[14] == 1
				&& rightTarget.state == 14) {
			if ((abilityFlags & 8) != 0
					&& isActionPressed()) {
				setAction(31, 81, 0, 5);
				GameView.awardBonus(3);
				return;
			}
			if (hasAltInputB()) {
				setAction(31, 59, 0, 6);
				return;
			}
		}
		if (rightTarget != null && rightTarget.animation == 58)
			return;
		if (!isActionPressed() && !hasAltInputB() || rightTarget.isFacing(this)) {
			if (leftTarget != null && stateData[13] == 1
					&& hasDirectionalInputA()) {
				setAction(31, 58, 0, 4);
				return;
			}
			if (rightTarget.animation != 75 && state != 38 && state != 39) {
				switch (state) {
				case 32:
					if (isActionPressed()) {
						setAction(selectByFlag(33, 31, 1), 57, 1, 5);
						return;
					}
					if (hasAltInputA()) {
						setAction(31, 56, 1, 6);
						return;
					}
					break;

				case 33:
					if (isActionPressed()) {
						setAction(31, 62, 2, 5);
						return;
					}
					break;

				case 34:
					if (isActionPressed()) {
						setAction(selectByFlag(37, 31, 4), 57, 1, 5);
						return;
					}
					if (hasAltInputA()) {
						setAction(31, 55, 1, 6);
						return;
					}
					break;

				case 37:
					if (hasAltInputA()) {
						setAction(31, 80, 2, 6);
						return;
					}
					break;
				}
				if (isActionPressed())
					setAction(32, 54, 0, 5);
				else if (hasAltInputB())
					setAction(34, 56, 0, 6);
			} else {
				switch (state) {
				case 31:
					if (isActionPressed())
						setAction(38, 54, 0, 5);
					else if (hasAltInputA())
						setAction(39, 56, 0, 6);
					return;

				case 38:
					if (hasAltInputA())
						setAction(31, 59, 1, 6);
					return;

				case 39:
					if (isActionPressed())
						setAction(31, 64, 1, 5);
					return;
				}
			}
			return;
		}
		setAction(31, 59, 0, 5);
	}

	/**
	 * Needs headroom. Enters combat mode in state 27, with 48 when a close front target faces away
	 * and 54 otherwise. Setting [11] and [12] to -1 makes updateAnimState see a band change next
	 * time.
	 */
	private void startDodge() {
		if (!isClearAbove(true)) {
			return;
		}
		updateTargets();
		flags &= 0xfffdffff;
		flags |= 0x80000;
		actionIndex = -1;
		state = 27;
		if (stateData[14] == 1 && !rightTarget.isFacing(this))
			stateTimer = 48;
		else
			stateTimer = 54;
		stateData[7] = stateTimer;
		stateData[6] = -1;
		stateData[11] = -1;
		stateData[12] = -1;
		setAnimation(stateTimer);
	}

	/**
	 * True only in 44, 54 to 58 and 61; updateMover takes hits only then.
	 */
	public boolean isHittable() {
		if (animation != 54 && animation != 58
				&& animation != 55 && animation != 56
				&& animation != 61 && animation != 57
				&& animation != 44)
			return false;
		else
			return true;
	}

	/**
	 * 68 and 69 make updateTargetApproach parry instead of hit.
	 */
	public boolean isInvulnerableState() {
		if (animation == 68 || animation == 69)
			return true;
		else
			return false;
	}

	/**
	 * rollChance(30) is true for rolls 0 to 29.
	 */
	public static boolean rollChance(final int percent) {
		return randomPercent() < percent;
	}

	/**
	 * Snaps only when either foot pixel column is in tile 8 one pixel below posY.
	 */
	private void adjustToGround() {
		int tx = posX >> 8;
		int ty = (posY >> 8) + 1;
		int t1 = tileAtCoarse(tx - 1, ty);
		int t2 = tileAtCoarse(tx, ty);
		if (isSolid(t1) || isSolid(t2)) {
			snapToFloor();
		}
	}

	public static int randomPercent() {
		return Math.abs(GameView.random.nextInt()) % 100;
	}

	/**
	 * Mirror of saveToArray. p[0] (actorId) is not restored, and stateData must already hold at
	 * least p.length - 12 entries.
	 */
	public void loadFromArray(final int[] p) {
		posX = p[1];
		posY = p[2];
		offsetX = p[3];
		offsetY = p[4];
		flags = p[5];
		state = p[6];
		stateTimer = p[7];
		health = p[8];
		animation = p[9];
		animFrame = p[10];
		animTick = p[11];
		int count = p.length - 12;
		for (int i = 0; i < count; i++)
			stateData[i] = p[i + 12];
	}

	/**
	 * Layout: actorId, posX, posY, offsetX, offsetY, flags, state, stateTimer, health, animation,
	 * animFrame, animTick, then stateData.
	 */
	public int[] saveToArray() {
		int count = 0;
		if (stateData != null)
			count = stateData.length;
		int[] p = new int[12 + count];
		p[0] = actorId;
		p[1] = posX;
		p[2] = posY;
		p[3] = offsetX;
		p[4] = offsetY;
		p[5] = flags;
		p[6] = state;
		p[7] = stateTimer;
		p[8] = health;
		p[9] = animation;
		p[10] = animFrame;
		p[11] = animTick;
		for (int i = 0; i < count; i++)
			p[i + 12] = stateData[i];
		return p;
	}

	/**
	 * Type 5 with no live spawn: in state 0 it spawns at once, a mover of kind [4] - 4 when [4] is
	 * 4 or more, else a flyer built from stateData, each with an effect. In state 1 the event
	 * starts the wave, with the event as the count. Traps step through applyStep, and kind 19
	 * hides on event 0 and shows otherwise.
	 */
	public void trigger(final int event) {
		switch (type) {
		case 5:
			if (partner == null) {
				GameView.playSound(-2);
				if (state == 0) {
					if (stateData[4] >= 4) {
						int p1[] = {
								stateData[4] - 4, posX >> 8,
								posX >> 8
						};
						partner = new GameActor(196621, 14, rootActor,
								posX >> 8, posY >> 8, p1);
						int p2[] = {
								3, 0x40000000, 1
						};
						new GameActor(12, 11, rootActor, posX >> 8,
								posY >> 8, p2);
					} else {
						partner = new GameActor(458754, 0, rootActor,
								posX >> 8, (posY >> 8) - 8, stateData);
						int p2[] = {
								4, 0x40000000, 1
						};
						new GameActor(12, 11, rootActor, posX >> 8,
								posY >> 8, p2);
					}
				}
				if (state == 1) {
					state = 2;
					health = event;
				}
			}
			break;
		case 6:
		case 131080:
			applyStep(event);
			break;
		case 19:
			if (event == 0)
				flags |= 0x800000;
			else
				flags &= 0xff7fffff;
			break;
		default:
			break;
		}
	}

	/**
	 * Events 0 and 1 move the trap where a duration is -2, or -1 from the matching state. Events 2
	 * and 3 count [8] up and down, stepping when it reaches [5] or 0. Direction 2 goes to state 1
	 * and direction 1 to state 3. Reversing mid-animation mirrors the frame: frame 1 of 6 becomes
	 * 4.
	 */
	private void applyStep(int event) {
		int dir = 0;
		switch (event) {
		case 0:
			if (stateData[0] == -2)
				dir = 2;
			else if (stateData[2] == -2)
				dir = 1;
			else if (state == 0 && stateData[0] == -1)
				dir = 2;
			else if (state == 2 && stateData[2] == -1)
				dir = 1;
			break;
		case 1:
			if (stateData[0] == -2)
				dir = 1;
			else if (stateData[2] == -2)
				dir = 2;
			break;
		case 2:
			stateData[8]++;
			if (stateData[8] == stateData[5])
				applyStep(0);
			break;
		case 3:
			stateData[8]--;
			if (stateData[8] == 0)
				applyStep(1);
			break;
		default:
			break;
		}
		switch (dir) {
		case 1:
			switch (state) {
			case 1: {
				stateTimer = 0;
				state = 3;
				int frame = animFrame;
				setAnimation(stateData[4] * 4 + state);
				animFrame = spriteSet.getFrameCount(animation) - frame - 1;
				break;
			}
			case 2:
				stateTimer = 0;
				state = 3;
				setAnimation(stateData[4] * 4 + state);
				break;
			}
			break;

		case 2:
			switch (state) {
			case 0:
				stateTimer = 0;
				state = 1;
				setAnimation(stateData[4] * 4 + state);
				break;

			case 3: {
				stateTimer = 0;
				state = 1;
				int frame = animFrame;
				setAnimation(stateData[4] * 4 + state);
				animFrame = spriteSet.getFrameCount(animation) - frame - 1;
				break;
			}
			}
			break;
		}
	}

	/**
	 * A new id restarts the animation and zeroes the offsets without subtracting them, which keeps
	 * the last frame's movement in posX/posY. The same id changes nothing.
	 */
	public void setAnimation(int id) {
		if (id != animation) {
			animation = id;
			animFrame = 0;
			animTick = 0;
			offsetX = 0;
			offsetY = 0;
		}
	}

	/**
	 * One airborne tick. It plays animStart and probes for ledge tops two rows up (and, for 15,
	 * also three rows and one row). A ledge snaps the actor onto it: a low one ends in a one-tile
	 * hop, a higher one hangs in state 10 with 28. Otherwise a wall ahead stands it in state 1,
	 * floor lands it in 21, and in air the end of the animation picks sub-state 5 when up or
	 * forward is held, else 2.
	 */
	private void updateDirectionalJump(final int animStart) {
		setAnimation(animStart);
		updateOffset();
		int tx = (posX + 0x800) >> 12;
		int nx = tx + ((flags & 1) == 0 ? 1 : -2);
		int y = posY >> 12;
		int jumpTx = 999;
		int jumpTy = 2;
		if ((flags & 1) != 0) {
			if (isSolidRectPlus(tx, tx + 1, y - 2, y - 3))
				jumpTx = 2;
			else if (isSolidRectPlus(tx - 1, tx, y - 2, y - 3))
				jumpTx = 1;
			else if (isSolidRectPlus(tx - 2, tx - 1, y - 2, y - 3))
				jumpTx = 0;
			else if (animStart == 15) {
				if (isSolidRectPlus(tx, tx + 1, y - 3, y - 4)) {
					jumpTx = 2;
					jumpTy = 1;
				} else if (isSolidRectPlus(tx - 1, tx, y - 3, y - 4)) {
					jumpTx = 1;
					jumpTy = 1;
				} else if (isSolidRectPlus(tx - 2, tx - 1, y - 3, y - 4)) {
					jumpTx = 0;
					jumpTy = 1;
				} else if (isSolidRect(tx, tx + 1, y - 1, y - 2)) {
					jumpTx = 2;
					jumpTy = 0;
				} else if (isSolidRect(tx - 1, tx, y - 1, y - 2)) {
					jumpTx = 1;
					jumpTy = 0;
				} else if (isSolidRect(tx - 2, tx - 1, y - 1, y - 2)) {
					jumpTx = 0;
					jumpTy = 0;
				}
			}
		} else if (isSolidRectPlus(tx - 1, tx - 2, y - 2, y - 3))
			jumpTx = -2;
		else if (isSolidRectPlus(tx, tx - 1, y - 2, y - 3))
			jumpTx = -1;
		else if (isSolidRectPlus(tx + 1, tx, y - 2, y - 3))
			jumpTx = 0;
		else if (animStart == 15) {
			if (isSolidRectPlus(tx - 1, tx - 2, y - 3, y - 4)) {
				jumpTx = -2;
				jumpTy = 1;
			} else if (isSolidRectPlus(tx, tx - 1, y - 3, y - 4)) {
				jumpTx = -1;
				jumpTy = 1;
			} else if (isSolidRectPlus(tx + 1, tx, y - 3, y - 4)) {
				jumpTx = 0;
				jumpTy = 1;
			} else if (isSolidRect(tx - 1, tx - 2, y - 1, y - 2)) {
				jumpTx = -2;
				jumpTy = 0;
			} else if (isSolidRect(tx, tx - 1, y - 1, y - 2)) {
				jumpTx = -1;
				jumpTy = 0;
			} else if (isSolidRect(tx + 1, tx, y - 1, y - 2)) {
				jumpTx = 0;
				jumpTy = 0;
			}
		}
		if (jumpTx != 999) {
			// Precedence makes this (tx + jumpTx) << 12.
			posX = tx + jumpTx << 12;
			posY = (y + jumpTy << 12) - 256;
			flags &= 0xfffdffff;
			if (jumpTy == 0)
				startHop(1);
			else {
				state = 10;
				setAnimation(28);
			}
			return;
		}
		int t1 = tileAt(nx, y);
		int t2 = tileAt(nx, y - 1);
		boolean f1 = isBlocked(t1);
		boolean f2 = isBlocked(t2);
		if (f1 && f2) {
			posX = tx << 12;
			state = 1;
			return;
		}
		f1 = isSolid(tileAt(tx, y));
		f2 = isSolid(tileAt(tx - 1, y));
		if (!f1 && !f2) {
			if (animStart != 16 && animStart != 83) {
				if (isAtRestPosition()) {
					if (hasWallFlag(GameView.keysHeld, flags))
						stateTimer = 5;
					else
						stateTimer = 2;
				}
			} else if (isAtRestPosition())
				state = 1;
			else if (hasWallFlag(GameView.keysHeld, flags))
				stateTimer = 5;
			return;
		}
		posX = tx << 12;
		posY = (y << 12) - 256;
		setAnimation(21);
		state = 0;
	}

	/**
	 * [10] counts down in the flyer and patrol states.
	 */
	public void setPendingTimer(int ticks) {
		stateData[10] = ticks;
	}

	/**
	 * Queues nextState and nextAnimation for when the current animation ends. slot is the combo
	 * slot, with -1 for none. input is the input kind; runs of 5 or 6 build hitStreak or
	 * blockStreak, which tryAggro uses for comboAssist.
	 */
	private void setAction(int nextState, int nextAnimation, int slot, int input) {
		stateData[6] = nextState;
		stateData[7] = nextAnimation;
		actionTimer = 0;
		if (slot == -1) {
			actionIndex = -1;
			stateChanged = false;
		} else {
			actionIndex = slot + 1;
			comboInputs[slot] = input;
			comboInputs[actionIndex] = 0;
			stateChanged = nextState != stateData[8];
		}
		if (input == 5)
			hitStreak++;
		else
			hitStreak = 0;
		if (input == 6)
			blockStreak++;
		else
			blockStreak = 0;
	}

	/**
	 * Animations 23 to 25 for heights 1 to 3. State 12 plays the animation and then enters
	 * stateTimer, here 1.
	 */
	private int startHop(int height) {
		setAnimation(23 + height - 1);
		state = 12;
		stateTimer = 1;
		return height;
	}

	/**
	 * Animations 26 and 27 for heights 4 and 5, ending in state 10.
	 */
	private int startJump(int height) {
		setAnimation(26 + height - 4);
		state = 12;
		stateTimer = 10;
		flags &= 0xfffdffff;
		return height;
	}

	/**
	 * True for up (0x404) or the direction key on the facing side (8 for higher X, 2 for lower X).
	 * Passing flags ^ 1 tests the key away instead.
	 */
	private static boolean hasWallFlag(int keys, int actorFlags) {
		if (((keys & 0x404) != 0) || (keys & 8) != 0 && (actorFlags & 1) == 0)
			return true;
		return (keys & 2) != 0 && (actorFlags & 1) != 0;
	}

	/**
	 * Plays attack, hitting on hitFrame for damage. Only the nearest enemies attack. The shared
	 * attackCooldown, set to 6 whenever any enemy finishes and counted down by the runner, keeps
	 * them from swinging together. A player in 68 or 69 facing this parries it, entering state 46.
	 * A 62 hit puts the player 56 pixels away. Finishing steps through 14, 15, and 16 within 64
	 * pixels, else back to 4.
	 */
	private void updateTargetApproach(final int attack, final int hitFrame, final int damage) {
		if (this != leftTarget && this != rightTarget) {
			stateTimer = 4;
			return;
		}
		if (player.health <= 0)
			return;
		if (attackCooldown > 0)
			return;
		if (animation != attack && attack == 74) {
			if (!isPlayerInReach(12800)) {
				stateTimer = 4;
				return;
			}
			setAnimation(75);
			if (!isAtRestPosition()) {
				return;
			}
		}
		setAnimation(attack);
		if (animFrame == hitFrame && animTick == 0
				&& Math.abs(player.posX - posX) <= 12800)
			if (player.isFacing(this)
					&& player.isInvulnerableState()) {
				player.state = 46;
				player.stateData[6] = -1;
				stateTimer = 7;
				savedTick = GameView.frameCounter;
				GameView.playSound(-1);
				GameView.playSound(-2);
			} else if (attack == 62) {
				player.takeDamage(20);
				int playerX = player.posX;
				if ((flags & 1) != 0) {
					player.posX = posX - 14336;
					player.flags |= 1;
				} else {
					player.posX = posX + 14336;
					player.flags &= 0xfffffffe;
				}
				if (!player.isClearAbove(true)) {
					if (posX < player.posX)
						posX = playerX - 14336;
					else
						posX = playerX + 14336;
					player.posX = playerX;
				}
				player.setAnimation(63);
			} else
				triggerFollowup(damage);
		if (isAtRestPosition()) {
			if (stateTimer == 14) {
				stateTimer = 15;
			} else if (stateTimer == 15 && Math.abs(posX - player.posX) < 16384)
				stateTimer = 16;
			else
				stateTimer = 4;
			attackCooldown = 6;
		}
	}

	/**
	 * Kinds not listed (11, 19, 20) have no per-tick logic here.
	 */
	public void updateByType() {
		switch (type) {
		case 5:
			updateSpawnWave();
			break;

		case 6:
		case 131080:
			updateGroup();
			break;

		case 9:
			updateTimedTrigger();
			break;

		case 10:
			updateLinkage();
			break;

		case 12:
			updateRespawn();
			break;

		case 15:
			updateCapture();
			break;

		case 196621:
			updateMover();
			break;

		case 262145:
			updateRunner();
			break;

		case 458754:
			updateFlyer();
			break;

		case 524304:
			updateSwitch();
			break;

		case 524305:
			updateSpawner();
			break;

		case 524306:
			updateDoor();
			break;

		default:
			break;
		}
	}

	/**
	 * A rope in state 1 carries its partner each tick, after handleLinkedMove may have released
	 * it. An idle rope picks up a player in state 7 or 8 when findBoardingSlot finds a slot: input
	 * locks for 4, and the player leaves combat and hangs in state 1 with 32.
	 */
	private void updateLinkage() {
		if (state == 1) {
			if (partner == player)
				handleLinkedMove();
			if (state == 1)
				attachTo(partner);
		}
		if ((player.state == 8 || player.state == 7)
				&& player.partner != this
				&& (player.flags & 0x40000) == 0 && state == 0) {
			int slot = findBoardingSlot(player);
			if (slot >= 0) {
				GameView.lockInput(4);
				stateData[1] = slot;
				state = 1;
				partner = player;
				player.partner = this;
				attachTo(player);
				player.flags |= 0x40000;
				actionIndex = -1;
				player.flags &= 0xfff7ffff;
				player.state = 1;
				player.setAnimation(32);
			}
		}
	}

	/**
	 * tapState 4 or 6 flips facing instead of reading keys. Up climbs two half-tiles per
	 * press; at slot 0 it tries to dismount onto a ledge beside the top, facing side first, using
	 * 37 for two rows and 38 for one. Down climbs to the margin and then lets go.
	 */
	private void handleLinkedMove() {
		if (GameView.tapState != 4
				&& GameView.tapState != 6) {
			if ((GameView.keysPressed & 2) != 0) {
				player.flags |= 1;
				releasePartner();
			} else if ((GameView.keysPressed & 8) != 0) {
				player.flags &= 0xfffffffe;
				releasePartner();
			} else if ((GameView.keysHeld & 0x2040) != 0) {
				if ((flags & 0x400000) != 0
						&& (GameView.keysPressed & 0x2040) != 0)
					player.flags ^= 1;
			} else if ((GameView.keysHeld & 0x1010) != 0) {
				if ((flags & 0x400000) != 0
						&& (GameView.keysPressed & 0x1010) != 0)
					player.flags ^= 1;
			} else if ((GameView.keysHeld & 0x404) != 0) {
				if (player.animation == 32
						|| player.animation == 41
						|| player.animation == 33
						&& player.animFrame == 0) {
					actionIndex = -1;
					player.flags &= 0xfff7ffff;
					if (stateData[1] - 2 >= 0) {
						stateData[1] -= 2;
						player.setAnimation(33);
					} else {
						int tx = posX >> 12;
						int ty = posY >> 12;
						int jump = 0;
						if ((player.flags & 1) != 0) {
							if (isSolidRect(tx, tx + 1, ty - 2, ty - 3))
								jump = -2;
							else if (isSolidRect(tx, tx + 1, ty - 1, ty - 2))
								jump = -1;
							else if (isSolidRect(tx, tx - 1, ty - 2, ty - 3))
								jump = 2;
							else if (isSolidRect(tx, tx - 1, ty - 1, ty - 2))
								jump = 1;
						} else {
							if (isSolidRect(tx, tx - 1, ty - 2, ty - 3))
								jump = 2;
							else if (isSolidRect(tx, tx - 1, ty - 1, ty - 2))
								jump = 1;
							else if (isSolidRect(tx, tx + 1, ty - 2, ty - 3))
								jump = -2;
							else if (isSolidRect(tx, tx + 1, ty - 1, ty - 2))
								jump = -1;
						}
						if (jump != 0) {
							state = 0;
							partner = null;
							player.stateData[0] = 0;
							player.state = 12;
							player.stateTimer = 1;
							player.flags &= 0xfffbffff;
							if (jump > 0)
								player.flags &= 0xfffffffe;
							else {
								player.flags |= 1;
								jump = -jump;
							}
							player.setAnimation(jump == 2 ? 37 : 38);
						} else
							player.setAnimation(32);
					}
				} else if (player.animation != 33
						&& player.isAtRestPosition())
					if ((player.flags & 0x80000) != 0)
						player.setAnimation(41);
					else
						player.setAnimation(32);
			} else if ((GameView.keysHeld & 0x900) != 0) {
				int endMargin = (flags & 0x400000) != 0 ? 6 : 4;
				if (stateData[1] + 2 <= stateData[0] - endMargin) {
					stateData[1] += 2;
					player.setAnimation(34);
					actionIndex = -1;
					player.flags &= 0xfff7ffff;
				} else if ((GameView.keysPressed & 0x900) == 0
						&& (flags & 0x400000) == 0) {
					player.setAnimation(32);
				} else {
					state = 0;
					player.state = 1;
					player.stateData[0] = 0;
					player.flags &= 0xfff3ffff;
					GameView.keysPressed = 0;
				}
			} else if ((GameView.keysPressed & 0x4021) != 0) {
				if (player.animation == 32) {
					player.flags |= 0x80000;
					actionIndex = -1;
					player.stateTimer = 40;
					player.stateData[7] = 41;
					player.stateData[6] = -1;
					player.stateData[11] = -1;
					player.stateData[12] = -1;
					player.setAnimation(player.stateTimer);
				}
			} else if (player.animation != 32
					&& player.animation != 41
					&& player.isAtRestPosition())
				if ((player.flags & 0x80000) != 0)
					player.setAnimation(41);
				else
					player.setAnimation(32);
		} else
			player.flags ^= 1;
		// Even tap states are consumed here; odd ones remain.
		if ((GameView.tapState & 1) == 0)
			GameView.tapState = 0;
	}

	/**
	 * Takes a hit when its box overlaps a player in an attack animation who faces it, or who is in
	 * 58 and faces away (^ binds tighter than &&), with the recoil timer at 0. Each hit spawns an
	 * effect; the first sends it into recoil state 6 for 7 ticks, the second into falling state 4.
	 * The player box is then shrunk half a tile on each side for contact.
	 */
	public void updateMover() {
		int playerBox[] = player.computeBounds();
		computeBounds();
		if (stateTimer > 0)
			stateTimer--;
		if (overlaps(bounds, playerBox) && player.isHittable()
				&& player.isFacing(this) ^ player.animation == 58
				&& stateTimer <= 0) {
			int hitEffect[] = {
					0, 0x40000000, 1
			};
			new GameActor(12, 14, rootActor, posX >> 8, posY >> 8, hitEffect);
			health--;
			if (health > 0) {
				state = 6;
				stateTimer = 7;
			} else {
				state = 4;
			}
		}
		playerBox[0] += 2048;
		playerBox[2] -= 2048;
		playerBox[1] += 2048;
		playerBox[3] -= 2048;
		switch (state) {
		// Waits until on view, records the home X in [4] and starts chasing.
		case 0:
			setAnimation(1);
			if (hasVisibility(4)) {
				stateData[4] = posX;
				state = 2;
			}
			break;
		// Returns home at 768 per axis per tick, snapping there when within 1024 on both axes.
		case 1: {
			int dx = 768;
			int dy = 768;
			if (Math.abs(stateData[4] - posX) < 1024 && Math.abs(stateData[3] - posY) < 1024) {
				posX = stateData[4];
				posY = stateData[3];
				state = 0;
				break;
			}
			if (stateData[4] < posX)
				dx = -dx;
			if (stateData[3] < posY)
				dy = -dy;
			if (dx < 0)
				flags |= 1;
			else
				flags &= ~1;
			posX += dx;
			posY += dy;
			break;
		}
		// Touching the player costs the player 60 and sends the mover home. Otherwise it moves a
		// quarter tile per axis per tick toward a point one tile above the player, and gives up
		// beyond 8 tiles in X or 10 in Y.
		case 2: {
			if (overlaps(bounds, playerBox)) {
				player.takeDamage(60);
				state = 1;
				break;
			}
			setAnimation(1);
			int dx = 1024;
			int dy = 1024;
			int targetY = player.posY - 4096;
			if (player.posX < posX)
				dx = -dx;
			if (targetY < posY)
				dy = -dy;
			if (dx < 0)
				flags |= 1;
			else
				flags &= ~1;
			posX += dx;
			posY += dy;
			if (Math.abs(posX - player.posX) <= 32768 && Math.abs(posY - targetY) <= 40960)
				break;
			state = 1;
			break;
		}
		// Drops half a tile per tick, drifting a pixel backward, until its tile is blocked; then
		// it plays out and is removed.
		case 4:
			setAnimation(2);
			if (isBlocked(tileAt(posX >> 12, posY >> 12))) {
				state = 5;
			} else {
				if ((flags & 1) == 0)
					posX -= 256;
				else
					posX += 256;
				posY += 2048;
			}
			releaseCheck = true;
			break;
		case 5:
			setAnimation(2);
			if (isAtRestPosition())
				GameView.destroyActor(this);
			break;
		// Recoils away from the player and upward until the timer ends.
		case 6: {
			int dx = 1792;
			int dy = -768;
			setAnimation(1);
			if (stateTimer <= 0)
				state = 0;
			if (player.posX > posX)
				dx = -dx;
			posX += dx;
			posY += dy;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * One enemy tick. State 17 brings a teleported flyer back. Otherwise the flyer records its
	 * last position, dies below the map, regains 2 health per tick if kind 2, 7 or 8, and enters
	 * state 4 at zero health. Knockdown states (4 to 8, 10, 12, 14, 16) run their own branch. The
	 * others check footing and apply movement animations, handle body contact with the player,
	 * then dispatch patrol, chase or attack; resolveGround ends most paths.
	 */
	private void updateFlyer() {
		if (state == 0)
			return;
		// State 17 follows the teleport in updateEnemyAttack: hidden until [10] runs out, then it
		// reappears facing the other way.
		if (state == 17) {
			stateData[10]--;
			if (stateData[10] <= 0) {
				flags &= ~0x800000;
				flags ^= 1;
				int effect[] = {
						5, 0x40000000, 1
				};
				new GameActor(12, 11, rootActor, posX >> 8, (posY >> 8) + 8, effect);
				state = 3;
				stateTimer = 0;
			}
			return;
		}
		stateData[1] = posX;
		stateData[2] = posY;
		if ((posY >> 12) - 3 >= GameView.mapHeight) {
			die(-1);
			return;
		}
		if ((stateData[8] == 2 || stateData[8] == 8 || stateData[8] == 7) && health > 0) {
			health += 2;
			if (health > maxHealth())
				health = maxHealth();
		}
		if ((state == 1 || state == 2 || state == 3) && health <= 0) {
			state = 4;
			flags |= 0xc0000000;
			setPendingTimer(7);
		}
		switch (state) {
		// Held in 77 for [10] ticks, or none when dead; it then gets up into chase, or goes to
		// state 10 to die.
		case 4:
			flags |= 0xc0000000;
			if (stickToWall())
				posY += 2048;
			if (health <= 0)
				stateData[10] = 0;
			stateData[10]--;
			setAnimation(77);
			if (stateData[10] <= 0) {
				if (health <= 0) {
					state = 10;
				} else {
					state = 2;
					stateTimer = 0;
					stateData[10] = 1;
					flags &= 0x3fffffff;
				}
			}
			updateWallStick();
			resolveGround();
			return;
		case 5:
			setAnimation(78);
			if (isAtRestPosition())
				die(1);
			return;
		// Knocked back in 73. From frame 3 it knocks over other enemies it overlaps for 15,
		// turning each to match its own facing.
		case 6:
			setAnimation(73);
			updateOffset();
			flags |= 0xc0000000;
			if (animFrame > 2) {
				int[] box = computeBounds();
				for (int i = 0; i < GameView.enemyCount; i++) {
					GameActor other = GameView.enemies[i];
					if (other.state != 6 && other.state != 12 && other.state != 4 && overlaps(box, other.computeBounds())) {
						other.applyDamage(15, false);
						other.state = 6;
						if (((flags ^ other.flags) & 1) != 0)
							other.flags ^= 1;
						other.setPendingTimer(7);
					}
				}
			}
			if (isAtRestPosition()) {
				if (health <= 0)
					state = 10;
				else
					state = 4;
			}
			updateWallStick();
			resolveGround();
			return;
		// Falls half a tile per tick. Landing more than 5 tiles below the start in [0] kills it;
		// otherwise it resumes chase, and either way holds for 7 ticks.
		case 7:
			if (animation != 73 && animation != 77 && animation != 63)
				setAnimation(19);
			flags |= 0xc0000000;
			posY += 2048;
			if (posY >> 12 >= GameView.mapHeight) {
				die(-1);
				return;
			}
			// (posY >> 8) + 1 >> 4 is the tile row of the pixel under the feet.
			if (isSolid(tileAt(posX >> 12, (posY >> 8) + 1 >> 4))) {
				// stateData[0] holds the height where the fall started
				if (posY - stateData[0] > 20480) {
					state = 4;
					flags |= 0xc0000000;
					health = 0;
				} else {
					state = 2;
					stateTimer = 0;
				}
				stateData[10] = 7;
			} else {
				resolveGround();
			}
			return;
		// Run over: when the player's 66 reaches frame 2, the flyer faces opposite the player and
		// enters state 16; if the player leaves 66 first, it resumes chase.
		case 8:
			if (player.animation == 66) {
				if (player.animFrame >= 2) {
					flags &= ~1;
					flags |= ~player.flags & 1;
					state = 16;
					stateData[10] = 0;
				}
			} else {
				state = 2;
				stateTimer = 0;
			}
			return;
		// Dying: if unsupported it falls in 79, otherwise it dies with drop 1 when the animation
		// ends.
		case 10:
			if (stickToWall()) {
				posY += 2048;
				setAnimation(79);
				return;
			}
			if (isAtRestPosition())
				die(1);
			return;
		// Thrown in 63. From frame 22 it knocks over enemies it overlaps, turning each to face
		// opposite to itself. At the end it lands in state 4 with a 35-tick hold, and slow motion
		// ends.
		case 12:
			setAnimation(63);
			flags |= 0xc0000000;
			updateOffset();
			if (stateData[8] != 8)
				health = 0;
			if (animFrame > 21) {
				int[] box = computeBounds();
				for (int i = 0; i < GameView.enemyCount; i++) {
					GameActor other = GameView.enemies[i];
					if (other.state != 6 && other.state != 12 && other.state != 4 && overlaps(box, other.computeBounds())) {
						other.applyDamage(15, false);
						other.state = 6;
						if (((flags ^ other.flags) & 1) == 0)
							other.flags ^= 1;
						other.setPendingTimer(7);
					}
				}
			}
			if (isAtRestPosition()) {
				state = 4;
				flags |= 0xc0000000;
				flags ^= 1;
				setPendingTimer(35);
				GameView.speedFactor = 1;
				GameView.focusActor = null;
				if (GameView.focusMode != 0)
					GameView.focusMode = 3;
			}
			resolveGround();
			if (state != 12) {
				GameView.speedFactor = 1;
				GameView.focusActor = null;
				if (GameView.focusMode != 0)
					GameView.focusMode = 3;
				// Leaving state 12 returns a player in combat mode to 27 in 49.
				if ((player.flags & 0x80000) != 0) {
					player.state = 27;
					player.stateTimer = 49;
					player.setAnimation(49);
				}
			}
			return;
		// Held in 76 until [10] drops below 0.
		case 14:
			setAnimation(76);
			stateData[10]--;
			flags |= 0xc0000000;
			if (stateData[10] < 0) {
				if (health <= 0) {
					state = 10;
				} else {
					state = 2;
					stateTimer = 0;
					stateData[10] = 1;
					flags &= 0x3fffffff;
				}
			}
			stickToWall();
			resolveGround();
			break;
		// After [10] ticks in 76 it collapses in 73, and dies when that animation ends.
		case 16:
			stateData[10]--;
			if (stateData[10] >= 0) {
				setAnimation(76);
				return;
			}
			setAnimation(73);
			updateOffset();
			flags |= 0xc0000000;
			health = 0;
			if (isAtRestPosition()) {
				GameView.speedFactor = 1;
				GameView.focusActor = null;
				if (GameView.focusMode != 0)
					GameView.focusMode = 3;
				die(1);
			}
			return;
		default:
			break;
		}
		// States 1 to 3 leave first if a foot is unsupported.
		if (stickToWall())
			return;
		if (animation == 72 || animation == 62 || animation == 74)
			updateOffset();
		if (animation == 69) {
			int tx = posX >> 12;
			int ty = posY >> 12;
			if (isSolid(tileAt(tx + ((flags & 1) != 0 ? 2 : -2), ty + 1)))
				updateOffset();
		}
		// Hit reactions play out, then return to attack sub-state 0 in 49 with at least a one-tick
		// hold.
		if (animation == 71 || animation == 72 || animation == 46 || animation == 69 || animation == 65) {
			if (!isAtRestPosition()) {
				updateWallStick();
				resolveGround();
				return;
			}
			state = 3;
			stateTimer = 0;
			setAnimation(49);
			if (stateData[10] < 0)
				stateData[10] = 1;
		}
		int playerAnim = player.animation;
		// Body contact with the player.
		int contact = checkBlocking();
		if (contact != 0 || (player.flags & 0x40000) != 0) {
			int[] playerBox = player.computeBounds();
			computeBounds();
			boolean touching;
			if ((player.flags & 0x40000) != 0)
				touching = overlaps(bounds, playerBox);
			else
				touching = Math.abs(player.posY - posY) < 10240 && Math.abs(posX - player.posX) < 8192;
			if (touching) {
				// With ability 0x40, the player's 31 runs over any flyer but kind 8, sending both
				// into state 8.
				if (playerAnim == 31 && (abilityFlags & 0x40) != 0 && stateData[8] != 8) {
					System.out.println("succesful wallrun!!!");
					state = 8;
					player.state = 8;
					player.stateTimer = 6;
					GameView.awardBonus(5);
					resolveGround();
					return;
				}
				// Landing on it from above knocks it down: 16 after a fall of more than 1.5 tiles
				// from behind it, 18 or 19, or 4 or 6 from more than 1.5 tiles higher.
				if ((playerAnim == 16 && player.posY - player.stateData[0] > 6144 && !isFacing(player)
						|| playerAnim == 19 || playerAnim == 18
						|| (playerAnim == 4 || playerAnim == 6) && posY - player.posY > 6144) && animation != 19) {
					state = 6;
					setPendingTimer(7);
					faceToward(player);
					resolveGround();
					return;
				}
				// On a rope, only the player's 44 on the first tick of frame 3 hits it, as a
				// knockdown of 30; its own 44 hits back for 10.
				if ((player.flags & 0x40000) != 0) {
					int damage = 0;
					if (player.animation == 44 && player.isFacing(this) && player.animFrame == 3 && player.animTick == 0)
						damage = -30;
					if (damage != 0) {
						player.applyHitEffect(this, 1, damage, false);
						faceToward(player);
					}
					if (animation == 44 && animFrame == 3 && animTick == 0)
						player.takeDamage(10);
				} else if (contact == 1) {
					int oldX = player.posX;
					int push = 8192;
					if (player.posX < posX)
						push = -push;
					player.posX = posX + push;
					int tx = player.posX + 2048 >> 12;
					int ty = player.posY >> 12;
					if (!isSolid(tileAt(tx - 1, ty + 1)) || !isSolid(tileAt(tx, ty + 1))) {
						player.posX += push >> 1;
						actionIndex = -1;
						player.flags &= ~0x80000;
						player.setAnimation(19);
						player.state = 0;
					}
					if (!player.isClearAbove(true))
						player.posX = oldX;
				} else if (contact == 2) {
					int oldX = posX;
					int push = 8192;
					if (player.posX > posX)
						push = -push;
					posX = player.posX + push;
					if (!isClearAbove(true))
						posX = oldX;
				}
				// Marks the contact for snapToGroundIfNeeded.
				player.flags |= 0x100000;
			}
		}
		switch (state) {
		case 1:
			updateEnemyPatrol();
			break;
		case 2:
			updateEnemyChase();
			break;
		case 3:
			updateEnemyAttack();
			break;
		default:
			break;
		}
		if (animation == 49)
			updateWallStick();
		resolveGround();
	}

	/**
	 * [9] becomes twice the sight range. In sub-state 0, when the player has only one close target
	 * and this flyer stands within 2 tiles of it, the flyer may teleport to the mirror point
	 * across the player and hide in state 17 for 7 ticks.
	 */
	private void updateEnemyAttack() {
		stateData[9] = stateData[15] << 1;
		if (stateTimer == 0) {
			GameActor ally = null;
			if (leftTarget == null && rightTarget != null && rightTarget != this && player.stateData[14] == 1)
				ally = rightTarget;
			if (rightTarget == null && leftTarget != null && leftTarget != this && player.stateData[13] == 1)
				ally = leftTarget;
			if (ally != null && Math.abs(posY - ally.posY) < 512 && Math.abs(posX - ally.posX) < 8192) {
				int oldX = posX;
				posX = 2 * player.posX - posX;
				if (isClearAbove(true)) {
					GameView.playSound(-2);
					int effect[] = {
							5, 0x40000000, 1
					};
					new GameActor(12, 11, rootActor, oldX >> 8, (posY >> 8) + 8, effect);
					flags |= 0x800000;
					state = 17;
					setPendingTimer(7);
					return;
				}
				posX = oldX;
			}
		}
		// Sub-state 0 waits out [10] facing the player and returns to chase once the player is
		// beyond 25600. Then one roll picks: below [13] an attack via enterIdle if the cooldown
		// allows, then [17] more for 52 and [16] more for 51, else another 7-tick wait. With [13]
		// 30, [17] 20 and [16] 10, a roll of 45 plays 52 if the player is within 24576 and four
		// tiles ahead are free.
		switch (stateTimer) {
		case 0:
			stateData[10]--;
			updateOffset();
			if (stateData[10] > 0)
				setAnimation(49);
			faceToward(player);
			if (!isPlayerInReach(25600)) {
				state = 2;
				stateTimer = 0;
				setPendingTimer(14);
			}
			if (stateData[10] <= 0) {
				int roll = randomPercent();
				int distance = Math.abs(player.posX - posX);
				if (roll < stateData[13]) {
					if (attackCooldown <= 0 && !isReadyJumper(leftTarget) && !isReadyJumper(rightTarget))
						enterIdle();
					break;
				}
				if (roll < stateData[13] + stateData[17]) {
					if (distance < 24576 && canWalkAlong(4, false) && (isAtRestPosition() || animation == 49))
						setAnimation(52);
					break;
				}
				if (roll < stateData[13] + stateData[17] + stateData[16]) {
					if (distance > 12288 && canWalkAlong(4, true) && (isAtRestPosition() || animation == 49))
						setAnimation(51);
					break;
				}
				setPendingTimer(7);
			}
			break;
		// Attack sub-states map to updateTargetApproach with animation, hit frame and damage;
		// sub-state 4 chooses between waiting close and chasing.
		case 2:
			updateTargetApproach(74, 0, 30);
			break;
		case 4:
			if (isPlayerInReach(12800)) {
				setAnimation(49);
				stateTimer = 0;
				setPendingTimer(7);
				break;
			}
			state = 2;
			stateTimer = 2;
			break;
		case 6:
			setAnimation(53);
			updateOffset();
			if (isAtRestPosition()) {
				stateTimer = 0;
				setPendingTimer(7);
			}
			break;
		case 7:
			setAnimation(70);
			updateOffset();
			if (isAtRestPosition()) {
				stateTimer = 0;
				setPendingTimer(7);
			}
			break;
		// 58 hits on frame 2 for 30, then cools down.
		case 12:
			setAnimation(58);
			updateOffset();
			if (animFrame == 2 && animTick == 0)
				triggerFollowup(30);
			if (isAtRestPosition()) {
				stateTimer = 4;
				attackCooldown = 6;
			}
			break;
		case 13:
			setAnimation(49);
			faceToward(player);
			stateTimer = 4;
			attackCooldown = 6;
			break;
		case 14:
			updateTargetApproach(54, 0, 30);
			break;
		case 15:
			updateTargetApproach(55, 2, 30);
			break;
		case 16:
			updateTargetApproach(62, 0, 20);
			break;
		case 17:
			updateTargetApproach(61, 2, 30);
			break;
		default:
			break;
		}
	}

	/**
	 * Chase uses twice the sight range. Sub-state 0 waits [10] ticks, then patrols (4) if the
	 * player is out of range or approaches (2). In 2, within 12800 it attacks, out of range it
	 * waits 14 ticks in 3, and otherwise it walks in 51 while canWalkAlong(3, true) allows, else
	 * waits 7.
	 */
	private void updateEnemyChase() {
		stateData[9] = stateData[15] << 1;
		switch (stateTimer) {
		case 0:
			setAnimation(49);
			faceToward(player);
			stateData[10]--;
			if (stateData[10] <= 0) {
				if (!isPlayerInReach(stateData[9])) {
					state = 1;
					stateTimer = 4;
					break;
				}
				stateTimer = 2;
			}
			break;
		case 2:
			if (isPlayerInReach(12800)) {
				state = 3;
				stateTimer = 0;
				stateData[10] = 1;
				break;
			}
			if (!isPlayerInReach(stateData[9])) {
				stateTimer = 3;
				setPendingTimer(14);
				break;
			}
			if (canWalkAlong(3, true)) {
				setAnimation(51);
				updateOffset();
				break;
			}
			stateTimer = 0;
			setPendingTimer(7);
			break;
		case 3:
			stateData[10]--;
			if (stateData[10] > 0)
				setAnimation(49);
			if (stateData[10] <= 0 && !isPlayerInReach(stateData[9])) {
				state = 1;
				stateTimer = 4;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Walks between [3] and [4]. Sub-state 2 heads for [4] facing higher X and 3 for [3]. 0 and 1
	 * pause at the ends for [6] and [5] ticks (a negative pause never ends), then turn via
	 * animation 2; 4 picks the direction. A variant other than -2 clears 0xc0000000, and seeing
	 * the player within [15] ends the patrol.
	 */
	private void updateEnemyPatrol() {
		if (variant != -2)
			flags &= 0x3fffffff;
		stateData[9] = stateData[15];
		if (tryEngagePlayer())
			return;
		switch (stateTimer) {
		case 0:
			setAnimation(0);
			flags &= ~1;
			if (stateData[10] < 0)
				break;
			stateData[10]--;
			if (stateData[10] > 0)
				break;
			flags |= 1;
			stateTimer = 3;
			setAnimation(2);
			break;
		case 1:
			setAnimation(0);
			flags |= 1;
			if (stateData[10] < 0)
				break;
			stateData[10]--;
			if (stateData[10] > 0)
				break;
			flags &= ~1;
			stateTimer = 2;
			setAnimation(2);
			break;
		case 2:
			if (animation == 2 && !isAtRestPosition())
				break;
			if (posX >= stateData[4]) {
				stateTimer = 0;
				stateData[10] = stateData[6];
				break;
			}
			flags &= ~1;
			setAnimation(4);
			updateOffset();
			break;
		case 3:
			if (animation == 2 && !isAtRestPosition())
				break;
			if (posX <= stateData[3]) {
				stateTimer = 1;
				stateData[10] = stateData[5];
				break;
			}
			flags |= 1;
			setAnimation(4);
			updateOffset();
			break;
		case 4:
			// Once posY differs from the start Y in [11], the range shrinks to the current X and
			// the pauses become endless.
			if (stateData[11] != posY) {
				stateData[3] = posX;
				stateData[4] = posX;
				stateData[5] = -1;
				stateData[6] = -1;
			}
			if ((flags & 1) == 0) {
				if (posX < stateData[4]) {
					stateTimer = 2;
					break;
				}
				stateTimer = 0;
				stateData[10] = stateData[6];
				break;
			}
			if (posX > stateData[3]) {
				stateTimer = 3;
				break;
			}
			stateTimer = 1;
			stateData[10] = stateData[5];
			break;
		case 5:
			stateData[10]--;
			if (stateData[10] <= 0) {
				stateTimer = 4;
				stateData[10] = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * In state 2 with no live spawn, health counts the spawns left; below 0 it runs command
	 * stateTimer and waits in state 1. Otherwise a new flyer is built from stateData with [4] set
	 * at random to 0 or 1, which sets the spawn's facing through bit 0. The flyer starts in patrol
	 * sub-state 5 with a 10-tick hold.
	 */
	private void updateSpawnWave() {
		if (state == 2 && partner == null) {
			health--;
			if (health < 0) {
				GameView.runCommand(stateTimer, 0);
				state = 1;
				return;
			}
			if (rollChance(50))
				stateData[4] = 0;
			else
				stateData[4] = 1;
			partner = new GameActor(458754, 0, rootActor, posX >> 8, (posY >> 8) - 8, stateData);
			partner.flags |= 0xc0000000;
			partner.variant = -2;
			partner.state = 1;
			partner.stateTimer = 5;
			partner.stateData[10] = 10;
			int effect[] = {
					4, 0x40000000, 1
			};
			new GameActor(12, 11, rootActor, posX >> 8, posY >> 8, effect);
		}
	}

	/**
	 * Steps the trap, then damages or pushes what touches it. When a 131080 returns to state 0
	 * while near, it plays two sounds, calls GameView.stopShake(8) and spawns an effect pair at
	 * the bottom of its box.
	 */
	private void updateGroup() {
		int prevState = state;
		// Non-negative durations run on the shared frame counter. Otherwise stateTimer never
		// counts down and the state holds until trigger steps it.
		if (stateData[0] >= 0 && stateData[2] >= 0)
			syncTrapState();
		else
			cycleTrapState();
		if (type == 6 && state == 3 && animFrame == 0)
			GameView.playSound(-2);
		checkTrapHits();
		if (type == 131080 && state == 0 && prevState != 0 && hasVisibility(1)) {
			GameView.playSound(-1);
			GameView.playSound(-2);
			GameView.stopShake(8);
			int[] box = computeBounds();
			if (stateData[7] > 0)
				box[2] += (stateData[6] - 1) * stateData[7];
			else
				box[0] += (stateData[6] - 1) * stateData[7];
			box[0] += 1024;
			box[2] -= 1024;
			spawnEffectPair(0, (posX >> 8) - 8, (posX >> 8) + 40, box[3] >> 8);
		}
	}

	/**
	 * Event-driven cycle: states 0 and 2 count down only while their timer is positive, and 1 and
	 * 3 end with their animation. A timer that isn't above 0 holds the state until applyStep moves
	 * it.
	 */
	private void cycleTrapState() {
		switch (state) {
		case 0:
			if (stateTimer > 0) {
				stateTimer--;
				if (stateTimer == 0)
					state = 1;
			}
			break;
		case 1:
			if (isAtRestPosition()) {
				state = 2;
				stateTimer = stateData[2];
			}
			break;
		case 2:
			if (stateTimer > 0) {
				stateTimer--;
				if (stateTimer == 0)
					state = 3;
			}
			break;
		case 3:
			if (isAtRestPosition()) {
				state = 0;
				stateTimer = stateData[0];
			}
			break;
		default:
			break;
		}
		setAnimation((stateData[4] << 2) + state);
	}

	/**
	 * Places the trap in its cycle from the shared frame counter plus offset [5]. With [0] 30, [1]
	 * 8, [2] 20 and [3] 8, the period is 66, and phase 35 is state 1 at frame 5.
	 */
	private void syncTrapState() {
		int closedEnd = stateData[0];
		int openingEnd = closedEnd + stateData[1];
		int openEnd = openingEnd + stateData[2];
		int period = openEnd + stateData[3];
		int phase = (GameView.frameCounter + stateData[5]) % period;
		int frame = 0;
		if (phase < closedEnd) {
			state = 0;
		} else if (phase < openingEnd) {
			state = 1;
			frame = phase - closedEnd;
		} else if (phase < openEnd) {
			state = 2;
		} else {
			state = 3;
			frame = phase - openEnd;
		}
		setAnimation((stateData[4] << 2) + state);
		animFrame = frame;
	}

	/**
	 * Type 6 hurts in state 0 across its whole row of copies: a positive [7] extends the right
	 * edge and a negative one the left, by ([6] - 1) * [7], so 3 copies 4096 apart add 8192. Type
	 * 131080 narrows that box a quarter tile each side and pushes or kills through
	 * resolveSideCollision.
	 */
	private void checkTrapHits() {
		switch (type) {
		case 6:
			if (state == 0) {
				int[] box = computeBounds();
				if (stateData[7] > 0)
					box[2] += (stateData[6] - 1) * stateData[7];
				else
					box[0] += (stateData[6] - 1) * stateData[7];
				checkCollisionWith(box, player);
				for (int i = 0; i < GameView.enemyCount; i++)
					checkCollisionWith(box, GameView.enemies[i]);
			}
			break;
		case 131080: {
			int[] box = computeBounds();
			if (stateData[7] > 0)
				box[2] += (stateData[6] - 1) * stateData[7];
			else
				box[0] += (stateData[6] - 1) * stateData[7];
			box[0] += 1024;
			box[2] -= 1024;
			if (state == 0) {
				if (partner == null)
					partner = player;
			} else {
				partner = null;
			}
			resolveSideCollision(box, player);
			for (int i = 0; i < GameView.enemyCount; i++)
				resolveSideCollision(box, GameView.enemies[i]);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * On overlap with the player it plays a sound; kind 0 also refills health and energy and
	 * clears both counters. It spawns effect 3 and is removed, except that a kind 2 with zero
	 * health stays hidden in state 1 with 100 health.
	 */
	private void updateCapture() {
		switch (state) {
		case 0:
			if (overlaps(player.computeBounds(), computeBounds())) {
				GameView.playSound(-2);
				if (stateTimer == 0) {
					player.health = 100;
					player.stateData[5] = 100;
					GameView.damageCounter = 0;
					GameView.hurtCounter = 0;
				}
				int effect[] = {
						3, 0x40000000, 2
				};
				new GameActor(12, 12, rootActor, player.posX >> 8, player.posY >> 8, effect);
				if (health == 0 && stateTimer == 2) {
					health = 100;
					flags |= 0x40800000;
					state = 1;
					break;
				}
				GameView.destroyActor(this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Player tick. It clamps to the pan window, records the last position, counts down
	 * attackCooldown, refreshes targets and adds 2 energy every fourth frame. Hit reactions 45,
	 * 46, 47 and 71 finish first. Zero health or falling below the map enters state 9, combat mode
	 * goes to updateCombat, and other states go to their handlers.
	 */
	private void updateRunner() {
		if (GameView.panMode) {
			if (posX < 0x2000 - GameView.cameraX)
				posX = 0x2000 - GameView.cameraX;
			if (posX > 0x6000 - GameView.cameraX)
				posX = 0x6000 - GameView.cameraX;
			if (posY < 0x2000 - GameView.cameraY)
				posY = 0x2000 - GameView.cameraY;
			if (posY > 0x4e00 - GameView.cameraY)
				posY = 0x4e00 - GameView.cameraY;
		}
		stateData[1] = posX;
		stateData[2] = posY;
		if (attackCooldown > 0)
			attackCooldown--;
		findTargets();
		GameView.playerActive = true;
		flags |= 0xc0000000;
		if (GameView.frameCounter % 4 == 0) {
			stateData[5] += 2;
			if (stateData[5] > 100)
				stateData[5] = 100;
		}
		// When 63 ends, the player turns around, and with no health it lies in 22 from frame 5.
		if (animation == 63) {
			if (!isAtRestPosition()) {
				updateOffset();
				revertPosition();
				if (animation != 63)
					snapToFloor();
				return;
			}
			player.flags ^= 1;
			if (health <= 0) {
				state = 9;
				setAnimation(22);
				animFrame = 5;
			}
		}
		if (animation != 47 && animation != 71 && animation != 45 && animation != 46 || isAtRestPosition()) {
			if (state != 9 && state != 7 && (health <= 0 || (posY >> 12) - 3 >= GameView.mapHeight)) {
				health = 0;
				setAnimation(22);
				state = 9;
				GameView.playSound(-2);
			}
			if (state != 9 && (flags & 0x80000) != 0) {
				updateCombat();
				return;
			}
			switch (state) {
			case 0:
				if (isAtRestPosition())
					state = 1;
				break;
			case 1:
				updateStand();
				break;
			case 2:
				updateWalk();
				break;
			case 3:
				updateRun();
				break;
			case 4:
				updateTurn();
				break;
			case 5:
				updateSlide();
				break;
			case 6:
				updateStumble();
				break;
			case 7:
				updateFalling();
				break;
			case 8:
				updateJump();
				break;
			case 9:
				updateDead();
				break;
			case 10:
				updateHanging();
				break;
			case 11:
				updateGrabRope();
				break;
			// State 12 plays a one-off move with offsets, then enters the state stored in
			// stateTimer.
			case 12:
				updateOffset();
				if (isAtRestPosition())
					state = stateTimer;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Combat tick. After a mover falls, it tries once to leave combat. Key bit 1 exits from idle
	 * 49, from a rope or from 9. Losing footing outside a kick leaves combat, or starts 47 when
	 * checkFooting turns it into a walk. Down starts state 40 and queues 9. Otherwise
	 * tryStartAction runs and, failing that, the rope or ground handler; revertPosition undoes
	 * moves into walls.
	 */
	private void updateCombat() {
		if (releaseCheck && isAtRestPosition()) {
			releaseCheck = false;
			checkRespawnZone();
			if ((flags & 0x80000) == 0)
				return;
		}
		boolean kicking = false;
		if (animation == 56)
			kicking = true;
		if (animation == 49 && (GameView.keysPressed & 1) != 0) {
			actionIndex = -1;
			flags &= ~0x80000;
			state = 0;
			setAnimation(48);
			return;
		}
		if ((flags & 0x40000) != 0 && (GameView.keysPressed & 1) != 0) {
			actionIndex = -1;
			flags &= ~0x80000;
			state = 0;
			setAnimation(32);
			return;
		}
		if (animation == 9 && (GameView.keysPressed & 1) != 0) {
			actionIndex = -1;
			flags &= ~0x80000;
			flags |= 0x20000;
			state = 1;
			setAnimation(8);
			return;
		}
		int tx = (posX + 0x800) >> 12;
		int ty = posY >> 12;
		if (state == 47) {
			setAnimation(51);
			updateOffset();
			if (!isAtRestPosition())
				return;
			state = 27;
			stateTimer = 49;
		}
		if (!kicking && isAtRestPosition() && (!isSolid(tileAt(tx, ty + 1)) || !isSolid(tileAt(tx - 1, ty + 1)))
				&& (flags & 0x40000) == 0 && stateData[0] != posY) {
			if (checkFooting(true) && state == 2) {
				state = 47;
				actionIndex = -1;
				return;
			}
			state = 1;
			actionIndex = -1;
			flags &= ~0x80000;
			return;
		}
		updateTargets();
		if ((GameView.keysPressed & 0x900) != 0 && state != 40 && (flags & 0x40000) == 0) {
			setAnimation(49);
			// Records comboInputs[0] = 8. An action press before actionTimer runs out, with
			// ability 0x20, becomes animation 61.
			setAction(40, 9, 0, 8);
		}
		// State 40 after the down press: at the end, holding away turns and plays 11, holding
		// forward plays 13, up returns to the base state if there is room, and action does too,
		// playing 61 with ability 0x20 inside the grace time.
		if (state == 40) {
			if (actionTimer <= 0) {
				actionIndex = -1;
				stateChanged = false;
			} else {
				actionTimer--;
			}
			if (isAtRestPosition()) {
				stateTimer = 9;
				if (hasAttackInputA()) {
					stateTimer = 11;
					flags ^= 1;
				} else if (hasAltInputB()) {
					stateTimer = 13;
				} else if ((GameView.keysPressed & 0x404) != 0) {
					if (isClearAbove(true)) {
						stateTimer = 9;
						state = stateData[8];
					}
				} else if (isActionPressed() && isClearAbove(true)) {
					state = stateData[8];
					if (actionTimer > 0 && comboInputs[0] == 8 && (abilityFlags & 0x20) != 0) {
						setAction(-1, -1, 1, 5);
						stateTimer = 61;
						GameView.awardBonus(4);
					}
					stateData[6] = -1;
					stateData[7] = -1;
				}
			}
			if (hasAltInputB() && animation == 13 && animFrame >= 1)
				stateTimer = 14;
			setAnimation(stateTimer);
			updateOffset();
		}
		if (state != 40 && !tryStartAction()) {
			if ((flags & 0x40000) != 0)
				updateHitReaction();
			else
				updateActorState();
		}
		revertPosition();
		if (kicking)
			snapToGroundIfNeeded();
	}

	/**
	 * Plays 14 with offsets, stops at a wall, follows footing at the end, then stands.
	 */
	private void updateSlide() {
		setAnimation(14);
		updateOffset();
		if (tryClimbUp())
			return;
		if (checkFooting(isAtRestPosition()))
			return;
		if (isAtRestPosition())
			state = 1;
	}

	/**
	 * Plays 12. Holding forward from frame 1 slides (state 5); otherwise it stands when the
	 * animation ends.
	 */
	private void updateTurn() {
		setAnimation(12);
		updateOffset();
		if (tryClimbUp())
			return;
		if (checkFooting(isAtRestPosition()))
			return;
		boolean held;
		if ((flags & 1) == 0)
			held = (GameView.keysHeld & 0x2040) != 0;
		else
			held = (GameView.keysHeld & 0x1010) != 0;
		if (held) {
			if (animFrame >= 1)
				state = 5;
		} else if (isAtRestPosition()) {
			state = 1;
		}
	}

	/**
	 * On a rope it first frees the rope and clears the rope marks; then it falls if unsupported,
	 * else holds 22.
	 */
	private void updateDead() {
		if ((flags & 0x40000) != 0) {
			partner.state = 0;
			state = 1;
			stateData[0] = 0;
			flags &= ~0x40000;
		}
		if (checkFooting(false))
			return;
		setAnimation(22);
	}

	/**
	 * Plays 18, then falls from the current height at zero speed.
	 */
	private void updateStumble() {
		setAnimation(18);
		updateOffset();
		if (isAtRestPosition()) {
			stateData[3] = posY;
			stateData[4] = 0;
			state = 7;
			flags &= ~0x20000;
		}
	}

	/**
	 * With [0] set it lands at once. Otherwise it moves speed + 256 and speed grows 512 per tick
	 * up to 3072, so steps are 256, 768, 1280 and at most 3328. Below the map it dies. Both feet
	 * on tile 8 land through handleFall, one pushes it a tile off the edge, and a ledge top two
	 * rows up nearby catches it hanging in state 10.
	 */
	private void updateFalling() {
		if (stateData[0] != 0) {
			handleFall();
			return;
		}
		if (animation != 22)
			setAnimation(19);
		int speed = stateData[4];
		posY += speed + 256;
		int nextSpeed = speed + 512;
		if (nextSpeed > 3072)
			nextSpeed = 3072;
		stateData[4] = nextSpeed;
		int tx = (posX + 0x800) >> 12;
		int ty = posY >> 12;
		if (ty - 3 >= GameView.mapHeight) {
			health = 0;
			if (animation != 22) {
				setAnimation(22);
				GameView.playSound(-2);
			}
			state = 9;
		}
		int t1 = tileAt(tx, ty);
		int t2 = tileAt(tx - 1, ty);
		boolean front = isSolid(t1);
		boolean back = isSolid(t2);
		if (front && back) {
			snapToFloor();
			handleFall();
			return;
		}
		if (front) {
			tx--;
			posX = tx << 12;
		} else if (back) {
			tx++;
			posX = tx << 12;
		}
		int ledge = 999;
		if ((flags & 1) != 0) {
			if (isSolidRectPlus(tx - 1, tx - 0, ty - 2, ty - 3))
				ledge = 1;
			else if (isSolidRectPlus(tx - 2, tx - 1, ty - 2, ty - 3))
				ledge = 0;
			else if (isSolidRectPlus(tx - 3, tx - 2, ty - 2, ty - 3))
				ledge = -1;
		} else if (isSolidRectPlus(tx + 0, tx - 1, ty - 2, ty - 3))
			ledge = -1;
		else if (isSolidRectPlus(tx + 1, tx + 0, ty - 2, ty - 3))
			ledge = 0;
		else if (isSolidRectPlus(tx + 2, tx + 1, ty - 2, ty - 3))
			ledge = 1;
		if (ledge != 999) {
			posX = tx + ledge << 12;
			// Parses as ((ty + 1) << 12) + 3840.
			posY = (ty + 1 << 12) + 3840;
			state = 10;
			flags &= ~0x20000;
			setAnimation(28);
		}
	}

	/**
	 * Plays 39, then attaches to any idle special actor within 2 tiles in X and 4 in Y: at slot 0
	 * when at most 3 tiles below its top, else slot 2.
	 */
	public void updateGrabRope() {
		setAnimation(39);
		updateOffset();
		if (isAtRestPosition()) {
			state = 1;
			for (int i = 0; i < GameView.specialCount; i++) {
				GameActor rope = GameView.specialActors[i];
				if (rope.state == 0 && Math.abs(posX - rope.posX) < 8192 && Math.abs(posY - rope.posY) < 16384) {
					if (posY - rope.posY <= 12288)
						rope.stateData[1] = 0;
					else
						rope.stateData[1] = 2;
					rope.state = 1;
					rope.partner = this;
					partner = rope;
					state = 1;
					setAnimation(32);
					flags |= 0x40000;
				}
			}
			return;
		}
	}

	/**
	 * Hangs in 28. Down lets go, or enters state 11 when a rope ahead is 1 to 3 tiles above; up or
	 * forward climbs in 29 through state 12 into state 1.
	 */
	private void updateHanging() {
		setAnimation(28);
		// Rounds posX to the nearest tile boundary.
		posX = posX + 2048 & ~0xfff;
		if ((GameView.keysPressed & 0x404) == 0 && !hasLeftInput() && !hasAltInputA()) {
			if ((GameView.keysPressed & 0x900) != 0) {
				for (int i = 0; i < GameView.specialCount; i++) {
					GameActor rope = GameView.specialActors[i];
					if (rope.state == 0 && isFacing(rope) && Math.abs(posX - rope.posX) < 8192
							&& posY - rope.posY > 4096 && posY - rope.posY < 12288) {
						state = 11;
						return;
					}
				}
				state = 1;
				return;
			}
		} else {
			// Probes the climb target, two tiles toward the facing side, by moving there briefly,
			// then restores the position. A blocked target lands crouched (0x20000).
			int dx = (flags & 1) != 0 ? -8192 : 8192;
			posX += dx;
			posY -= 16384;
			if (!isClearAbove(true))
				flags |= 0x20000;
			posX -= dx;
			posY += 16384;
			setAnimation(29);
			state = 12;
			stateTimer = 1;
		}
	}

	/**
	 * Sub-states 0 and 1 start a jump unless a wall is ahead, 2 continues in 16, and 7 falls in
	 * 83. 5 runs up with 31 when forward or up is held, 10 energy remain and the tile is 6, else
	 * goes to 7. 6 plays 66, then 67, into 2.
	 */
	private void updateJump() {
		switch (stateTimer) {
		case 0:
			snapWallEdge();
			if (countBlockedTiles() != 0)
				return;
			updateDirectionalJump(15);
			break;
		case 1:
			snapWallEdge();
			if (countBlockedTiles() != 0)
				return;
			updateDirectionalJump(15);
			break;
		case 2:
			updateDirectionalJump(16);
			break;
		case 5:
			if (hasWallFlag(GameView.keysHeld, flags) && stateData[5] >= 10 && 6 == tileAt(posX >> 12, posY >> 12)) {
				stateData[5] -= 10;
				updateDirectionalJump(31);
				break;
			}
			stateTimer = 7;
			break;
		case 6:
			setAnimation(66);
			updateOffset();
			if (isAtRestPosition()) {
				setAnimation(67);
				stateTimer = 2;
			}
			break;
		case 7:
			updateDirectionalJump(83);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs in 6. Action enters combat mode, and a wall stops it. Footing may change state. A fresh
	 * forward or up press jumps (state 8). Off a rope, no floor beyond the body stops it on the
	 * tile, and letting go of the key stops it too.
	 */
	private void updateRun() {
		if ((GameView.keysPressed & 0x4021) != 0) {
			startDodge();
			return;
		}
		setAnimation(6);
		updateOffset();
		if (countBlockedTiles() != 0)
			return;
		if (checkFooting(isAtRestPosition()))
			return;
		if (hasWallFlag(GameView.keysPressed, flags)) {
			state = 8;
			stateTimer = 0;
			return;
		}
		int tx = (posX + 0x800) >> 12;
		if (stateData[0] == 0 && !isSolid(tileAt(tx + ((flags & 1) == 0 ? 1 : -2), (posY >> 12) + 1))) {
			posX = tx << 12;
			state = 1;
			return;
		}
		boolean held;
		if ((flags & 1) == 0)
			held = (GameView.keysHeld & 0x2040) != 0;
		else
			held = (GameView.keysHeld & 0x1010) != 0;
		if (!held) {
			posX = tx << 12;
			state = 1;
		}
	}

	/**
	 * Standing tick, on a tile boundary after lifting out of the floor. Upright: action enters
	 * combat mode, up or forward hops or jumps, backward turns and jumps, down lowers into 8, and
	 * held directions turn (2) or walk. In the 8 branch the same keys stand or hop where there is
	 * headroom, held directions turn (10) or move in state 4, and down climbs over an edge on
	 * either side (30, then state 10).
	 */
	private void updateStand() {
		if ((flags & 0x40000) != 0)
			return;
		boolean up = (GameView.keysPressed & 0x404) != 0;
		boolean down = (GameView.keysPressed & 0x900) != 0;
		boolean heldLeft = (GameView.keysHeld & 0x1010) != 0;
		boolean heldRight = (GameView.keysHeld & 0x2040) != 0;
		boolean action = (GameView.keysPressed & 0x4021) != 0;
		boolean forward = hasWallFlag(GameView.keysPressed, flags);
		boolean backward = hasWallFlag(GameView.keysPressed, flags ^ 1);
		posX = posX + 2048 & ~0xfff;
		countBlockingRows();
		if (checkFooting(true))
			return;
		partner = null;
		if ((flags & 0x20000) == 0) {
			if (leftTarget != null && leftTarget.hasVisibility(4) || rightTarget != null && rightTarget.hasVisibility(4))
				setAnimation(1);
			else
				setAnimation(0);
			if (action) {
				startDodge();
			} else if (!up && !forward) {
				if (backward) {
					flags ^= 1;
					state = 8;
					stateTimer = 1;
				} else if (down) {
					flags |= 0x20000;
					state = 1;
				} else if (heldRight) {
					if ((flags & 1) != 0) {
						flags &= ~1;
						setAnimation(2);
						state = 0;
					} else {
						state = 2;
						stateTimer = 0;
					}
				} else if (heldLeft) {
					if ((flags & 1) == 0) {
						flags |= 1;
						setAnimation(2);
						state = 0;
					} else {
						state = 2;
						stateTimer = 0;
					}
				}
			} else if (chooseHopTarget() == 0) {
				state = 8;
				stateTimer = 1;
			}
		} else {
			setAnimation(8);
			if (action) {
				startDodge();
			} else if (up) {
				if (isClearAbove(true)) {
					flags &= ~0x20000;
					state = 1;
				}
			} else if (forward) {
				if (isClearAbove(true)) {
					flags &= ~0x20000;
					if (chooseHopTarget() == 0) {
						state = 8;
						stateTimer = 1;
					}
				}
			} else if (backward) {
				if (isClearAbove(true)) {
					flags &= ~0x20000;
					flags ^= 1;
					if (chooseHopTarget() == 0) {
						state = 8;
						stateTimer = 1;
					}
				}
			} else if (down) {
				if (stateData[0] != 0)
					return;
				int tx = posX + 2048 >> 12;
				int ty = posY >> 12;
				// climb down over the edge in front
				boolean canDropFront = true;
				if (isBlocked(tileAt(tx + ((flags & 1) != 0 ? 0 : -1), ty + 1))) {
					int edgeX = tx + ((flags & 1) != 0 ? 1 : -2);
					for (int dy = -1; dy <= 4; dy++) {
						if (isBlocked(tileAt(edgeX, ty + dy))) {
							canDropFront = false;
							break;
						}
					}
				} else {
					canDropFront = false;
				}
				if (canDropFront) {
					posX = tx << 12;
					setAnimation(30);
					state = 12;
					stateTimer = 10;
					flags &= ~0x20000;
					return;
				}
				// climb down over the edge behind
				boolean canDropBack = true;
				if (isBlocked(tileAt(tx + ((flags & 1) != 0 ? -1 : 0), ty + 1))) {
					int edgeX = tx + ((flags & 1) != 0 ? -2 : 1);
					for (int dy = -1; dy <= 4; dy++) {
						if (isBlocked(tileAt(edgeX, ty + dy))) {
							canDropBack = false;
							break;
						}
					}
				} else {
					canDropBack = false;
				}
				if (canDropBack) {
					flags ^= 1;
					posX = tx << 12;
					setAnimation(30);
					state = 12;
					stateTimer = 10;
					flags &= ~0x20000;
					return;
				}
			} else if (heldRight) {
				if ((flags & 1) != 0) {
					flags &= ~1;
					setAnimation(10);
					state = 0;
				} else {
					state = 4;
				}
			} else if (heldLeft) {
				if ((flags & 1) == 0) {
					flags |= 1;
					setAnimation(10);
					state = 0;
				} else {
					state = 4;
				}
			}
		}
	}

	/**
	 * Walks in 4; holding forward past frame 2 starts the run.
	 */
	private void updateWalk() {
		if ((GameView.keysPressed & 0x4021) != 0) {
			startDodge();
			return;
		}
		setAnimation(4);
		updateOffset();
		if (countBlockedTiles() != 0)
			return;
		if (checkFooting(isAtRestPosition()))
			return;
		boolean held;
		if ((flags & 1) == 0)
			held = (GameView.keysHeld & 0x2040) != 0;
		else
			held = (GameView.keysHeld & 0x1010) != 0;
		if (held) {
			if (animFrame >= 2) {
				state = 3;
				stateTimer = 0;
			}
		} else if (isAtRestPosition()) {
			state = 1;
		}
	}

	/**
	 * Advances one tick unless the actor isn't animated, is paused or frozen (0x10000000 overrides
	 * that), or is held by 0x20000000. A frame with duration 0 holds. After the last frame it
	 * wraps to 0 and zeroes the offsets, keeping the loop's movement.
	 */
	public void animate() {
		if (spriteSet == null)
			return;
		if (animTick < 0)
			return;
		if (!GameView.paused && !GameView.frozen || (flags & 0x10000000) != 0) {
			if ((flags & 0x20000000) != 0)
				return;
			int duration = spriteSet.getFrameAttr(animation, animFrame);
			if (duration == 0)
				return;
			animTick++;
			if (duration > animTick)
				return;
			animTick = 0;
			animFrame++;
			if (animFrame >= spriteSet.getFrameCount(animation)) {
				animFrame = 0;
				offsetX = 0;
				offsetY = 0;
			}
			return;
		}
	}

	private void updateRespawn() {
		switch (state) {
		case 0:
			updateOffset();
			if (isAtRestPosition())
				state = 1;
			break;
		case 1:
			// Plays once, then removes itself; focusActor is cleared so it doesn't outlive the
			// actor.
			if (GameView.focusActor == this)
				GameView.focusActor = null;
			GameView.destroyActor(this);
			break;
		case 2:
			state = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * The box is widened half a tile to the left and is touched by the player or any enemy. The
	 * first touch runs command [0] with argument 0 (2 in mode 2). Leaving starts a [2]-tick
	 * countdown that runs it with 1 (3 in mode 2) and resets the trigger; touching again cancels
	 * the countdown.
	 */
	private void updateTimedTrigger() {
		int[] box = computeBounds();
		box[0] -= 2048;
		boolean touched = false;
		if (!touched && containsPoint(player.posX, player.posY, box))
			touched = true;
		for (int i = 0; i < GameView.enemyCount && !touched; i++) {
			GameActor other = GameView.enemies[i];
			if (containsPoint(other.posX, other.posY, box))
				touched = true;
		}
		if (touched) {
			if (state == 0) {
				state = 1;
				stateTimer = -1;
				GameView.runCommand(stateData[0], stateData[1] == 2 ? 2 : 0);
			} else {
				stateTimer = -1;
			}
		} else if (state == 1 && stateTimer < 0) {
			stateTimer = stateData[2];
		}
		if (state == 1 && stateTimer >= 0) {
			if (stateTimer == 0) {
				state = 0;
				GameView.runCommand(stateData[0], stateData[1] == 2 ? 3 : 1);
			}
			stateTimer--;
		}
		animFrame = (stateData[1] << 1) + state;
	}

	/**
	 * Command 600 pushes a touching player a quarter tile away from the box centre each tick,
	 * costs 1 and drops it into falling. 254 stores a checkpoint at the switch and sets panMode
	 * from [3]. Others fire on entry once health ticks of contact are used up; 255 resets that
	 * count to 30 while an enemy is within 4 tiles of the player.
	 */
	private void updateSwitch() {
		if (!GameView.showHints && (flags & 0x100000) != 0)
			return;
		int prevTimer = stateTimer;
		updateTriggerContact();
		if (stateData[2] == 600) {
			if (stateTimer == 1 && player.health > 0) {
				int mid = (stateData[0] + posX) / 2;
				if (player.posX < mid)
					player.posX -= 1024;
				else
					player.posX += 1024;
				player.takeDamage(1);
				if (player.state != 7) {
					player.stateData[4] = 0;
					player.state = 7;
				}
			}
		} else if (stateData[2] == 254) {
			if (stateTimer == 1) {
				stateTimer = 0;
				GameView.checkpointX = posX;
				GameView.checkpointY = posY;
				GameView.panMode = stateData[3] == 1;
				if (stateData[4] != 0)
					GameView.destroyActor(this);
			}
		} else if (prevTimer == 0 && stateTimer == 1) {
			if (stateData[2] == 255
					&& (leftTarget != null && Math.abs(leftTarget.posX - player.posX) < 16384
							|| rightTarget != null && Math.abs(rightTarget.posX - player.posX) < 16384))
				health = 30;
			if (health > 0) {
				health--;
				stateTimer = 0;
				return;
			}
			if (stateData[2] != 0)
				GameView.runCommand(stateData[2], stateData[3]);
			if (stateData[4] != 0)
				GameView.destroyActor(this);
		}
	}

	/**
	 * With hints on, entering the box restarts its animation and shows hint [4]; leaving clears
	 * it.
	 */
	private void updateDoor() {
		if (!GameView.showHints)
			return;
		int prevTimer = stateTimer;
		updateTriggerContact();
		if (prevTimer == 0 && stateTimer == 1) {
			animFrame = 0;
			animTick = 0;
			if (stateData[4] >= 0)
				GameView.setBottomHint(stateData[4]);
		} else if (prevTimer == 1 && stateTimer == 0 && stateData[4] >= 0) {
			GameView.clearBottomHint();
		}
	}

	/**
	 * Not while the player is falling. On entry it passes [2]/[3] scaled by 8/5 and target [4] to
	 * setCheckpoint. [5] of 0 or 1 passes the player's bit 0, 2 or 3 passes true, and 4 or 5
	 * false; any nonzero [5] removes the spawner.
	 */
	private void updateSpawner() {
		if (player.state == 7)
			return;
		int prevTimer = stateTimer;
		updateTriggerContact();
		if (prevTimer == 0 && stateTimer == 1) {
			boolean facing = false;
			switch (stateData[5]) {
			case 0:
			case 1:
				facing = (player.flags & 1) != 0;
				break;
			case 2:
			case 3:
				facing = true;
				break;
			case 4:
			case 5:
				facing = false;
				break;
			default:
				break;
			}
			int targetX = stateData[2] * 8 / 5;
			int targetY = stateData[3] * 8 / 5;
			int target = stateData[4];
			if (stateData[5] != 0)
				GameView.destroyActor(this);
			GameView.setCheckpoint(targetX, targetY, facing, target);
		}
	}

	/**
	 * stateTimer is 1 while the player is in the box from posX/posY to [0]/[1]. Entering needs an
	 * overlap, but leaving needs a full tile of separation, so a player on the edge stays inside.
	 * With 0x200000 the player box narrows to half a tile each side of posX. A dead player clears
	 * it.
	 */
	private void updateTriggerContact() {
		if (player.health <= 0) {
			stateTimer = 0;
			return;
		}
		int[] playerBox = player.computeBounds();
		if ((flags & 0x200000) != 0) {
			playerBox[0] = player.posX - 2048;
			playerBox[2] = player.posX + 2048;
			playerBox[1] += 1024;
			playerBox[3] -= 1024;
		}
		int right = stateData[0];
		int bottom = stateData[1];
		if (stateTimer != 0) {
			if (playerBox[0] > right + 4096 || playerBox[2] < posX - 4096 || playerBox[1] > bottom + 4096 || playerBox[3] < posY - 4096)
				stateTimer = 0;
		} else if (playerBox[0] <= right && playerBox[2] >= posX && playerBox[1] <= bottom && playerBox[3] >= posY) {
			stateTimer = 1;
		}
	}

	/**
	 * Tile 8 is the only floor tile.
	 */
	private static final boolean isSolid(int tile) {
		if (tile == 8)
			return true;
		return false;
	}

	/**
	 * Off-map tiles (-1) block movement too, but never count as floor.
	 */
	private static final boolean isBlocked(int tile) {
		if (tile == 8)
			return true;
		if (tile == -1)
			return true;
		return false;
	}
}
