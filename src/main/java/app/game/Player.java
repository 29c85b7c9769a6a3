/*
 * Drives a sprite that follows the on-screen cursor between two floor lines, topY and groundY,
 * timing everything by MainCanvas.frameCounter. Each update copies the cursor into the shared
 * targetX/targetY and classifies the route with findPathType. updateState then advances climbing,
 * door and jump sequences. On their own random timers, chooseTarget re-picks a destination and
 * updateDirection/updateTransitions re-derive facing and state. Route choices scan the static
 * segments (x,y pairs) and holes (x,y,kind triples), which are assumed sorted by ascending x. A
 * detected change makes performAction play the matching sequence, and contact with the cursor
 * calls GameState.startPlay.
 */
package app.game;

import app.ui.Animation;
import app.ui.GameScreen;
import app.ui.TileSheet;

public class Player extends Animation
{
  public static final TileSheet PLAYER_SPRITE;
  /**
   * Eight sequences, indexed by play(): 0 and 1 walk by facing, 2 and 3 face the cursor on
   * contact, 4 and 5 climb up and down, 6 is the door and 7 attacks.
   */
  public static final int[][] SEQUENCES;
  public static final int PATH_NONE = 0;
  public static final int PATH_SEGMENT = 1;
  public static final int STATE_IDLE = 0;
  public static final int STATE_MOVE = 1;
  public static final int STATE_WALK = 2;
  public static final int STATE_CLIMB = 3;
  public static final int STATE_DOOR = 4;
  public static final int STATE_HIDDEN = 5;
  public static final int STATE_ATTACK = 7;
  public static final int NONE = -1;
  /**
   * Destination that updateDirection steers toward; set by chooseTarget, or by updateState for a
   * jump.
   */
  public int desiredX;
  public int desiredY;
  public int pathType;
  /**
   * Set only when findPathType finds a segment in range, so chooseTarget may read one from an
   * earlier frame.
   */
  public int segmentX;
  public int segmentY;
  public int state;
  /**
   * Previous values that stateChanged compares against to detect a change.
   */
  public int lastState;
  public int facing;
  public int verticalDirection;
  public int lastFacing;
  public int lastVerticalDirection;
  /**
   * A variant of 1 shortens the action interval from 8–14 frames to 3–5.
   */
  public int variant;
  /**
   * These timers hold frame numbers, and each action fires only once frameCounter is strictly
   * greater.
   */
  public int nextStepTime;
  public int nextActionTime;
  public int moveTime;
  /**
   * Read as a code: 16 starts a climb and 8 a door in updateTransitions, while 9 to 12 start a
   * jump in updateState. update writes 100, which matches none of them.
   */
  public int pendingJump;
  public int spriteX;
  /**
   * Exit point taken from spawnList on entering a door; a sourceY above 80 brings the player back
   * on groundY, otherwise on topY.
   */
  public int sourceX;
  public int sourceY;
  public static int targetY;
  public static int targetX;
  public static int[] segments;
  /**
   * A hole is usable when its kind is 16, or when it is kind 8 and lies within 50 px vertically of
   * the player.
   */
  public static int[] holes;
  /**
   * A value of 1 makes update return before even the animation advances.
   */
  public static int frozen;

  public Player(int variant)
  {
    this.nextActionTime = 0;
    this.nextStepTime = 0;
    this.moveTime = -1;
    // The -1 starting values make the first stateChanged call report a change.
    this.lastState = -1;
    this.verticalDirection = 0;
    this.lastVerticalDirection = -1;
    this.facing = 0;
    this.lastFacing = -1;
    this.variant = variant;
    setSequences(SEQUENCES);
    setItem(PLAYER_SPRITE);
    resume();
  }

  public final void updateState()
  {
    if (this.state == STATE_CLIMB)
    {
      // Snaps the climbing player to spriteX - 4.
      setPosition(this.spriteX - 4, this.y);
      // Above y 39 the climb ends: moving up lands on topY through beginAction, otherwise the
      // player is held at 38.
      if (this.y < 39)
      {
        if (this.verticalDirection == -1)
          beginAction(this.x, GameState.topY);
        else
          setPosition(this.x, 38);
      }
    }
    else if (this.state == STATE_DOOR)
    {
      if (MainCanvas.frameCounter > this.nextActionTime)
      {
        setVisible(false);
        // The player stays hidden for 28 frames.
        this.nextActionTime = (MainCanvas.frameCounter + 28);
        this.state = STATE_HIDDEN;
      }
    }
    else if (this.state == STATE_HIDDEN)
    {
      if (MainCanvas.frameCounter > this.nextActionTime)
      {
        // moveTime set 7 frames ahead makes update write pendingJump=100 instead of calling
        // updateHover until that time passes.
        beginAction(this.sourceX, this.sourceY > 80 ? GameState.groundY : GameState.topY);
        this.moveTime = (MainCanvas.frameCounter + 7);
        setVisible(true);
      }
    }
    // While crossing floors on a same-level segment route, this keeps nextStepTime 2 frames ahead
    // so scheduleStep cannot re-pick a target mid-crossing.
    if ((this.pathType == 1) && (this.y != this.desiredY) && ((this.desiredY == GameState.topY) || (this.desiredY == GameState.groundY)))
      this.nextStepTime = (MainCanvas.frameCounter + 2);
    if (this.y > GameState.groundY)
      beginAction(this.x, GameState.groundY);
    // A pendingJump of 9 to 12 shifts the player 10 px (right when facing is 0), aims at the
    // next usable hole past that point on the opposite floor, and reverses facing.
    if ((this.pendingJump >= 9) && (this.pendingJump <= 12))
    {
      setPosition(this.facing == 0 ? this.x + 10 : this.x - 10, this.y);
      this.pendingJump = 0;
      this.desiredX = (this.facing == 0 ? findHole(this.spriteX + 10, 1) : findHole(this.spriteX - 10, 0));
      this.desiredY = (this.y == GameState.groundY ? GameState.topY : GameState.groundY);
      this.facing = (this.facing == 0 ? 1 : 0);
      this.nextActionTime = 0;
      this.moveTime = (MainCanvas.frameCounter + 7);
    }
  }

  // Returns 0 when no segment lies between the player and the target,
  // 1 when the nearest one is on the player's level, 2 otherwise.
  public final int findPathType()
  {
    int i = 0;
    int j;
    if (targetX < this.x)
    {
      // This side keeps overwriting, so it ends on the segment nearest the player within [targetX,
      // x]. For example, segments at 40 and 90 with targetX 30 and x 100 leave segmentX at 90.
      j = 0;
      while (j < segments.length)
      {
        if (segments[j] >= targetX)
        {
          if (segments[j] > this.x)
            break;
          this.segmentX = segments[j];
          this.segmentY = segments[(j + 1)];
          i = abs(this.segmentY - this.y) < 50 ? 1 : 2;
        }
        j += 2;
      }
    }
    else
    {
      // This side takes the first segment strictly between x and targetX. A segment exactly at x
      // stops the scan.
      j = 0;
      while (j < segments.length)
      {
        if (segments[j] < this.x)
        {
          j += 2;
        }
        else
        {
          if ((segments[j] <= this.x) || (segments[j] >= targetX))
            break;
          this.segmentX = segments[j];
          this.segmentY = segments[(j + 1)];
          i = abs(this.segmentY - this.y) < 50 ? 1 : 2;
          break;
        }
      }
    }
    return i;
  }

  public final int findNearestHole()
  {
    int i = 0;
    // The 500 bound means a hole 500 px or more from the cursor is never chosen. 0 is returned
    // when none qualifies, and ties keep the earlier hole.
    int j = 500;
    for (int k = 0; k < holes.length; k += 3)
    {
      if (((abs(holes[(k + 1)] - this.y) >= 50) || (holes[(k + 2)] != 8)) && (holes[(k + 2)] != 16))
        continue;
      int m = abs(targetX - holes[k]);
      if (m < j)
      {
        j = m;
        i = holes[k];
      }
    }
    return i;
  }

  public final void scheduleStep()
  {
    // updateState and the ladder branch of chooseTarget postpone this by pushing nextStepTime
    // forward.
    if (MainCanvas.frameCounter > this.nextStepTime)
    {
      int i = GameScreen.randomBetween(3, 5);
      this.nextStepTime = (MainCanvas.frameCounter + i);
      chooseTarget();
    }
  }

  public void checkInteraction()
  {
    // Contact means within 20 px horizontally and 10 px vertically of the cursor.
    boolean touching = (abs(targetX - this.x) < 20) && (abs(targetY - this.y) < 10) && (this.state != STATE_HIDDEN);
    if ((touching) && (this.state != STATE_CLIMB))
      play(targetX > this.x ? 3 : 2, true);
    if (touching)
      GameState.startPlay();
  }

  /**
   * Puts the player into walking at the given spot and restarts the walk sequence for the current
   * facing.
   */
  public final void beginAction(int posX, int posY)
  {
    this.state = STATE_WALK;
    setPosition(posX, posY);
    play(this.facing, true);
    resume();
  }

  // Side 0 returns the last usable hole at or left of fromX,
  // otherwise the first usable hole at or right of it.
  public final int findHole(int fromX, int side)
  {
    int i = 0;
    int j;
    if (side == 0)
      for (j = 0; j < holes.length; j += 3)
      {
        // The early return depends on holes being sorted by x, and the result is 0 when no usable
        // hole qualifies. With usable holes at 50, 120 and 200 and fromX 150, side 0 gives 120 and
        // side 1 gives 200.
        if (holes[j] > fromX)
          return i;
        if (((abs(holes[(j + 1)] - this.y) >= 50) || (holes[(j + 2)] != 8)) && (holes[(j + 2)] != 16))
          continue;
        i = holes[j];
      }
    else
      for (j = 0; j < holes.length; j += 3)
        if ((holes[j] >= fromX) && (((abs(holes[(j + 1)] - this.y) < 50) && (holes[(j + 2)] == 8)) || (holes[(j + 2)] == 16)))
        {
          i = holes[j];
          break;
        }
    return i;
  }

  public void update(long timeMs)
  {
    if (frozen == 1)
      return;
    super.update(timeMs);
    if (GameState.gameMode == 0)
      return;
    targetX = GameState.cursor.getX();
    targetY = GameState.cursor.getY();
    if ((this.state != STATE_HIDDEN) && (MainCanvas.frameCounter > this.moveTime))
    {
      GameState.updateHover(this);
      this.moveTime = 0;
    }
    else
    {
      // Code 100 triggers no climb, door or jump, which holds those transitions off while hidden
      // or before moveTime.
      this.pendingJump = 100;
    }
    this.pathType = findPathType();
    updateState();
    scheduleStep();
    if (MainCanvas.frameCounter > this.nextActionTime)
    {
      // For variant 0, a roll of 10 at frame 500 schedules the next action check after frame 510.
      int i = GameScreen.randomBetween(this.variant == 1 ? 3 : 8, this.variant == 1 ? 5 : 14);
      this.nextActionTime = (MainCanvas.frameCounter + i);
      updateDirection();
      updateTransitions();
      if (stateChanged())
        performAction();
    }
    if (GameState.levelIndex != 0)
    {
      // slotCoords holds four ints per slot, so contact stops counting once every slot is filled.
      if ((GameState.state != GameState.modeCarried) && (this.state != STATE_HIDDEN) && (GameState.filledSlots != GameState.slotCoords.length >> 2))
        checkInteraction();
    }
    else
      checkInteraction();
  }

  /**
   * Only the first differing field is synced per call. If state and facing change together, this
   * call reports the state, and the next action tick reports the facing.
   */
  public final boolean stateChanged()
  {
    if (this.lastState != this.state)
    {
      this.lastState = this.state;
      return true;
    }
    if (this.lastFacing != this.facing)
    {
      this.lastFacing = this.facing;
      return true;
    }
    if (this.lastVerticalDirection != this.verticalDirection)
    {
      this.lastVerticalDirection = this.verticalDirection;
      return true;
    }
    return false;
  }

  public final void performAction()
  {
    switch (this.state)
    {
    case STATE_WALK:
      play(this.facing, true);
      break;
    case STATE_CLIMB:
      play(this.verticalDirection == -1 ? 4 : 5, true);
      break;
    case STATE_DOOR:
      setPosition(this.spriteX, this.y);
      play(6, true);
      // Scheduling one frame ahead lets updateState hide the player almost at once.
      this.nextActionTime = (MainCanvas.frameCounter + 1);
      // The two ints after the index returned by indexOfKind(1, spriteX) are read as the exit x
      // and y.
      this.sourceX = GameState.spawnList[(GameState.indexOfKind(1, this.spriteX) + 1)];
      this.sourceY = GameState.spawnList[(GameState.indexOfKind(1, this.spriteX) + 2)];
      break;
    case STATE_ATTACK:
      play(7, true);
      break;
    default:
      break;
    }
  }

  public final void updateDirection()
  {
    // A 20-px dead zone keeps facing from flipping near desiredX.
    if (this.desiredX - this.x < -20)
      this.facing = 0;
    else if (this.desiredX - this.x > 20)
      this.facing = 1;
    // A smaller y is higher up, so -1 means heading upward.
    if (this.desiredY < this.y)
      this.verticalDirection = -1;
    else if (this.desiredY > this.y)
      this.verticalDirection = 1;
    else
      this.verticalDirection = 0;
  }

  public final void updateTransitions()
  {
    // Landing on either floor line resets to walking before the climb, door or attack checks can
    // override it.
    if ((this.y == GameState.groundY) || (this.y == GameState.topY))
      this.state = STATE_WALK;
    if ((this.verticalDirection != 0) && (this.pendingJump == 16))
      this.state = STATE_CLIMB;
    else if ((this.verticalDirection != 0) && (this.pendingJump == 8))
      this.state = STATE_DOOR;
    int i = GameState.patrol.getX();
    int j = GameState.scrollX;
    // Attack only on the bottom floor, with the cursor low and the patrol inside the 196-px
    // window from scrollX.
    if ((targetY > 114) && (this.y == GameState.groundY) && (i >= j) && (i <= j + 196) && (GameState.state == GameState.modeIdle) && (GameState.inputState != 1))
      this.state = STATE_ATTACK;
  }

  public final void chooseTarget()
  {
    int i;
    int j;
    if (this.pathType != 0)
    {
      if (targetX < this.x)
      {
        // A segment on the player's own level means the player changes floor first. The route goes
        // through the first usable hole right of segmentX, aimed at the opposite floor.
        if (this.pathType == 1)
        {
          i = findHole(this.segmentX, 1);
          j = this.y > 80 ? GameState.topY : GameState.groundY;
        }
        else
        {
          // For a segment on the other level, a cursor on the player's row is walked to directly.
          // Otherwise the route goes through the last usable hole left of segmentX, toward the
          // floor opposite the segment's.
          i = targetY == this.y ? targetX : findHole(this.segmentX, 0);
          j = targetY == this.y ? targetY : this.segmentY > 80 ? GameState.topY : GameState.groundY;
        }
      }
      else if (this.pathType == 1)
      {
        i = findHole(this.segmentX, 0);
        j = this.y > 80 ? GameState.topY : GameState.groundY;
      }
      else
      {
        i = targetY == this.y ? targetX : findHole(this.segmentX, 1);
        j = targetY == this.y ? targetY : this.segmentY > 80 ? GameState.topY : GameState.groundY;
      }
      this.desiredX = i;
      this.desiredY = j;
      return;
    }
    // While climbing in ladder mode, the player follows the cursor's column toward the floor on
    // its side and waits 42 frames before re-planning.
    if ((GameState.state == GameState.modeLadder) && (this.state == STATE_CLIMB) && (GameState.inputState != 2))
    {
      this.desiredX = targetX;
      this.desiredY = (targetY > this.y ? GameState.groundY : GameState.topY);
      this.nextStepTime = (MainCanvas.frameCounter + 42);
      return;
    }
    boolean preferNearest = (GameState.state == GameState.modeLadder) && (GameState.inputState != 2);
    if (this.segmentX > this.x)
    {
      if (targetY == this.y)
      {
        this.desiredX = targetX;
      }
      else
      {
        int k = findNearestHole();
        int l = findHole(this.segmentX, 0);
        // The hole nearest the cursor wins when it is closer to the player and left of the
        // segment, or when ladder mode prefers it. Otherwise the player takes the last usable hole
        // at or left of segmentX.
        this.desiredX = (((abs(this.x - k) < abs(this.x - l)) && (k < this.segmentX)) || (preferNearest) ? k : l);
      }
    }
    else if (targetY == this.y)
    {
      this.desiredX = targetX;
    }
    else
    {
      int k = findNearestHole();
      int l = findHole(this.segmentX, 1);
      this.desiredX = (((abs(this.x - k) < abs(this.x - l)) && (k > this.segmentX)) || (preferNearest) ? k : l);
    }
    this.desiredY = targetY;
  }

  public static final int abs(int paramInt)
  {
    return paramInt >= 0 ? paramInt : -paramInt;
  }

  static
  {
    // Frames are 23 by 32 px.
    PLAYER_SPRITE = new TileSheet(GameScreen.loadImage("pl.png"), 23, 32);
    SEQUENCES = new int[][] { { 65533, 5242881, 0, 1, 0, 4194305, 0, 1, 0 }, { 3, 8388609, 0, 7340033, 0, 9437185, 0, 7340033, 0 }, { 0, 6291457, 0 }, { 0, 10485761, 0 }, { -131072, 2097153, 0, 3145729, 0 }, { 131072, 3145729, 0, 2097153, 0 }, { 0, 1048577, 0 }, { 0, 11534337, 0 } };
    frozen = 0;
  }
}
