/*
 * Manages a pool of world units (the player at index 0, scenery created from a binary table, and
 * units spawned from server data) and runs their per-frame update, drawing, movement and
 * appearance. initPool, buildSpans and initCellOwners set up the shared static tables. Each frame,
 * updateAll refreshes the horizontal span window, which creates table scenery as it comes into
 * view; it then decides visibility against the camera, steps moving units and follower chains, and
 * fills drawOrder and updateIndices, which drawSorted or drawScenery read afterwards. Units live
 * in objects, are found by slot through slotMap and go back to a free list linked through pool
 * indices; a unit is free while its slot is -1. Appearance comes from a 20-byte record whose
 * fields become image slot requests, applied locally or sent as messages through EventDispatcher,
 * with recordShadow used to resend differences in flushRecordChanges.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameUnit {
  /**
   * Frame lookup used by mapFrame. Requested indices start at 5, so index 5 reads entry 0.
   */
  public static byte[] frameMap;
  /**
   * Count of scenery slots defined by the raw table, read from its header in initPool. Slot
   * numbers below it belong to table scenery (see isScenerySlot), and spawned units take slotMap
   * entries from it upward.
   */
  private static short poolSize;
  /**
   * Pool shared by every static method. Index 0 is GameState.player and is skipped by most scans;
   * the other entries are preallocated and reused, with slot == -1 marking a free one.
   */
  public static GameUnit[] objects;
  /**
   * Number of filled drawOrder entries after updateAll; it starts at 1 because entry 0 is reserved
   * for the player.
   */
  private static int visibleCount;
  /**
   * Each entry packs a pool index into bits 16 and up and the low 16 bits of that unit's depthKey.
   */
  private static int[] drawOrder;
  private static int updateCount;
  /**
   * Pool indices of visible units whose type is not 4, drawn in pool order by drawUnsorted; the
   * array length comes from the first unsigned short of the raw table.
   */
  private static short[] updateIndices;
  /**
   * Maps a slot number to a pool index, or -1 when the slot is unused. It holds poolSize table
   * slots followed by 100 slots for spawned units.
   */
  static short[] slotMap;
  /**
   * Singly linked free list over pool indices: freeList[0] is the first free index and freeList[i]
   * is the one after i. A head of 0 means the list is empty, which works because index 0 holds the
   * player and is not put on the list.
   */
  private static short[] freeList;
  private static int allocCounter;
  /**
   * Key into slotMap; -1 means this pool entry is free, and scans skip such entries.
   */
  public short slot;
  public int color;
  public String subLabel;
  public String name;
  public byte moveDir;
  /**
   * Draw layer: 4 puts a visible unit into the depth-ordered drawOrder, and any other value puts
   * it into updateIndices. It also raises depthKey by type << 12.
   */
  public byte type = 0;
  /**
   * Category held as a single bit (spawn builds it as 1 << kindBit), so hasFlag can test it
   * against masks. Values set in this class include 1, 16, 32 (spawnAvatar), 64 (spawnPet
   * followers), 256 (placed objects) and 16384 (table scenery).
   */
  public short kind;
  /**
   * Flag word read through hasBits. Bits used here: 1 facing left, 2 vertical flip, 16 looping
   * animation, 64 animation finished, 128 selection marker, 256 has a follower, 1<<13 stopped
   * pose, 1<<17 drawn through GameState.drawUnit, 1<<18 and 1<<19 for pickAt, 1<<20 already
   * stepped this frame, and 1<<21 not visible in the last update.
   */
  public int stateBits;
  /** 20-byte appearance record received from the server */
  public byte[] record;
  /**
   * Palette index passed with the sprite to Animation.load and drawPart; together with the
   * animation id it identifies the shared animation reference that releaseSprite gives back.
   */
  public byte variant = 0;
  public Animation sprite;
  private static byte[] rawTable;
  /**
   * The unit is drawn only while this is 0. Bit 0 hides it (its span left the view, or hidden mode
   * is on) and bit 1 is set by setUnitBlocking.
   */
  public byte visibility;
  /**
   * Last id handed out by nextId, guarded by idLock.
   */
  private static short idCounter;
  public short uid;
  public byte state;
  /**
   * Mount byte override for setDirectionFrame; -2 means read record[17] instead.
   */
  private byte cachedFrame = -2;
  private static final Object idLock = new Object();
  /**
   * Per-unit image resource id for each of the sprite's resource slots, or -1 for none. These are
   * used when the sprite is locked and is composed from them.
   */
  public int[] slotIds = null;
  /**
   * For units from spawnAvatar, a 20-byte copy of the record that flushRecordChanges compares
   * against. For other units, a 5-byte holder of a target id int and a position byte, waiting to
   * be sent in a message 6.
   */
  private byte[] recordShadow;
  /**
   * Tile coordinates x >> 4 and y >> 3, so one tile is 16 by 8 pixels.
   */
  short tileX;
  short tileY;
  /**
   * Half-tile coordinates x >> 3 and y >> 2, compared with queued move targets.
   */
  private short cellX;
  private short cellY;
  public int x;
  public int y;
  /**
   * y + (type << 12), so a higher type gives a larger key for any y below 4096; only the low 16
   * bits reach drawOrder.
   */
  private int depthKey;
  private boolean visibleNow;
  /**
   * Set by updateVisibleSpans for table units in view this frame, so updateAll keeps their
   * visibleNow instead of recomputing it. It is cleared at the end of each update.
   */
  private boolean dirty;
  public short frame = -1;
  /**
   * Step within the clip, the part index for that step (passed to drawPart), and the ticks spent
   * on it; all three are driven by advanceFrame.
   */
  private byte frameStep;
  private short frameDelay;
  private byte frameCounter;
  /**
   * Per-frame pixel speeds used by setDirection, all set together by setSpeeds.
   */
  private byte walkSpeed = 4;
  private byte runSpeed = 4;
  private byte stepSpeed = 4;
  private byte turnSpeed = 2;
  public byte offsetX;
  public byte offsetY;
  /**
   * Number of stepPath calls for the current move, limited by MAX_TICKS.
   */
  private short pathSteps;
  /**
   * Four shorts per table slot: left, top, width and height.
   */
  private static short[] spans;
  /**
   * Pairs of span index and right edge (left + width), ordered from the largest right edge to the
   * smallest.
   */
  private static short[] sortedSpans;
  /**
   * Cursor into sortedSpans for spans entering from the left. It starts at spanCount and steps
   * back when a span leaves past the left edge.
   */
  private static int activeStart;
  /**
   * Next span, in table order, to test against the right edge of the view; it steps back when a
   * span leaves past the right.
   */
  private static short nextIndex;
  private static int viewLeft;
  private static int viewRight;
  private static int spanCount;
  /**
   * Span indices currently inside the horizontal view; visibleTotal of them are valid.
   */
  public static short[] visibleSpans;
  private static int visibleTotal = 0;
  /**
   * Server id of the unit, or -1 when there is none; findByOwner and outgoing messages use it.
   */
  public int ownerId = -1;
  /**
   * Optional int stored in four bytes; readExtra returns -1 while the array is null.
   */
  private byte[] extra = null;
  /**
   * Target tile of the current move, set by moveToCell.
   */
  public short gridX;
  public short gridY;
  /**
   * Shared two-byte buffer that stepPath fills with directions for the unit's current tile.
   */
  public static byte[] pathBuffer;
  /**
   * Per-unit two-byte buffer of directions computed for the move target, allocated on the first
   * moveToCell.
   */
  private byte[] pathDir = null;
  public byte lastDir;
  public boolean moving;
  public byte pathIndex;
  public static byte[] stepMap;
  public static boolean[] reachedCells;
  /** Cell owner table and its free list */
  private static int[] slotOwner;
  /**
   * Free list of cell owner ids: freeNext[0] is the first free id and 0 ends the list, so id 0 is
   * not handed out. slotOwner records the unit slot holding each id, or -1 when free.
   */
  private static int[] freeNext;
  /**
   * Id taken when allocCellOwner emptied the list; unmarkCells links a returned id after it while
   * the list is empty.
   */
  private static int lastFreed;
  public static byte moveSendCountdown = 0;
  /**
   * Queue of short[]{x, y} targets added by queueMove and taken one at a time by
   * processPendingMove.
   */
  public Vector pendingMoves;
  /**
   * Effect unit drawn on top of this one until its animation finishes.
   */
  private GameUnit overlay = null;
  /**
   * Ring indices into history: pathWrite is where the leader's latest position goes, and pathRead
   * is the position this follower replays next.
   */
  private byte pathRead = 0;
  private byte pathWrite = 0;
  /**
   * Unit this one follows, set by linkLeader.
   */
  public GameUnit leader;
  /**
   * Ring of MAX_HISTORY records of 5 bytes each: x as a short, y as a short, then a direction
   * byte.
   */
  private byte[] history;
  /**
   * Back link from a leader to the unit following it.
   */
  private GameUnit chainPrev;
  /**
   * Ids matched by findBySerial. On a unit with bit 256, parentSerial holds its follower's serial;
   * on a follower, it holds its leader's serial.
   */
  public long serial;
  public long parentSerial;

  /**
   * Ceiling on stepPath calls for one move; past it, the unit jumps to its target.
   */
  private final static int MAX_TICKS = 500;
  /**
   * Capacity of the follow history ring.
   */
  private static final byte MAX_HISTORY = 40;

  /**
   * Maps an animation index to a frame by kind. Kinds 2, 4 and 64 read frameMap[index - 5], and
   * kinds 32 and 128 do the same once their sprite is loaded and unlocked. Otherwise kinds 32 and
   * 128 stay inside the current 13-frame block: frame 30 and index 2 give 30 / 13 * 13 + 2 = 28.
   * Other kinds get 0.
   */
  public final int mapFrame(int index) {
    switch (kind) {
      case 2:
      case 4:
      case 64:
        return frameMap[index - 5];
      case 32:
      case 128:
        if (hasLoadedSprite()) {
          return frameMap[index - 5];
        }
        return frame / 13 * 13 + index;
      default:
        return 0;
    }
  }

  /**
   * Ids run from 1 to 32767. The short wraps to -32768 after 32767, and the check turns that back
   * into 1, so 0 is not issued; the lock makes calls from several threads consistent.
   */
  public static short nextId() {
    synchronized (idLock) {
      if (++idCounter <= 0) {
        idCounter = 1;
      }
      return idCounter;
    }
  }

  /**
   * New units start free (slot -1) and visible, with bit 16 so animations loop until told
   * otherwise.
   */
  public GameUnit() {
    visibility = 0;
    slot = -1;
    addBits(16);
  }

  /** Takes a unit from the pool, growing it when no slot is free */
  private static GameUnit allocate(int type, boolean fromTable) {
    // With an empty free list, it first frees table scenery of kind 16384 that was offscreen in
    // the last update (0x200000 is bit 21, set by updateAll). Only if none could be freed does the
    // pool grow by half, e.g. from 61 entries to 91, with the new indices chained in order ahead
    // of the old head.
    if (freeList[0] == 0) {
      int cnt = 0;
      for (int i = 1; i < objects.length; i++) {
        GameUnit obj;
        if ((obj = objects[i]).slot != -1 && isScenerySlot(obj.slot) && obj.hasBits(0x200000)
            && obj.kind == 16384) {
          freeSlot(obj);
          cnt++;
        }
      }
      if (cnt <= 0) {
        int newCap;
        // drawOrder is rebuilt by every updateAll, so it is simply replaced at the new size.
        drawOrder = new int[newCap = objects.length / 2 + objects.length];
        GameUnit[] newPool = new GameUnit[newCap];
        short[] newMap = new short[newCap];
        System.arraycopy(objects, 0, newPool, 0, objects.length);
        System.arraycopy(freeList, 0, newMap, 0, freeList.length);
        for (int i = objects.length; i < newMap.length; i++) {
          newPool[i] = new GameUnit();
          newMap[i] = (short) (i + 1);
        }
        // The last new entry points at the old head, and the head becomes the first new index.
        newMap[newMap.length - 1] = freeList[0];
        newMap[0] = (short) objects.length;
        objects = newPool;
        freeList = newMap;
      }
    }
    // Pops the head of the free list.
    short idx = freeList[0];
    freeList[0] = freeList[idx];
    GameUnit obj = objects[idx];
    // Spawned units take the first unused slot at or above poolSize, get the sprite for type, and
    // receive a fresh uid.
    if (!fromTable) {
      for (short i = poolSize; i < slotMap.length; i++) {
        if (slotMap[i] == -1) {
          obj.slot = i;
          slotMap[i] = idx;
          break;
        }
      }
      obj.setSprite(type, 0);
      obj.uid = nextId();
      obj.ownerId = -1;
      return obj;
    }
    // For table units, type is the table index. The record sits at 4 + type * 15 and holds a slot
    // short, a type byte, one skipped byte, a variant byte, an animation id int, a frame byte, a
    // state bits byte, then x and y shorts; index 3, for example, starts at byte 49.
    obj.slot = (short) type;
    slotMap[type] = idx;
    int off = 4 + type * 15;
    obj.slot = GameUtils.readShort(rawTable, off);
    off += 2;
    obj.type = rawTable[off++];
    off++;
    obj.kind = 16384;
    obj.variant = GameUtils.readByte(rawTable, off++);
    int animId = GameUtils.readInt(rawTable, off);
    off += 4;
    Animation anim;
    boolean loaded;
    if ((anim = Animation.load(animId, obj.variant)) == null) {
      loaded = false;
    } else {
      obj.sprite = anim;
      obj.frame = (short) rawTable[off++];
      obj.setFrame(obj.frame, true);
      obj.addBits(rawTable[off++]);
      obj.x = GameUtils.readShort(rawTable, off);
      off += 2;
      obj.y = GameUtils.readShort(rawTable, off);
      obj.depthKey = obj.y + (obj.type << 12);
      obj.visibility = 0;
      loaded = true;
    }
    // When the animation cannot be loaded, the unit goes straight back to the free list.
    if (!loaded) {
      freeSlot(obj);
    }
    // Clears the offscreen bit so the reclaim sweep in allocate does not take the unit before
    // updateAll has seen it.
    obj.clearBits(0x200000);
    return obj;
  }

  /**
   * Pushes the unit's pool index back on the free list and clears its slotMap entry before reset
   * sets slot to -1. The unit must hold a slot when this is called.
   */
  private static boolean freeSlot(GameUnit obj) {
    short slot = obj.slot;
    short idx = slotMap[slot];
    short tmp = freeList[0];
    freeList[0] = idx;
    freeList[idx] = tmp;
    slotMap[slot] = -1;
    obj.reset();
    return true;
  }

  /**
   * Followers are moved by followLeader. Only kind 32 units without a leader walk their own queue,
   * finishing the current path before taking the next target. A target in the same half-tile as
   * the unit, or at its exact position, just stops the unit; target (100, 50), for example, is
   * half-tile (12, 12).
   */
  void processPendingMove() {
    if (!followLeader() && this.kind == 32) {
      if (this.moving) {
        stepPath();
        return;
      }
      if ((this.pendingMoves == null) || (this.pendingMoves.size() <= 0)) {
        return;
      }
      short[] dpos = (short[]) this.pendingMoves.elementAt(0);
      this.pendingMoves.removeElementAt(0);
      if (((this.cellX == dpos[0] >> 3) && (this.cellY == dpos[1] >> 2))
          || ((this.x == dpos[0]) && (this.y == dpos[1]))) {
        stopMoving();
        return;
      }
      moveToCell(dpos[0], dpos[1]);
    }
  }

  /**
   * Bit 20 limits a unit to one step per frame, even when updateAll reaches it both on its own and
   * through another unit's chain; updateAll clears the bit at the start of each frame.
   */
  private void stepOnce() {
    if (hasBits(1 << 20)) {
      return;
    }
    processPendingMove();
    addBits(1 << 20);
  }

  /**
   * The morph id sits in record bytes 18 and 19, where 65535 means none.
   */
  private boolean isMorphed() {
    if (record != null && readMorphId() != 65535) {
      return true;
    }
    return false;
  }

  /**
   * Locked sprites are drawn from the unit's own slotIds, so only an unlocked sprite counts as
   * loaded.
   */
  public final boolean hasLoadedSprite() {
    if (this.sprite != null && !this.sprite.locked) {
      return true;
    }
    return false;
  }

  private int readMorphId() {
    return GameUtils.readShort(record, 18) & 0xffff;
  }

  /**
   * Returns the unit to a blank state for reuse. Images and the animation reference are released,
   * the follow link and any overlay are dropped, and stateBits goes back to just the looping bit;
   * position and type are not touched.
   */
  public void reset() {
    releaseSprite();
    this.slotIds = null;
    this.cachedFrame = -2;
    this.kind = 0;
    this.variant = 0;
    this.uid = 0;
    this.slot = -1;
    this.ownerId = -1;
    this.serial = 0L;
    this.parentSerial = 0L;
    this.subLabel = null;
    this.name = null;
    this.record = null;
    this.recordShadow = null;
    this.stateBits = 16;
    unlinkLeader();
    this.recordShadow = null;
    if (this.overlay != null) {
      this.overlay.reset();
      this.overlay = null;
    }
    clearPending();
    this.moving = false;
    this.history = null;
    this.extra = null;
  }

  /**
   * Releases every pooled unit except the player and drops all shared tables. initPool, buildSpans
   * and initCellOwners must run again before updateAll.
   */
  public static void clearAll() {
    if (objects != null) {
      for (int i = 1; i < objects.length; i++) {
        GameState.releaseUnit(objects[i]);
      }
    }
    spans = null;
    objects = null;
    slotMap = null;
    freeList = null;
    allocCounter = 0;
    sortedSpans = null;
    drawOrder = null;
    updateIndices = null;
    slotOwner = null;
    freeNext = null;
    updateCount = 0;
    visibleCount = 0;
  }

  /** Reads the span table and sorts a copy by right edge, descending */
  public static void buildSpans(byte[] indexData) {
    // The index data holds four shorts (8 bytes) per table slot, so poolSize must already be set
    // by initPool.
    spans = new short[poolSize << 2];
    int offset = 0;
    for (int i = 0; i < poolSize; i++) {
      int base = i << 2;
      spans[base] = GameUtils.readShort(indexData, offset);
      offset += 2;
      spans[base + 1] = GameUtils.readShort(indexData, offset);
      offset += 2;
      spans[base + 2] = GameUtils.readShort(indexData, offset);
      offset += 2;
      spans[base + 3] = GameUtils.readShort(indexData, offset);
      offset += 2;
    }
    visibleTotal = 0;

    // Each sorted entry gets its span's right edge: a span at left 100 with width 40 gets 140.
    sortedSpans = new short[(spanCount = spans.length >> 2) << 1];
    int spanBase;
    int idx2;
    for (int i = 0; i < spanCount; i++) {
      idx2 = i << 1;
      spanBase = i << 2;
      sortedSpans[idx2] = (short) i;
      sortedSpans[idx2 + 1] = (short) (spans[spanBase] + spans[spanBase + 2]);
    }
    // Bubble sort from the back that moves larger right edges toward the front and stops after a
    // pass without swaps.
    for (int i = 0; i < spanCount - 1; i++) {
      boolean hasSwap = false;
      for (int j = spanCount - 1 - 1; j >= i; j--) {
        idx2 = j << 1;
        if (sortedSpans[idx2 + 3] > sortedSpans[idx2 + 1]) {
          short swapId = sortedSpans[idx2 + 2];
          short swapRight = sortedSpans[idx2 + 3];
          sortedSpans[idx2 + 2] = sortedSpans[idx2];
          sortedSpans[idx2 + 3] = sortedSpans[idx2 + 1];
          sortedSpans[idx2] = swapId;
          sortedSpans[idx2 + 1] = swapRight;
          hasSwap = true;
        }
      }
      if (!hasSwap)
        break;
    }
    // Resets both window cursors so updateVisibleSpans rebuilds the visible list for the current
    // camera.
    activeStart = spanCount;
    nextIndex = 0;
    updateVisibleSpans();
  }

  /** Allocates 61 slots; slot 0 is the player */
  public static void initPool(byte[] binary) {
    // The raw table starts with an unsigned short used as the size of updateIndices and a short
    // giving poolSize, followed by the 15-byte unit records read by allocate.
    rawTable = binary;
    updateIndices = new short[GameUtils.readUnsignedShort(binary, 0)];
    poolSize = GameUtils.readShort(rawTable, 2);
    objects = new GameUnit[61];
    drawOrder = new int[61];
    for (int i = 1; i < 61; i++) {
      GameUnit unit = new GameUnit();
      objects[i] = unit;
    }
    slotMap = new short[poolSize + 100];
    freeList = new short[61];
    // Free indices 1 to 60 are chained in order, and 60 ends the list with 0. Index 0 is left out
    // because it holds the player.
    for (int i = 0; i < 60; i++) {
      freeList[i] = (short) (i + 1);
    }
    freeList[60] = 0;
    allocCounter = 0;
    for (int idx = 0; idx < slotMap.length; idx++) {
      slotMap[idx] = -1;
    }
    // Takes whatever GameState.player holds at this moment, so the player must exist before
    // initPool runs.
    objects[0] = GameState.player;
  }

  /**
   * For a locked sprite, images held in slotIds are unloaded only where the sprite's own resource
   * slot lies outside the image range. The unit's reference to the shared animation is then
   * released by id and variant.
   */
  private void releaseSprite() {
    if ((this.slotIds != null) && (!hasLoadedSprite())) {
      for (int i = 0; i < this.slotIds.length; i++) {
        if ((this.slotIds[i] != -1) && (this.sprite != null) && (this.sprite.locked)
            && (ResourceStore.imageBase > this.sprite.resourceSlots[i]
                || this.sprite.resourceSlots[i] >= ResourceStore.imageBase + ResourceStore.imageCount)) {
          ResourceStore.unload(ResourceStore.resKeyOf(this.slotIds[i]));
          this.slotIds[i] = -1;
        }
      }
    }
    if (this.sprite != null) {
      Animation.releaseSlot(this.sprite.animId, this.variant);
      this.sprite = null;
    }
  }

  public final void setSpriteType(int type) {
    setSprite(type, 0);
  }

  /**
   * Nothing happens for a negative type, or when the same animation and palette are already set.
   * If the animation loads with its palette ready, it replaces the current one, and locked
   * animations get per-unit slotIds. Either way the clip restarts at 0, the unit becomes visible
   * and stopped, and refreshFrame picks the pose.
   */
  public final void setSprite(int type, int palette) {
    if (type < 0) {
      return;
    }
    if ((this.sprite != null) && (this.sprite.animId == type) && (this.variant == palette))
      return;
    Animation anim;
    if (((anim = Animation.load(type, palette)) != null) && (anim.isPaletteLoaded(palette))) {
      releaseSprite();
      this.sprite = anim;
      this.variant = (byte) palette;
      if (this.sprite.locked) {
        initSlots(this.sprite);
      }
    }
    this.frame = 0;
    this.visibility = 0;
    addBits(1 << 13);
    refreshFrame();
  }

  /**
   * Runs only once per unit; later calls keep the existing slotIds. A null animation falls back to
   * Animation.getDefault.
   */
  private void initSlots(Animation anim) {
    if (this.slotIds == null) {
      if (anim == null)
        anim = Animation.getDefault();
      this.slotIds = new int[anim.resourceSlots.length];
      for (int i = 0; i < this.slotIds.length; i++) {
        // only ids inside the image range are kept per unit
        if ((ResourceStore.imageBase <= anim.resourceSlots[i]) &&
            (anim.resourceSlots[i] < ResourceStore.imageBase + ResourceStore.imageCount)) {
          this.slotIds[i] = anim.resourceSlots[i];
        } else {
          this.slotIds[i] = -1;
        }
      }
    }
  }

  /**
   * Unlike setSprite, this takes an animation already present in Animation.instances instead of
   * loading one, and it forces the given frame. The facing flag is synced even when that animation
   * is not available.
   */
  public final void setSpriteAt(int type, int frame, int palette) {
    if (type < 0) {
      return;
    }
    if ((this.sprite != null) && (this.sprite.animId == type)
        && (this.variant == palette))
      return;
    int animId = ResourceStore.idOf(type);
    Animation anim;
    if (((anim = Animation.instances[animId]) != null)
        && (anim.isPaletteLoaded(palette))) {
      releaseSprite();

      this.sprite = Animation.instances[animId];
      this.variant = (byte) palette;
      setFrame(frame, true);
    }
    syncMoveFlag();
  }

  private void requestSlot(int owner, byte slotIndex, int oldRes, int newRes, int[] group, boolean local,
      int morphId) {
    // Forwards to sendSlot unchanged.
    sendSlot(owner, slotIndex, oldRes, newRes, group, local, morphId);
  }

  /** Applies a slot locally once loaded, or asks the server for it */
  private void sendSlot(int owner, byte slotIndex, int oldRes, int newRes, int[] group, boolean local,
      int morphId) {
    // A local change takes effect here only when loadImage reports 1; other results leave the slot
    // as it is. A remote change becomes message 7 with owner, uid, slot index, and old and new
    // resource. When a group is given, a message 10 listing the whole group and the morph id is
    // appended. The packet is queued under the new resource's key.
    int key = ResourceStore.resKeyOf(newRes);
    if (local) {
      if (ResourceStore.loadImage(key) == 1) {
        setSlotValue(slotIndex, oldRes, newRes);
        return;
      }
    } else {
      Packet packet;
      (packet = EventDispatcher.newPacket(true, key)).writeByte(7);
      packet.writeShort(owner);
      packet.writeInt(uid);
      packet.writeByte(slotIndex);
      packet.writeInt(oldRes);
      packet.writeInt(newRes);
      if (group != null) {
        packet.writeByte(10);
        packet.writeShort(owner);
        packet.writeInt(uid);
        packet.writeByte(group.length);
        packet.writeShort(morphId & 0xffff);
        for (int i = 0; i < group.length; i++) {
          packet.writeInt(group[i]);
        }
      }
      EventDispatcher.enqueue(1, key, 0, packet.toBytes());
    }
  }

  /**
   * Copies up to 20 bytes into both record and recordShadow, so flushRecordChanges sees them as
   * equal; with no sprite it stops there. Local calls also refresh speed from the mount byte.
   */
  public final void applyRecord(int owner, byte[] data, boolean local, int previousMorph) {
    if (record == null) {
      record = new byte[20];
    }
    if (recordShadow == null) {
      recordShadow = new byte[20];
    }
    int length = Math.min(data.length, record.length);
    System.arraycopy(data, 0, record, 0, length);
    System.arraycopy(data, 0, recordShadow, 0, Math.min(length, recordShadow.length));
    if (sprite == null) {
      return;
    }
    if (local) {
      updateSpeed();
    }
    int morph;
    // With a morph set, only a change from previousMorph does anything: local calls switch the
    // sprite to the morph, and remote ones send message 14.
    if ((morph = readMorphId()) != 65535) {
      if (previousMorph != morph) {
        if (local) {
          setSprite(morph, 0);
          return;
        }
        sendMorph(owner, previousMorph, morph);
        return;
      }
    } else {
      // Skin (byte 16) and tone (byte 0) count from 1, so byte 16 must be at least 1 to index
      // skinOffsets.
      int skin = data[16] - 1;
      int tone = data[0] - 1;
      Animation base = Animation.getDefault();
      int mount = data[17] & 0xff;
      int count = 0;
      int[] group = new int[4 + (mount != 255 ? 1 : 0)];
      for (int part = 0; part <= 3; part++) {
        // Each body part packs its index above bit 12 and its resource below. Part 2 with default
        // slot 500, skin offset 3 and tone 1 gives 2 << 12 | 507 = 8699, and & 0xfff later
        // recovers 507.
        group[count] = part << 12 | base.resourceSlots[part] + (MenuBuilder.skinOffsets[skin] << 1) + tone;
        count++;
      }
      // Bytes 4 to 7 hold one byte per part, with 255 meaning keep. Byte 0 replaces the hat taken
      // from byte 3, and bytes 1 to 3 replace body parts whose level exists.
      int parts = GameUtils.readInt(data, 4);
      int hat = data[3] & 0xff;
      if (parts != -1) {
        for (int part = 0; part < 4; part++) {
          int value;
          if ((value = parts >> part * 8 & 0xff) != 255) {
            if (part == 0) {
              hat = value;
            } else if (ResourceStore.containsLevel(base.resourceSlots, part, value)) {
              group[part] = part << 12 | base.resourceSlots[part] + value;
            }
          }
        }
      }
      if (hat != 255 && ResourceStore.containsLevel(base.resourceSlots, 4, hat)) {
        requestSlot(owner, (byte) 4, slotIds[4], base.resourceSlots[4] + hat, null, local, -1);
      }
      // Mount byte 17: bit 0x40 selects slot 18, otherwise slot 5, and the low six bits give the
      // variant, falling back to 0 when missing. For example, 0x45 asks for variant 5 in slot 18.
      if (mount != 255) {
        boolean large = (mount & 0x40) > 0;
        int mountVariant = mount & 0x3f;
        byte mountSlot = (byte) (large ? 18 : 5);
        if (!ResourceStore.containsLevel(base.resourceSlots, mountSlot, mountVariant)) {
          mountVariant = 0;
        }
        group[4] = mountSlot << 12 | base.resourceSlots[mountSlot] + mountVariant;
        requestSlot(owner, mountSlot, slotIds[mountSlot], group[4] & 0xfff, group, local, previousMorph);
      }
      int index = 0;
      for (int part = 0; part <= 3; part++) {
        requestSlot(owner, (byte) part, slotIds[part], group[index] & 0xfff, group, local, previousMorph);
        index++;
      }
      // The outfit at byte 1, with its variant at byte 2, goes to slot outfit + 6; an unknown
      // level falls back to outfit 0, variant 0.
      byte outfit = data[1];
      int outfitVariant = data[2] & 0xff;
      if (outfit != -1 && outfitVariant != 255) {
        if (!ResourceStore.containsLevel(base.resourceSlots, outfit + 6, outfitVariant)) {
          outfit = 0;
          outfitVariant = 0;
        }
        requestSlot(owner, (byte) (outfit + 6), -1, base.resourceSlots[outfit + 6] + outfitVariant, null, local,
            -1);
      }
    }
  }

  public final void setRecordField(int owner, byte field, int value, boolean local) {
    setRecordField(owner, field, value, local, false);
  }

  /**
   * Field numbers are record byte offsets: 1 outfit and variant, 3 hat, 4 part overrides, 16 skin
   * and tone, 17 mount, 18 morph. Except for field 16, images change only when Player flag bit 2
   * is set and no morph is active. recordShadow gets the same value, so flushRecordChanges does
   * not send it again. The pose is refreshed at the end.
   */
  public final void setRecordField(int owner, byte field, int value, boolean local, boolean unused) {
    boolean online = Player.hasFlagBit(2);
    Animation base = Animation.getDefault();
    switch (field) {
      case 1: {
        // The value carries the outfit in its high byte and the variant in its low byte: 0x0203
        // means outfit 2, variant 3, slot 8.
        int outfit = value >> 8 & 0xff;
        int outfitVariant = (byte) value & 0xff;
        if (online) {
          if (recordShadow != null) {
            recordShadow[1] = (byte) outfit;
            recordShadow[2] = (byte) outfitVariant;
          }
          if (!isMorphed()) {
            // Nothing changes when both bytes match or either one is 255.
            boolean changed = !(recordByte(1) == outfit && recordByte(2) == outfitVariant
                || outfitVariant == 255 || outfit == 255);
            byte oldOutfit = record[1];
            // Variant 255 removes the current outfit image.
            if (outfitVariant == 255 && oldOutfit != -1) {
              releaseSlot((byte) (oldOutfit + 6));
            }
            if (changed) {
              if (!ResourceStore.containsLevel(base.resourceSlots, outfit + 6, outfitVariant)) {
                outfit = 0;
                outfitVariant = 0;
              }
              sendSlot(owner, (byte) (outfit + 6), oldOutfit == -1 ? -1 : slotIds[oldOutfit + 6],
                  base.resourceSlots[outfit + 6] + outfitVariant, null, local, -1);
            }
          }
        }
        // Written as a short at offset 1, so byte 1 gets the outfit and byte 2 the variant.
        GameUtils.writeShort(record, 1, value);
        break;
      }
      case 3: {
        if (online) {
          if (recordShadow != null) {
            recordShadow[3] = (byte) value;
          }
          if (!isMorphed()) {
            boolean changed = recordByte(3) != value;
            // 255 removes the hat; other values load it only when that level exists.
            boolean apply = changed && value != 255;
            if (value == 255 && changed) {
              releaseSlot(4);
            }
            if (apply && ResourceStore.containsLevel(base.resourceSlots, 4, value)) {
              sendSlot(owner, (byte) 4, slotIds[4], base.resourceSlots[4] + value, null, local, -1);
            }
          }
        }
        record[3] = (byte) value;
        break;
      }
      case 4: {
        if (online) {
          if (recordShadow != null) {
            GameUtils.writeInt(recordShadow, 4, value);
          }
          if (!isMorphed()) {
            boolean changed = GameUtils.readInt(record, 4) != value;
            boolean apply = changed && value != -1;
            // -1 drops every override and requests the skin-derived images for parts 1 to 3.
            if (value == -1 && changed) {
              // back to the plain body parts
              int skin = record[16] - 1;
              int tone = record[0] - 1;
              int count = 0;
              int[] group = new int[3];
              for (int part = 1; part <= 3; part++) {
                group[count] = part << 12 | base.resourceSlots[part] + (MenuBuilder.skinOffsets[skin] << 1) + tone;
                count++;
              }
              int index = 0;
              for (int part = 1; part <= 3; part++) {
                requestSlot(owner, (byte) part, slotIds[part], group[index] & 0xfff, group, local, -1);
                index++;
              }
            }
            // Each override byte other than 255 is applied: byte 0 to hat slot 4, and bytes 1 to 3
            // to that body part. A missing hat level is ignored, and a missing body level falls
            // back to the skin-derived image unless that image is already shown.
            if (apply) {
              for (int part = 0; part < 4; part++) {
                int partVariant;
                if ((partVariant = value >> part * 8 & 0xff) != 255) {
                  byte partSlot = (byte) (part == 0 ? 4 : part);
                  if (!ResourceStore.containsLevel(base.resourceSlots, partSlot, partVariant)) {
                    if (part == 0) {
                      continue;
                    }
                    int skin = record[16] - 1;
                    int tone = record[0] - 1;
                    partVariant = (MenuBuilder.skinOffsets[skin] << 1) + tone;
                    if (slotIds[partSlot] == base.resourceSlots[partSlot] + partVariant) {
                      continue;
                    }
                  }
                  sendSlot(owner, partSlot, slotIds[partSlot], base.resourceSlots[partSlot] + partVariant, null,
                      local, -1);
                }
              }
            }
          }
        }
        GameUtils.writeInt(record, 4, value);
        break;
      }
      case 16: {
        // The low byte is the skin and the high byte the tone, both counting from 1. Only composed
        // units with a changed value reload parts 0 to 3.
        int skin = value & 0xff;
        int tone = value >> 8 & 0xff;
        if (!hasLoadedSprite() && !(skin == recordByte(16) && tone == recordByte(0))) {
          for (int part = 0; part <= 3; part++) {
            releaseSlot(part);
            sendSlot(owner, (byte) part, -1,
                base.resourceSlots[part] + (MenuBuilder.skinOffsets[skin - 1] << 1) + (tone - 1), null, local, -1);
          }
        }
        record[0] = (byte) tone;
        record[16] = (byte) skin;
        break;
      }
      case 17: {
        if (online) {
          if (recordShadow != null) {
            recordShadow[17] = (byte) value;
          }
          if (!isMorphed()) {
            boolean changed = recordByte(17) != value;
            boolean apply = changed && value != 255;
            // 255 removes the mount image, choosing slot 18 or 5 from the old byte's 0x40 bit.
            if (value == 255 && changed) {
              releaseSlot((byte) ((recordByte(17) & 0x40) > 0 ? 18 : 5));
            }
            if (apply) {
              boolean large = (value & 0x40) > 0;
              int mountVariant = value & 0x3f;
              byte mountSlot = (byte) (large ? 18 : 5);
              if (!ResourceStore.containsLevel(base.resourceSlots, mountSlot, mountVariant)) {
                mountVariant = 0;
              }
              sendSlot(owner, mountSlot, slotIds[mountSlot], base.resourceSlots[mountSlot] + mountVariant, null,
                  local, -1);
              // record[17] still holds the old mount here, so setDirectionFrame keeps the old
              // mount pose until setSlotValue applies slot 5 or 18 and resets cachedFrame.
              cachedFrame = record[17];
            } else {
              cachedFrame = -2;
            }
          }
        }
        record[17] = (byte) value;
        // Speed is recalculated for local calls, while morphed, or when the mount is removed.
        if (!local && !isMorphed() && value != 255) {
          break;
        }
        updateSpeed();
        break;
      }
      case 18: {
        int morph = value & 0xffff;
        int previous = readMorphId();
        if (morph != previous) {
          GameUtils.writeShort(record, 18, morph);
          if (online) {
            if (recordShadow != null) {
              GameUtils.writeShort(recordShadow, 18, morph);
            }
            // Dropping the morph (65535) rebuilds the parts from the unit's own record, passing
            // the old morph as previousMorph.
            if (morph == 65535) {
              applyRecord(owner, record, false, previous);
              break;
            }
            sendMorph(owner, previous, morph);
          }
        }
        break;
      }
      default:
        break;
    }
    refreshFrame();
  }

  /**
   * Message 14 carries owner, uid, and the previous and new morph, keyed by the new morph id.
   */
  private void sendMorph(int owner, int previous, int morph) {
    Packet packet;
    (packet = EventDispatcher.newPacket(true, morph)).writeByte(14);
    packet.writeShort(owner);
    packet.writeInt(uid);
    packet.writeShort(previous & 0xffff);
    packet.writeShort(morph);
    EventDispatcher.enqueue(1, morph, 0, packet.toBytes());
  }

  /**
   * Record byte read as 0 to 255.
   */
  private int recordByte(int index) {
    return record[index] & 0xff;
  }

  /**
   * Called once an image is ready; the old image is released only when it differs from the new
   * one. Slots 5 and 18 are the mount slots, so the mount pose goes back to following record[17].
   */
  public final void setSlotValue(int index, int old, int curr) {
    if (old != -1 && old != curr) {
      releaseSlot(index);
    }
    this.slotIds[index] = curr;
    if (index == 5 || index == 18) {
      this.cachedFrame = -2;
    }
    refreshFrame();
  }

  /**
   * Unloads the slot's image, if any, and marks the slot empty.
   */
  private void releaseSlot(int index) {
    if (this.slotIds[index] != -1) {
      ResourceStore.unload(ResourceStore.resKeyOf(this.slotIds[index]));
    }
    this.slotIds[index] = -1;
  }

  public static short bitMask(int index) {
    return (short) (1 << index);
  }

  /**
   * True when kind shares a bit with the mask. For example, 96 covers kinds 32 and 64, and 160
   * covers 32 and 128.
   */
  public final boolean hasFlag(int maskLayer) {
    if ((kind & maskLayer) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Draws only visible units that have a sprite, at camera-relative coordinates. Kinds in mask 229
   * (1, 4, 32, 64, 128) get icon 23 drawn under the sprite. The sprite itself is drawn when its
   * animation id is positive, mirrored by bit 1 and flipped by bit 2, and its animation advances
   * once per call.
   */
  public final void draw(Graphics gc) {
    if ((this.visibility == 0) && (this.sprite != null)) {
      int drawX = this.x - GameState.cameraX;
      int drawY = this.y - GameState.cameraY;
      if (hasFlag(229)) {
        GameState.iconSheet.draw(gc, drawX, drawY, 23, null, 0);
      }
      if (this.sprite.animId > 0) {
        this.sprite.drawPart(gc, drawX, drawY,
            hasBits(1),
            hasBits(2),
            frameDelay, hasLoadedSprite() ? null : slotIds, variant);
        advanceFrame();
      }
      // Kinds in mask 189 (1, 4, 8, 16, 32, 128) show a name; other kinds go to the bit 17 branch
      // at the end.
      if (hasFlag(189)) {
        if (name != null) {
          // The label line starts 2 pixels above the sprite's top offset. Composed units of kinds
          // 32 and 128 drop 8 pixels without a hat, and rise 30 pixels for a large mount or 16 for
          // a small one.
          int nameY = drawY + this.sprite.getHeaderValue(2);
          nameY -= 2;
          if ((hasFlag(160)) && (!hasLoadedSprite()) && (record != null)) {
            if ((record[3] & 0xFF) == 0xFF) {
              nameY += 8;
            }
            if ((record[17] & 0xFF) != 0xFF) {
              nameY += ((record[17] & 0xFF & 64) > 0) ? -30 : -16;
            }
          }
          // Names of kind 32 units are hidden while Player flag bit 1 is clear.
          if ((kind == 32) && (!Player.hasFlagBit(1))) {
            // only the selection marker is drawn for hidden names
            if (hasBits(1 << 7)) {
              GameState.cursorUnit.drawAt(gc, drawX - 10,
                  nameY - MenuBuilder.lineHeight + ((MenuBuilder.lineHeight - 26) >> 1),
                  false, false, true);
            }
          } else {
            // Text is centred on the unit using half its width; the selection marker sits 20
            // pixels left of the text.
            int size = MenuBuilder.font.stringWidth(name) >> 1;
            GameUtils.drawTextWithColor(gc, name, drawX - size,
                nameY - MenuBuilder.lineHeight,
                0, colorForKind(kind),
                20);
            if (hasBits(1 << 7)) {
              GameState.cursorUnit.drawAt(gc, drawX - size - 20,
                  nameY - MenuBuilder.lineHeight + ((MenuBuilder.lineHeight - 26) >> 1),
                  false, false, true);
            }
            // A non-empty sub-label is drawn one line higher, in the unit's own color.
            if ((subLabel != null) && (subLabel.length() > 0)) {
              nameY -= MenuBuilder.lineHeight + 2;
              int labelSize = MenuBuilder.font.stringWidth(subLabel) >> 1;
              GameUtils.drawTextWithColor(gc, subLabel, drawX - labelSize,
                  nameY - MenuBuilder.lineHeight, 0,
                  color, 20);
            }
          }
          // Only kind 1 gets a status icon. Other kinds draw their overlay and drop it once its
          // non-looping animation ends.
          if (kind != 1) {
            if (overlay != null) {
              overlay.drawAt(gc, this.x - GameState.cameraX, this.y - GameState.cameraY, false, false,
                  true);
              if (overlay.isAnimationDone()) {
                overlay.reset();
                overlay = null;
              }
            }
            return;
          }
          int iconY = nameY - (MenuBuilder.lineHeight + 2);
          // The first matching bit picks the icon; 34816 covers bits 2048 and 32768.
          int nextIcon = -1;
          if (hasBits(1024)) {
            nextIcon = 19;
          } else if (hasBits(16384)) {
            nextIcon = 20;
          } else if (hasBits(4096)) {
            nextIcon = 21;
          } else if (hasBits(65536)) {
            nextIcon = 22;
          } else if (hasBits(34816)) {
            nextIcon = 18;
          }
          if (nextIcon != -1) {
            GameState.iconSheet.draw(gc, drawX, iconY, nextIcon, null, 0);
          }
        }
      } else if (hasBits(1 << 17)) {
        GameState.drawUnit(gc, this, GameState.getShape(ownerId) * 15);
      }
      return;
    }
  }

  /**
   * Bit 64 is set by advanceFrame when a non-looping clip reaches its last step.
   */
  final boolean isAnimationDone() {
    if (hasBits(64)) {
      return true;
    }
    return false;
  }

  /**
   * Draws the sprite's frame 0 with the given palette slot; frameIndex and slots are not used.
   */
  public final void drawPetSprite(Graphics gc, int x, int y, int frameIndex, int[] slots, int slot) {
    if (this.sprite != null) {
      this.sprite.draw(gc, x, y, 0, null, slot);
    }
  }

  /**
   * Draws without mirroring. updateMode advances the animation, which callers that draw every
   * frame need for it to play.
   */
  public final void drawAt(Graphics gc, int x, int y, boolean flipX, boolean flipY, boolean updateMode) {
    if ((this.visibility == 0) && (this.sprite != null)) {
      this.sprite.drawPart(gc, x, y, false, false, frameDelay, hasLoadedSprite() ? null : slotIds, variant);
      if (updateMode) {
        advanceFrame();
      }
    }
  }

  /**
   * A null gc still advances the animation, keeping it in step without drawing.
   */
  public final void drawMirrored(Graphics gc, int x, int y, boolean flipX, boolean flipY, boolean updateMode) {
    if ((this.visibility == 0) && (this.sprite != null)) {
      if (gc != null) {
        this.sprite.drawPart(gc, x, y, flipX, false, frameDelay, hasLoadedSprite() ? null : slotIds, variant);
      }
      if (updateMode) {
        advanceFrame();
      }
    }
  }

  /**
   * Draws the units collected in updateIndices, in pool order.
   */
  private static void drawUnsorted(Graphics gc) {
    for (int i = 0; i < updateCount; i++) {
      objects[updateIndices[i]].draw(gc);
    }
  }

  /**
   * Draws the unsorted units, then only the table scenery (kind 16384) among the depth entries.
   */
  public static void drawScenery(Graphics gc) {
    drawUnsorted(gc);
    for (int i = 0; i < visibleCount; i++) {
      GameUnit object;
      if ((object = objects[drawOrder[i] >> 16 & 0xFF]).kind == 16384) {
        object.draw(gc);
      }
    }
  }

  /** Sorts by depth key before drawing */
  public static void drawSorted(Graphics gc) {
    // Unsorted units go first, so the depth-ordered ones are drawn over them.
    drawUnsorted(gc);
    GameUtils.sortUnsigned(0, visibleCount - 1, drawOrder);
    for (int i = 0; i < visibleCount; i++) {
      objects[drawOrder[i] >> 16 & 0xFF].draw(gc);
    }
  }

  /**
   * Runs once per frame, before drawing. It refreshes the span window, recomputes which pooled
   * units are on screen, steps moving units, and fills drawOrder and updateIndices for the draw
   * calls.
   */
  public static void updateAll(boolean touchPressed) {
    updateVisibleSpans();
    visibleCount = 1; // slot 0 = player
    updateCount = 0;

    for (short i = 0; i < objects.length; i++) {
      // Clears the stepped-this-frame bit on every unit, the player included, so stepOnce can run
      // again.
      objects[i].clearBits(1 << 20);
    }
    for (short i = 1; i < objects.length; i++) {
      GameUnit unit;
      if ((unit = objects[i]).slot == -1) {
        continue;
      }
      // Units marked dirty by updateVisibleSpans keep visibleNow as set there. Table scenery not
      // marked this frame, and units without a sprite, count as hidden.
      if (!unit.dirty) {
        if ((unit.sprite != null) && (!isScenerySlot(unit.slot))) {
          if (unit.visibility != 0) {
            unit.visibleNow = false;
          } else {
            // Header values 0 and 2 are the box offsets from the unit's position, and 4 and 6 are
            // its width and height; the box is tested against the view rectangle.
            unit.visibleNow = GameUtils.rectsIntersect(
                unit.x + unit.sprite.getHeaderValue(0),
                unit.y + unit.sprite.getHeaderValue(2),
                unit.sprite.getHeaderValue(4),
                unit.sprite.getHeaderValue(6), GameState.cameraX,
                GameState.cameraY, GameState.VIEW_WIDTH, GameState.VIEW_HEIGHT);
            // On touch, a unit with visibility 0 of kind 1, 4 or 8 sends message 6 if it still
            // holds a target in recordShadow, uses animation 61120, and its 10 by 10 box meets the
            // area at the touch point. Dropping recordShadow afterwards stops the message from
            // being sent twice.
            if (touchPressed) {
              if ((unit.sprite != null) && (unit.recordShadow != null)
                  && (unit.hasFlag(13))) {
                int targetId = GameUtils.readInt(unit.recordShadow, 0);
                if (GameUtils.rectsIntersect(unit.x, unit.y, 10, 10,
                    GameState.touchX, GameState.touchY, 340, 420)
                    && unit.sprite.animId == 61120) {
                  Packet packet;
                  (packet = EventDispatcher.newPacket(true, targetId)).writeByte(6);
                  packet.writeShort(unit.ownerId);
                  packet.writeInt(unit.uid);
                  packet.writeInt(targetId);
                  byte position = GameUtils.readByte(unit.recordShadow, 4);
                  packet.writeByte(position);
                  packet.writeInt(unit.frame);
                  EventDispatcher.enqueue(1, targetId, position, packet.toBytes());
                  unit.recordShadow = null;
                }
              }
            }
          }
        } else {
          unit.visibleNow = false;
        }
      }
      // Kinds 32 and 64 move each frame. A unit in a chain, or with a positive extra value, walks
      // up leader links to the head and then steps each unit back along chainPrev, so a leader
      // moves before the units following it.
      if (unit.hasFlag(96)) {
        if (unit.leader == null && unit.readExtra() <= 0) {
          unit.stepOnce();
        } else {
          // step the whole chain starting from its head
          GameUnit pet;
          for (pet = unit; pet.leader != null; pet = pet.leader) {
          }
          do {
            pet.stepOnce();
          } while ((pet = pet.chainPrev) != null);
        }
      }
      if (unit.visibleNow) {
        // Visible units lose bit 21 and hidden ones get it, which lets allocate reclaim the hidden
        // scenery.
        unit.clearBits(1 << 21);
        if (unit.type == 4) {
          // Packs pool index and depth: index 5 with depthKey 16434 gives 5 << 16 | 16434.
          drawOrder[visibleCount] = i << 16 | unit.depthKey & 0xFFFF;
          visibleCount++;
        } else {
          updateIndices[updateCount++] = i;
        }
      } else {
        unit.addBits(1 << 21);
      }
      unit.dirty = false;
    }

    // The player steps last and fills the reserved entry 0, whose pool index bits are 0.
    objects[0].stepOnce();
    drawOrder[0] = objects[0].depthKey & 0xFFFF;
  }

  /**
   * Slots below poolSize come from the raw table.
   */
  private static boolean isScenerySlot(int slot) {
    if (slot < poolSize) {
      return true;
    }
    return false;
  }

  public final boolean hasBits(int bits) {
    if ((this.stateBits & bits) != 0) {
      return true;
    }
    return false;
  }

  public final void addBits(int bits) {
    this.stateBits |= bits;
  }

  public final void clearBits(int bits) {
    this.stateBits &= ~bits;
  }

  /**
   * Bit 1 is the facing-left flag kept by syncMoveFlag.
   */
  public final boolean isFacingLeft() {
    return hasBits(1);
  }

  /**
   * Composed units of kinds 32 and 128 replace indices1 with the 13 clips of their outfit block:
   * record[1] = 2 gives clips 39 to 51, and outfit -1 gives 0 to 12.
   */
  public final void applyPalette(byte[] indices1, byte[] indices2) {
    if ((hasFlag(160)) && (this.record != null) && (!hasLoadedSprite())) {
      indices1 = new byte[13];
      for (int i = 0; i < 13; i++) {
        indices1[i] = ((byte) ((this.record[1] + 1) * 13 + i));
      }
    }
    if (this.sprite != null)
      this.sprite.markActions(indices1, indices2);
  }

  /**
   * Flag 1 loads a missing image, flag 0 releases it, and other values leave it as it is.
   */
  public static void syncImages(byte[] flags) {
    for (int i = 0; i < ResourceStore.imageCount; i++) {
      if (flags[i] == 1) {
        if (GameState.images[ResourceStore.imageBase + i] == null) {
          ResourceStore.loadImage(ResourceStore.resKeyOf(ResourceStore.imageBase + i));
        }
      } else if (flags[i] == 0) {
        ResourceStore.release(ResourceStore.resKeyOf(ResourceStore.imageBase + i), true, 0);
      }
    }
  }

  /**
   * A forced call restarts even the same clip; the step, the tick count and the finished bit are
   * all reset.
   */
  public final void setFrame(int frame, boolean force) {
    if (this.sprite == null) {
      return;
    }
    if ((!force) && (this.frame == frame))
      return;
    this.frame = (short) frame;
    this.frameStep = 0;
    this.frameDelay = (short) this.sprite.getPartIndex(this.frame, 0);
    this.frameCounter = 0;
    clearBits(1 << 6);
  }

  /**
   * Counts ticks until the current step's duration is reached, then moves to the next step. Past
   * the last step, the clip wraps to 0 when bit 16 is set; otherwise it stays on the last step and
   * sets bit 64.
   */
  private void advanceFrame() {
    frameCounter++;
    if (frameCounter < sprite.getPartValue(frame, frameStep)) {
      return;
    }
    frameStep++;
    if (frameStep >= sprite.getFrameIndex(frame)) {
      if (hasBits(16)) {
        frameStep = 0;
      } else {
        frameStep--;
        addBits(64);
      }
    }
    frameDelay = (short) sprite.getPartIndex(frame, frameStep);
    frameCounter = 0;
  }

  /** Speed depends on the mount in record byte 17 */
  public final void updateSpeed() {
    // Large mounts (bit 0x40) give speed 8, other mounts 6, and no mount 4.
    if (this.record == null) {
      return;
    }
    int mount;
    if ((mount = this.record[17] & 0xFF) != 255) {
      setSpeeds((mount & 0x40) > 0 ? (byte) 8 : (byte) 6);
      return;
    }
    setSpeeds((byte) 4);
  }

  private void setSpeeds(byte speed) {
    // The diagonal vertical speed is half the walk speed: 6 gives 3.
    this.stepSpeed = speed;
    this.runSpeed = speed;
    this.walkSpeed = speed;
    this.turnSpeed = (byte) (this.walkSpeed >> 1);
  }

  /**
   * Targets are pixel positions turned into tiles: (100, 50) becomes tile (6, 6).
   */
  public final void moveToCell(int tx, int ty) {
    this.gridX = (short) (tx >> 4);
    this.gridY = (short) (ty >> 3);

    // An occupied target is moved up to three tiles sideways, searching first toward the side the
    // unit stands on and then the other side. If no free cell is found, the unit does not move.
    if (readMap(this.gridX, this.gridY) != 0) {
      // target cell is taken, look for a free one beside it
      int freeCell;
      if (this.x >> 4 < this.gridX) {
        if ((freeCell = findFreeCell(1, this.gridX, this.gridY, 4)) < 0) {
          freeCell = findFreeCell(4, this.gridX, this.gridY, 4);
        }
      } else if ((freeCell = findFreeCell(4, this.gridX, this.gridY, 4)) < 0) {
        freeCell = findFreeCell(1, this.gridX, this.gridY, 4);
      }
      if (freeCell == -1) {
        return;
      }
      // The found cell packs x above bit 16 and y below, and the short cast keeps the low half.
      this.gridX = (short) (freeCell >> 16);
      this.gridY = (short) freeCell;
    }

    if (this.pathDir == null) {
      this.pathDir = new byte[2];
    }

    // Both directions start at -1, so GameState.buildDirections only fills what it finds.
    this.pathDir[1] = -1;
    this.pathDir[0] = -1;
    GameState.buildDirections(this.gridX, this.gridY, this.pathDir);

    this.lastDir = -1;
    this.moving = true;

    this.pathSteps = 0;
    // A horizontal move turns the unit to face its target (1 for left, 4 for right) and leaves the
    // stopped pose.
    if (this.gridX != this.tileX) {
      this.moveDir = this.gridX < this.tileX ? (byte) 1 : (byte) 4;
      resumeIdle();
    }
  }

  /**
   * Directions are bit sets: 1 subtracts from x, 4 adds to x, 2 adds to y, 8 subtracts from y, and
   * 3, 6, 9 and 12 are their diagonals. Diagonals move by stepSpeed on x and turnSpeed on y, so
   * speed 4 gives direction 6 an offset of (+4, +2). 32 halts, and other values leave the offsets
   * untouched.
   */
  public final void setDirection(byte direction) {
    switch (direction) {
      case 1:
        offsetX = (byte) -walkSpeed;
        offsetY = 0;
        return;
      case 2:
        offsetX = 0;
        offsetY = (byte) runSpeed;
        return;
      case 3:
        offsetX = (byte) -stepSpeed;
        offsetY = (byte) turnSpeed;
        return;
      case 4:
        offsetX = (byte) walkSpeed;
        offsetY = 0;
        return;
      case 6:
        offsetX = (byte) stepSpeed;
        offsetY = (byte) turnSpeed;
        return;
      case 8:
        offsetX = 0;
        offsetY = (byte) -runSpeed;
        return;
      case 9:
        offsetX = (byte) -stepSpeed;
        offsetY = (byte) -turnSpeed;
        return;
      case 12:
        offsetX = (byte) stepSpeed;
        offsetY = (byte) -turnSpeed;
        return;
      case 32:
        offsetY = 0;
        offsetX = 0;
        break;
      default:
        break;
    }
  }

  /** Bit 1 marks a unit facing left */
  public final void syncMoveFlag() {
    // Directions other than 1 and 4 keep the current facing.
    switch (this.moveDir) {
      case 1:
        this.addBits(1);
        return;
      case 4:
        this.clearBits(1);
        break;
      default:
        break;
    }
  }

  /**
   * Composed units of kinds 32 and 128 pick from a 13-clip block per outfit. Clips 0 to 3 are
   * remapped by the mount byte (large mount gives 4, small gives 2 or 3, none gives 0 or 1), then
   * offset by (record[1] + 1) * 13; outfit 1, no mount and clip 1 give 27. This path does not
   * force, so repeating the same clip leaves it running. Other units use clip 0 or 1 and restart
   * it.
   */
  public final void setDirectionFrame(int clipFrame) {
    int f = clipFrame % 13;
    if ((hasFlag(160)) && (this.record != null) && (!hasLoadedSprite())) {
      if ((f >= 0) && (f <= 3)) {
        byte mount;
        if (this.cachedFrame == -2) {
          mount = this.record[17];
        } else {
          mount = this.cachedFrame;
        }
        if ((mount & 0xFF) != 0xFF) {
          f = (mount & 0x40) > 0 ? 4 : f % 2 + 2;
        } else {
          f %= 2;
        }
      }
      setFrame((this.record[1] + 1) * 13 + f, false);
      return;
    }
    setFrame(f % 2, true);
  }

  /**
   * Clip 0 while bit 13 is set, clip 1 otherwise.
   */
  private void refreshFrame() {
    syncMoveFlag();
    if (hasBits(1 << 13)) {
      setDirectionFrame(0);
      return;
    }
    setDirectionFrame(1);
  }

  /**
   * Clears bit 13 and switches to clip 1 only when the unit was stopped, so calling it on every
   * step does not restart the clip.
   */
  public final void resumeIdle() {
    syncMoveFlag();
    if (!hasBits(1 << 13)) {
      return;
    }
    clearBits(1 << 13);
    setDirectionFrame(1);
  }

  /**
   * Sets bit 13, clip 0 and zero offsets; a unit that is already stopped is left alone.
   */
  public final void stopMoving() {
    if (hasBits(1 << 13)) {
      return;
    }
    addBits(1 << 13);
    syncMoveFlag();
    setDirectionFrame(0);
    this.offsetY = 0;
    this.offsetX = 0;
  }

  /**
   * Reads the tile next to the unit. Direction bits 5 move one half-tile sideways (left only for
   * direction 1), and bits 0xa move two half-tiles, one tile, on y; the half-tile sum is then
   * shifted back to tiles. Cells with bit 0x80, which markCells sets on reserved cells, read as 0.
   */
  public static int cellInDirection(GameUnit unit, int direction) {
    int cell = 0;
    if ((direction & 5) != 0) {
      cell = readMap(unit.cellX + (direction == 1 ? -1 : 1) >> 1, unit.cellY >> 1);
    } else if ((direction & 0xa) != 0) {
      cell = readMap(unit.cellX >> 1, unit.cellY + (direction == 8 ? -2 : 2) >> 1);
    }
    if ((cell & 0x80) != 0) {
      return 0;
    }
    return cell;
  }

  /** Map cell value; 32 outside the map */
  public static int readMap(int tx, int ty) {
    // The map is mapWidth >> 4 tiles wide and mapHeight >> 3 tiles tall, stored row by row with
    // mapStride.
    int index;
    if (tx >= 0 && ty >= 0 && tx < GameState.mapWidth >> 4 && ty < GameState.mapHeight >> 3
        && (index = ty * GameState.mapStride + tx) >= 0 && index < GameState.cellMap.length) {
      return GameState.cellMap[index];
    }
    return 32;
  }

  /** Packs the first free cell found along the row as x << 16 + y, or -1 */
  private static int findFreeCell(int dir, int x, int y, int range) {
    // Looks at tile x and up to three more, leftward when dir is 1 and rightward otherwise,
    // stopping at the first empty cell. With x = 10, tiles 10 and 9 busy and 8 empty, dir 1 gives
    // (8 << 16) + y. A negative cell, or no empty cell within four, gives -1.
    int step = 0;
    int result = -1;
    int c;
    for (; step < 4 && (c = readMap((dir == 1) ? x - step : x + step, y)) != 0; step++) {
      if (c < 0) {
        step = 32767;
        break;
      }
    }
    if ((step >= 0) && (step < 4) && (step <= 4)) {
      result = (((dir == 1) ? x - step : x + step) << 16) + y;
    }
    return result;
  }

  private static boolean reserveCells(GameUnit obj, int index) {
    // A negative index reserves the 2 by 2 block at columns tileX - 1 and tileX, rows tileY - 1
    // and tileY, and only when no cell in it has an owner yet. Otherwise the shape's width in
    // columns, centred on tileX, is marked without any check.
    if (index < 0) {
      if (cellsFree(obj.tileX - 1, obj.tileY - 1) && cellsFree(obj.tileX, obj.tileY - 1)) {
        int owner;
        if ((owner = allocCellOwner(obj.slot)) < 0) {
          return false;
        }
        markCells(obj.tileX - 1, obj.tileY - 1, owner);
        markCells(obj.tileX, obj.tileY - 1, owner);
        return true;
      }
      return false;
    }
    int owner;
    if ((owner = allocCellOwner(obj.slot)) < 0) {
      return false;
    }
    int[] range = GameState.shapeWidth(index);
    int beginX = obj.tileX - range[0] / 2;
    while (range[0] > 0) {
      markCells(beginX, obj.tileY - 1, owner);
      beginX++;
      range[0]--;
    }
    return true;
  }

  /**
   * Checks the owner byte (bits 8 to 15) of tile (x, y) and of the tile below it; positions
   * outside cellMap count as free.
   */
  private static boolean cellsFree(int x, int y) {
    for (int i = 0; i < 2; i++) {
      int index;
      if ((index = (y + i) * GameState.mapStride + x) >= 0 && index < GameState.cellMap.length
          && (GameState.cellMap[index] >> 8 & 0xff) != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Keeps the low terrain byte and stores the owner id above it, plus bit 128: owner 3 on a cell
   * holding 5 gives 5 | 0x300 | 0x80.
   */
  private static void markCells(int x, int y, int owner) {
    for (int i = 0; i < 2; i++) {
      int index;
      if ((index = (y + i) * GameState.mapStride + x) >= 0 && index < GameState.cellMap.length) {
        GameState.cellMap[index] &= 0xff;
        GameState.cellMap[index] |= (owner << 8) + 128;
        if (GameState.cellMap[index] < 0) {
          System.out.println("x");
        }
      }
    }
  }

  /**
   * The owner id goes back on the free list once, when it belongs to this slot and is not already
   * at the head, because one id marks several cells. With an empty list it is also linked after
   * lastFreed. Each cell in range keeps only its low seven bits.
   */
  private static void unmarkCells(int x, int y, int unitSlot) {
    for (int i = 0; i < 2; i++) {
      int index;
      if ((index = (y + i) * GameState.mapStride + x) >= 0 && index < GameState.cellMap.length) {
        int markId = GameState.cellMap[index] >> 8;
        if (slotOwner[markId] == unitSlot) {
          int top;
          if ((top = freeNext[0]) != markId) {
            if (top == 0) {
              freeNext[lastFreed] = markId;
            }
            freeNext[0] = markId;
            freeNext[markId] = top;
            slotOwner[markId] = -1;
          }
        }
        GameState.cellMap[index] &= 127;
      }
    }
  }

  /**
   * Mirrors reserveCells with the same index, so the same cells are cleared.
   */
  public static void releaseCells(GameUnit obj, int index) {
    if (index < 0) {
      unmarkCells(obj.tileX - 1, obj.tileY - 1, obj.slot);
      unmarkCells(obj.tileX, obj.tileY - 1, obj.slot);
      return;
    }
    int[] range = GameState.shapeWidth(index);
    int beginX = obj.tileX - range[0] / 2;
    while (range[0] > 0) {
      unmarkCells(beginX, obj.tileY - 1, obj.slot);
      beginX++;
      range[0]--;
    }
  }

  /** Keeps the list of spans inside the horizontal view and wakes their units */
  private static void updateVisibleSpans() {
    // Works on x first. New spans join from the right edge in table order and from the left edge
    // in sortedSpans order, spans past either edge leave, and the remaining spans that also
    // overlap on y are made visible.
    viewRight = (viewLeft = GameState.cameraX) + GameState.VIEW_WIDTH;
    while (activeStart < spanCount && sortedSpans[(activeStart << 1) + 1] >= viewLeft) {
      visibleSpans[visibleTotal++] = sortedSpans[activeStart << 1];
      activeStart++;
    }
    while (nextIndex < spanCount && spans[nextIndex << 2] <= viewRight) {
      visibleSpans[visibleTotal++] = nextIndex;
      nextIndex++;
    }
    for (int i = 0; i < visibleTotal; i++) {
      int base = visibleSpans[i] << 2;
      short left = spans[base];
      // A leaving span steps back the cursor for the side it left from, so it can come in again
      // later, and its unit, if any, is hidden with visibility bit 0.
      if (left + spans[base + 2] < viewLeft || left > viewRight) {
        if (left > viewRight) {
          nextIndex--;
        } else {
          activeStart--;
        }
        short objIndex;
        if ((objIndex = slotMap[base >> 2]) != -1) {
          objects[objIndex].visibility |= 1;
        }
        for (int k = i; k < visibleTotal; k++) {
          visibleSpans[k] = visibleSpans[k + 1];
        }
        i--;
        visibleTotal--;
      }
    }
    for (short i = 0; i < visibleTotal; i++) {
      short span = visibleSpans[i];
      int base = span << 2;
      if (GameUtils.spansOverlap(spans[base + 1], spans[base + 3], GameState.cameraY, GameState.VIEW_HEIGHT)) {
        GameUnit obj;
        if (slotMap[span] == -1) {
          // Table units are created on demand the first time their span comes into view.
          obj = allocate(span, true);
        } else {
          obj = objects[slotMap[span]];
        }
        obj.dirty = true;
        obj.visibleNow = true;
        obj.visibility &= 0xfe;
      }
    }
  }

  /**
   * -1 leaves any stored value in place.
   */
  private void setExtra(int val) {
    if (val != -1) {
      if (this.extra == null) {
        this.extra = new byte[4];
      }
      GameUtils.writeInt(this.extra, 0, val);
    }
  }

  /**
   * Returns -1 when nothing has been stored.
   */
  final int readExtra() {
    if (this.extra == null) {
      return -1;
    }
    return GameUtils.readInt(this.extra, 0);
  }

  public static void spawn(int x, int y, int ownerId, int targetId, int shape, int direction, int kindBit,
      String name, String subLabel, int position) {
    if (objects == null) {
      return;
    }
    // Kind 256 builds a placed object from GameState.unitInfo. Direction 8 faces left and 2 faces
    // right, the type comes from info[4], type 4 reserves the shape's cells, message 18 announces
    // the object, and bit 17 routes its drawing through GameState.drawUnit.
    short kind = (short) (1 << kindBit);
    if (256 == kind) {
      int[] info = GameState.unitInfo(shape);
      GameUnit unit;
      (unit = allocate(32547, false)).moveDir = (byte) direction;
      if (direction == 8) {
        unit.moveDir = 1;
      } else if (direction == 2) {
        unit.moveDir = 4;
      }
      unit.syncMoveFlag();
      unit.setFrame(0, true);
      unit.type = (byte) info[4];
      unit.kind = 256;
      unit.ownerId = ownerId;
      unit.setPosition(x, y);
      GameState.placeUnit(x, y, info, unit.hasBits(1), true);
      if (unit.type == 4) {
        reserveCells(unit, shape);
      } else {
        updateIndices = new short[updateIndices.length + 1];
      }
      Packet packet;
      (packet = EventDispatcher.newPacket(true, info[0])).writeByte(18);
      packet.writeInt(info[0]);
      packet.writeShort(ownerId);
      packet.writeByte(direction);
      packet.writeShort(shape);
      EventDispatcher.enqueue(1, info[0], 0, packet.toBytes());
      unit.addBits(1 << 17);
      GameState.registerUnit(ownerId, shape, targetId);
      // && binds tighter than ||, so this leaves mode 13 with submode 2, or any mode with submode
      // 3.
      if (GameState.mode == 13 && GameState.subMode == 2 || 3 == GameState.subMode) {
        GameState.setMode(0, 0);
      }
      return;
    }
    GameUnit unit;
    (unit = allocate(targetId != -2 && kind != 16 ? 61120 : -1, false)).type = 4;
    unit.kind = kind;
    unit.ownerId = ownerId;
    unit.name = name;
    unit.subLabel = subLabel;
    unit.color = 16777215;
    unit.variant = 0;
    unit.moveDir = (byte) direction;
    // Positions snap to tile corners: (37, 21) becomes (32, 16).
    int cellX = x & 0xfff0;
    int cellY = y & 0xfff8;
    unit.setPosition(cellX, cellY);
    boolean notify = false;
    // Kinds other than 16 need a free 2 by 2 block, or the unit is discarded. Kind 16 starts
    // hidden and is flagged for message 6.
    if (unit.kind != 16) {
      if (!reserveCells(unit, -1)) {
        freeSlot(unit);
        return;
      }
    } else {
      unit.visibility = 1;
      notify = true;
    }
    if (unit.kind == 1) {
      GameState.clearSelection();
      GameState.select(unit);
    } else if (targetId == -2) {
      // plain area: its bounds come from the span table
      unit.sprite = new Animation();
      unit.sprite.animId = -2;
      unit.sprite.header = new byte[8];
      int base;
      if ((base = shape << 2) + 3 < spans.length && base >= 0) {
        Animation box = unit.sprite;
        int left = spans[base] - cellX;
        int top = spans[base + 1] - cellY;
        short width = spans[base + 2];
        short height = spans[base + 3];
        GameUtils.writeShort(box.header, 0, left);
        GameUtils.writeShort(box.header, 2, top);
        GameUtils.writeShort(box.header, 4, width);
        GameUtils.writeShort(box.header, 6, height);
      }
      return;
    }
    // Kinds 1, 4 and 8 keep the target and position in recordShadow for a later message 6, and
    // send one now only when they are within one view size of the player.
    if (unit.hasFlag(13)) {
      unit.recordShadow = new byte[5];
      GameUtils.writeInt(unit.recordShadow, 0, targetId);
      GameUtils.writeByte(unit.recordShadow, 4, position);
      notify = Math.abs(GameState.player.x - cellX) < GameState.VIEW_WIDTH
          && Math.abs(GameState.player.y - cellY) < GameState.VIEW_HEIGHT;
    }
    if (notify) {
      Packet packet;
      (packet = EventDispatcher.newPacket(true, targetId)).writeByte(6);
      packet.writeShort(ownerId);
      packet.writeInt(unit.uid);
      packet.writeInt(targetId);
      packet.writeByte(position);
      packet.writeInt(shape);
      EventDispatcher.enqueue(1, targetId, position, packet.toBytes());
    }
  }

  /**
   * Units other than kinds 32 and 128 drop recordShadow. Kind 16 becomes visible and reserves its
   * block, kinds 32 and 64 follow Player flag bit 2, and other kinds become visible.
   */
  public final void refreshVisibility() {
    if (!hasFlag(160)) {
      recordShadow = null;
    }
    if (hasFlag(16)) {
      visibility = 0;
      reserveCells(this, -1);
      return;
    }
    if (hasFlag(96)) {
      visibility = Player.hasFlagBit(2) ? (byte) 0 : (byte) 1;
      return;
    }
    visibility = 0;
  }

  /**
   * Shows or hides kind 32 units according to Player flag bit 2, along with their followers linked
   * through chainPrev when bit 256 is set.
   */
  public static void applyVisibilityMode() {
    if (objects == null) {
      return;
    }
    boolean shown = Player.hasFlagBit(2);
    for (int i = 1; i < objects.length; i++) {
      GameUnit unit;
      if ((unit = objects[i]).slot != -1 && unit.kind == 32) {
        unit.visibility = shown ? (byte) 0 : (byte) 1;
        if (unit.chainPrev != null && unit.hasBits(256)) {
          unit.chainPrev.visibility = shown ? (byte) 0 : (byte) 1;
        }
      }
    }
  }

  /** Sends the first pending record change of a visible avatar */
  public static void flushRecordChanges() {
    // Handles at most one unit per call, then queues an event of type 4, so changes go out one at
    // a time.
    if (objects == null) {
      return;
    }
    applyVisibilityMode();
    if (!Player.hasFlagBit(2)) {
      return;
    }
    boolean sent = false;
    for (int i = 1; i < objects.length; i++) {
      GameUnit unit;
      if ((unit = objects[i]).slot != -1 && unit.kind == 32 && unit.visibility == 0) {
        boolean changed;
        if (unit.recordShadow != null && unit.record != null) {
          int k = 0;
          while (true) {
            if (k >= 20) {
              changed = false;
              break;
            }
            if (unit.recordShadow[k] != unit.record[k]) {
              changed = true;
              break;
            }
            k++;
          }
        } else {
          changed = false;
        }
        if (changed) {
          short current = GameUtils.readShort(unit.record, 18);
          short shadow = GameUtils.readShort(unit.recordShadow, 18);
          // A morph difference is replayed by putting the shadow morph into the record and then
          // setting the current morph back, so setRecordField sees a change and updates the
          // shadow.
          if (current != shadow) {
            GameUtils.writeShort(unit.record, 18, shadow);
            unit.setRecordField(unit.ownerId, (byte) 18, current, false);
          } else if (shadow == -1) {
            byte skin;
            if ((skin = unit.recordShadow[16]) == -1) {
              unit.applyRecord(unit.ownerId, unit.record, false, -1);
            } else {
              short outfit = GameUtils.readShort(unit.record, 1);
              int hat = unit.recordByte(3);
              int parts = GameUtils.readInt(unit.record, 4);
              int mount = unit.recordByte(17);
              unit.setRecordField(unit.ownerId, (byte) 1, outfit, false);
              unit.setRecordField(unit.ownerId, (byte) 3, hat, false);
              unit.setRecordField(unit.ownerId, (byte) 4, parts, false);
              unit.setRecordField(unit.ownerId, (byte) 17, mount, false);
            }
          } else {
            // Otherwise the shadow simply takes a copy of the record.
            System.arraycopy(unit.record, 0, unit.recordShadow, 0, 20);
          }
          // A visible follower still holding a target other than 61120 sends its message 6 now,
          // then drops the target.
          if (unit.chainPrev != null && unit.chainPrev.visibility == 0 && unit.hasBits(256)
              && unit.chainPrev.recordShadow != null) {
            int target;
            if ((target = GameUtils.readInt(unit.chainPrev.recordShadow, 0)) != 61120) {
              byte position = unit.chainPrev.recordShadow[4];
              Packet packet;
              (packet = EventDispatcher.newPacket(true, target)).writeByte(6);
              packet.writeShort(unit.chainPrev.ownerId);
              packet.writeInt(unit.chainPrev.uid);
              packet.writeInt(target);
              packet.writeByte(position);
              packet.writeInt(0);
              EventDispatcher.enqueue(1, target, position, packet.toBytes());
            }
            unit.chainPrev.recordShadow = null;
          }
          sent = true;
          break;
        }
      }
    }
    if (sent) {
      EventDispatcher.enqueue(4, -1, 0, EventDispatcher.newPacket(true, -1).toBytes());
    }
  }

  /**
   * Creates a kind 32 unit from a 20-byte record. When Player flag bit 2 is set, the record's
   * morph becomes 61120 and is copied to the shadow, then the real morph is set through
   * setRecordField so that the change builds its images. Otherwise the shadow is filled with -1
   * and the unit is hidden, leaving the differences for flushRecordChanges.
   */
  public static void spawnAvatar(int x, int y, String name, int color, String subLabel, int ownerId, long serial,
      int direction, byte[] data, boolean selected, int extra) {
    if (objects == null) {
      return;
    }
    GameUnit unit;
    (unit = allocate(61120, false)).initSlots(null);
    unit.type = 4;
    unit.kind = 32;
    unit.ownerId = ownerId;
    unit.serial = serial;
    unit.name = name.trim();
    unit.color = color;
    unit.subLabel = subLabel;
    unit.setPosition(x, y);
    unit.record = new byte[20];
    System.arraycopy(data, 0, unit.record, 0, Math.min(data.length, unit.record.length));
    int morph = GameUtils.readShort(unit.record, 18) & 0xffff;
    unit.recordShadow = new byte[20];
    if (Player.hasFlagBit(2)) {
      GameUtils.writeShort(unit.record, 18, 61120);
      System.arraycopy(unit.record, 0, unit.recordShadow, 0, 20);
      unit.setRecordField(ownerId, (byte) 18, morph, false);
    } else {
      GameUtils.fillBytes(unit.recordShadow, (byte) -1);
      GameUtils.writeShort(unit.recordShadow, 18, 61120);
      unit.visibility = 1;
    }
    // Bit 128 makes draw show the selection marker.
    if (selected) {
      unit.addBits(128);
    }
    unit.moveDir = (byte) direction;
    unit.stopMoving();
    // extra is stored only when Player.relinkIfMember returns false.
    if (!Player.relinkIfMember(serial)) {
      unit.setExtra(extra);
    }
  }

  /**
   * Releases the unit's block first. State 1 then clears visibility bit 1 and reserves the block
   * again; other states set bit 1 and leave the block free.
   */
  public static void setUnitBlocking(int ownerId, int state) {
    GameUnit unit;
    if ((unit = findByOwner(ownerId, 0)) != null) {
      releaseCells(unit, -1);
      if (state == 1) {
        unit.visibility &= 0xfd;
        reserveCells(unit, -1);
        return;
      }
      unit.visibility |= 2;
    }
  }

  /**
   * The player is not removed. Kinds 1, 4, 8 and 16 free their block, a follower clears its
   * leader's bit 256, a kind 32 unit with bit 256 takes its follower with it, and kind 256 frees
   * its shape cells.
   */
  public static void remove(int ownerId) {
    GameUnit unit;
    if ((unit = findByOwner(ownerId, 0)) != null && unit != GameState.player) {
      if (unit.hasFlag(29)) {
        releaseCells(unit, -1);
      } else if (unit.kind == 64) {
        if (unit.leader != null) {
          unit.leader.clearBits(256);
          Player.relinkIfMember(unit.leader.serial);
        }
      } else if (unit.kind == 32) {
        if (unit.hasBits(256)) {
          unit.clearBits(256);
          GameUnit pet;
          if ((pet = findBySerial(unit.parentSerial, 64)) != null) {
            freeSlot(pet);
          }
        }
      } else if (unit.kind == 256) {
        releaseCells(unit, GameState.getShape(unit.ownerId));
      }
      freeSlot(unit);
    }
  }

  /**
   * Derives all the grid values: (100, 50) with type 4 gives tile (6, 6), half-tile (12, 12) and
   * depthKey 50 + 16384 = 16434.
   */
  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
    this.depthKey = this.y + (this.type << 12);
    this.tileX = (short) (this.x >> 4);
    this.tileY = (short) (this.y >> 3);
    this.cellX = (short) (this.x >> 3);
    this.cellY = (short) (this.y >> 2);
  }

  /**
   * Returns the direction moved (positive), -2 when the move was abandoned or timed out, or
   * another value when the path ended; in that last case moving is cleared without changing the
   * pose.
   */
  public final int stepPath() {
    pathBuffer[1] = -1;
    pathBuffer[0] = -1;
    GameState.buildDirections(this.tileX, this.tileY, pathBuffer);
    // After MAX_TICKS calls, the unit jumps straight to its target tile.
    if (++this.pathSteps > MAX_TICKS) {
      this.moving = false;
      setPosition(this.gridX << 4, this.gridY << 3);
      stopMoving();
      return -2;
    }

    byte move;
    if ((move = GameState.findStep(this, pathBuffer, this.gridX, this.gridY, pathDir)) > 0) {
      this.moveDir = move;
      setDirection(this.moveDir);
      resumeIdle();
      setPosition(this.x + this.offsetX,
          this.y + this.offsetY);
    } else if (move == -2) {
      abortMove();
    } else {
      this.moving = false;
    }
    return move;
  }

  public final void abortMove() {
    this.moving = false;
    stopMoving();
  }

  /**
   * Ids 1 to 63 are chained with 0 as the terminator, so 63 owners fit at once.
   */
  public static void initCellOwners() {
    slotOwner = new int[64];
    freeNext = new int[64];
    for (int i = 0; i < 63; i++) {
      freeNext[i] = i + 1;
      slotOwner[i] = -1;
    }
    freeNext[63] = 0;
  }

  /**
   * Returns -1 when no id is left, and remembers the id that emptied the list for unmarkCells.
   */
  private static int allocCellOwner(int unitSlot) {
    if (freeNext[0] == 0) {
      return -1;
    }
    int id = freeNext[0];
    freeNext[0] = freeNext[id];
    if (freeNext[0] == 0) {
      lastFreed = id;
    }
    slotOwner[id] = unitSlot;
    return id;
  }

  /**
   * Negative ids map to 0.
   */
  public static int getSlotOwner(int markId) {
    if (markId < 0) {
      return 0;
    }
    return slotOwner[markId];
  }

  public final void clearPending() {
    if (pendingMoves != null) {
      pendingMoves.removeAllElements();
      pendingMoves = null;
    }
  }

  /**
   * Packet order is an owner int, then x and y shorts; for an unknown owner the coordinates are
   * left unread.
   */
  public static void queueMove(Packet packet, boolean unused) {
    int ownerId;
    GameUnit unit;
    if ((unit = findByOwner(ownerId = packet.readInt(), 0)) != null) {
      if (unit.pendingMoves == null) {
        unit.pendingMoves = new Vector();
      }
      unit.pendingMoves.addElement(new short[]{packet.readShort(), packet.readShort()});
    }
  }

  /**
   * The player matches on ownerId alone. Other units also need a matching uid, unless uid is 0 or
   * below. Negative owner ids find nothing.
   */
  public static GameUnit findByOwner(int ownerId, int uid) {
    if (ownerId < 0) {
      return null;
    }
    if (objects == null) {
      return null;
    }
    if (objects[0] != null && objects[0].ownerId != ownerId) {
      for (int i = 1; i < objects.length; i++) {
        GameUnit unit;
        if ((unit = objects[i]).slot != -1 && unit.ownerId == ownerId && (uid <= 0 || unit.uid == uid)) {
          return unit;
        }
      }
      return null;
    }
    return objects[0];
  }

  /**
   * Serial 0 finds nothing and kind -1 matches any kind; the player is returned on a serial match
   * without a kind check.
   */
  public static GameUnit findBySerial(long serial, int kind) {
    if (objects != null && serial != 0L) {
      if (objects[0] != null && objects[0].serial != serial) {
        for (int i = 1; i < objects.length; i++) {
          GameUnit unit;
          if ((unit = objects[i]).slot != -1 && unit.serial == serial && (kind == -1 || unit.kind == kind)) {
            return unit;
          }
        }
        return null;
      }
      return objects[0];
    }
    return null;
  }

  /**
   * Searches pooled units other than the player.
   */
  public static GameUnit findByName(String name, int kind) {
    if (objects == null) {
      return null;
    }
    for (int i = 1; i < objects.length; i++) {
      GameUnit unit;
      if ((unit = objects[i]).slot != -1 && unit.name != null && unit.name.equals(name) && unit.kind == kind) {
        return unit;
      }
    }
    return null;
  }

  /**
   * Collects kind 1 units other than the player; objects must already be set.
   */
  public static Vector listPlayers() {
    Vector vector = new Vector();
    for (int i = 1; i < objects.length; i++) {
      if (objects[i].slot != -1 && objects[i].kind == 1) {
        vector.addElement(objects[i]);
      }
    }
    return vector;
  }

  /** Attaches this unit, and the pets that hang on it, behind a leader */
  public final void linkLeader(GameUnit leader) {
    // Walks down the chain. Each unit is placed one pixel above its leader, its history ring is
    // reset, and it stops. If the unit has a follower (bit 256), found by parentSerial, that
    // follower is linked behind it next, unless the follower has bit 256 itself.
    GameUnit unit = this;
    while (true) {
      unit.leader = leader;
      leader.chainPrev = unit;
      unit.pathWrite = 0;
      unit.pathRead = 0;

      if (unit.history == null) {
        unit.history = new byte[MAX_HISTORY * 5];
      }
      unit.setPosition(leader.x, leader.y - 1);
      unit.stopMoving();
      // The view goes with the player to its leader.
      if (unit == GameState.player) {
        GameState.resetView();
      }

      GameUnit pet;
      if (!unit.hasBits(1 << 8) || (pet = findBySerial(unit.parentSerial, 64)) == null) {
        return;
      }
      if (pet.hasBits(1 << 8)) {
        return;
      }
      leader = unit;
      unit = pet;
    }
  }

  /**
   * A unit with bit 256 clears its follower's chainPrev instead of its own.
   */
  public final void unlinkLeader() {
    this.leader = null;
    if (!this.hasBits(1 << 8)) {
      this.chainPrev = null;
      return;
    }
    if (this.chainPrev != null) {
      this.chainPrev.chainPrev = null;
    }
  }

  /** Replays the leader's recorded positions with a delay */
  public final boolean followLeader() {
    // While the leader moves (bit 13 clear), each call records the leader's position and direction
    // in the ring and may replay an older entry, so the follower trails by a number of frames.
    // Returns true whenever there is a leader, which keeps processPendingMove from walking the
    // unit's own path.
    if (this.leader != null) {
      if (!this.leader.hasBits(1 << 13)) {
        if (++this.pathWrite >= MAX_HISTORY) {
          this.pathWrite = 0;
        }
        int pos = this.pathWrite * 5;
        GameUtils.writeShort(this.history, pos, this.leader.x);
        GameUtils.writeShort(this.history, pos + 2, this.leader.y - 1);
        this.history[(pos + 4)] = this.leader.moveDir;

        int followDistance;
        int yTolerance;
        if (this.leader.sprite != null) {
          // The follow distance is half the sum of both widths: widths 40 and 30 give 35, and with
          // stepSpeed 4 the follower waits until 8 entries are buffered.
          followDistance = this.sprite.getHeaderValue(4) + this.leader.sprite.getHeaderValue(4) >> 1;
          yTolerance = this.leader.sprite.getHeaderValue(6) / 3;
        } else {
          followDistance = this.sprite.getHeaderValue(4) + 30 >> 1;
          yTolerance = 15;
        }
        if ((yTolerance == 0) || (followDistance == 0)) {
          new StringBuffer().append("FATAL ERROR for FOLLWING of: ").append(this.leader.recordShadow)
              .append("  son is: ").append(this.recordShadow).append("  CHECK KZONE!!!").toString();
        }
        // Counts entries between read and write, wrapping at MAX_HISTORY: write 3 and read 38 give
        // 40 - 38 + 3 = 5.
        int gap = this.pathWrite >= this.pathRead ? this.pathWrite - this.pathRead
            : MAX_HISTORY - this.pathRead + this.pathWrite;
        boolean yDiff = Math.abs(this.y - this.leader.y) >= yTolerance;
        int xDiff = Math.abs(this.x - this.leader.x);
        // The follower holds still while the lag is short and the y gap is under the tolerance (a
        // third of the leader's height, or 15 without a leader sprite); otherwise it replays the
        // next entry.
        if ((gap < followDistance / this.stepSpeed) && (!yDiff)) {
          stopMoving();
        } else {
          if (++this.pathRead >= MAX_HISTORY) {
            this.pathRead = 0;
          }
          int lastPos = this.pathRead * 5;
          setPosition(GameUtils.readShort(this.history, lastPos),
              GameUtils.readShort(this.history, lastPos + 2));
          this.moveDir = this.history[(lastPos + 4)];
          resumeIdle();
        }
        return true;
      }
      stopMoving();
      return true;
    }
    return false;
  }

  /** Reads a bitmask of changed record fields followed by their values */
  private static void applyRecordUpdate(GameUnit unit, Packet packet) {
    // The mask is size bytes, lowest byte first. Bit 0 reads a short for field 1, bit 2 an int for
    // field 4, and any other bit i a byte for field i + 2, e.g. bit 15 for mount field 17. Values
    // are read even with a null unit, so the packet stays aligned.
    byte size = packet.readByte();
    long mask = 0L;
    for (int i = 0; i < size; i++) {
      mask |= (long) ((packet.readByte() & 0xff) << (i << 3));
    }
    for (int i = 0; i < size << 3; i++) {
      if ((mask & 1L << i) > 0L) {
        int value;
        int field;
        if (i == 0) {
          value = packet.readShort();
          field = 1;
        } else if (i == 2) {
          value = packet.readInt();
          field = 4;
        } else {
          field = i + 2;
          value = packet.readByte() & 0xff;
        }
        if (unit != null) {
          unit.setRecordField(unit.ownerId, (byte) field, value, false);
        }
      }
    }
  }

  /**
   * Replaces the overlay with a non-looping effect starting at frame 3, so draw drops it once it
   * ends.
   */
  public final void showEffect() {
    overlay = GameState.createEffect(26813, 3, overlay, false);
    overlay.clearBits(16);
    overlay.setFrame(3, true);
  }

  /** Applies a stats packet to the player or to another unit */
  public static void applyStats(int ownerId, int[] stats, Packet packet) {
    // The mask is read as in applyRecordUpdate. For another unit, fields below 28 and fields 37
    // and 38 go into stats when an array is given, and the rest update the unit. Values are
    // consumed even without a unit, as long as a stats array is given, because later fields follow
    // in the same packet.
    if (GameState.player == null) {
      return;
    }
    byte size = packet.readByte();
    long mask = 0L;
    for (int i = 0; i < size; i++) {
      mask |= (long) (packet.readByte() & 0xff) << (i << 3);
    }
    if (GameState.player.ownerId != ownerId) {
      GameUnit unit;
      if ((unit = findByOwner(ownerId, 0)) == null && stats == null) {
        return;
      }
      for (int i = 0; i < 64; i++) {
        if ((mask & 1L << i) != 0L) {
          if (i < 28) {
            int value = packet.readInt();
            if (stats != null) {
              stats[i] = value;
            }
          } else if (i == 28) {
            packet.readLong();
          } else if (i == 30) {
            int value = packet.readInt();
            if (unit != null) {
              if (value > 0) {
                unit.addBits(128);
              } else {
                unit.clearBits(128);
              }
            }
          } else if (i == 31) {
            applyRecordUpdate(unit, packet);
          } else if (i == 32) {
            short mount = (short) (packet.readByte() & 0xff);
            if (unit != null) {
              unit.setRecordField(unit.ownerId, (byte) 17, mount, false);
            }
          } else if (i == 34) {
            short morph = packet.readShort();
            if (unit != null) {
              unit.setRecordField(unit.ownerId, (byte) 18, morph, false);
            }
          } else if (i == 36) {
            int extra = packet.readInt();
            if (unit != null) {
              unit.setExtra(extra);
            }
          } else if (i == 33) {
            short colorIndex = packet.readShort();
            String label = packet.readString();
            if (unit != null) {
              unit.color = ColorPalette.fromIndex(colorIndex);
              unit.subLabel = label;
            }
          } else if (i != 37 && i != 38) {
            if (i < 39 || i > 41) {
              if (i == 35 || i == 42) {
                packet.readByte();
              }
            } else {
              packet.readString();
            }
          } else {
            byte value = packet.readByte();
            if (stats != null) {
              stats[i] = value;
            }
          }
        }
      }
      return;
    }
    // For the player, each field calls the matching handler on GameState.player or Player.
    for (int i = 0; i < 64; i++) {
      if ((mask & 1L << i) != 0L) {
        if (i < 28) {
          GameState.player.onStatChanged(i, packet.readInt());
        } else if (i == 28) {
          // A negative value closes screen 92 if it is open and its message time matches the
          // stored key; the value is stored either way.
          long tracked;
          Screen screen;
          if ((tracked = packet.readLong()) < 0L && Player.pendingKey >= 0L
              && (screen = MenuBuilder.findScreen(92)).active
              && ((Record) screen.getScript()).getMessageTime() == Player.pendingKey) {
            MenuBuilder.closeScreen();
          }
          Player.pendingKey = tracked;
        } else if (i == 29) {
          Player.readPetUpdate(packet);
        } else if (i == 30) {
          packet.readInt();
        } else if (i == 31) {
          applyRecordUpdate(GameState.player, packet);
        } else if (i == 32) {
          GameState.player.setRecordField(GameState.player.ownerId, (byte) 17, (short) (packet.readByte() & 0xff),
              false);
        } else if (i == 34) {
          GameState.player.setRecordField(GameState.player.ownerId, (byte) 18, packet.readShort(), false);
        } else if (i == 35) {
          Player.mode = packet.readByte();
        } else if (i == 33) {
          GameState.player.color = ColorPalette.fromIndex(packet.readShort());
          GameState.player.subLabel = packet.readString();
          Screen screen;
          // Refreshes screen 29 if it is open.
          if ((screen = MenuBuilder.findScreen(29)).active) {
            screen.setText(193, GameState.player.subLabel);
            screen.setColor(195, GameState.player.color);
          }
        } else if (i != 37 && i != 38) {
          if (i == 39) {
            Player.title = packet.readString();
          } else if (i == 40) {
            Player.subtitle = packet.readString();
          } else if (i == 41) {
            Player.footer = packet.readString();
          } else if (i == 42) {
            GameState.player.onStatChanged(i, packet.readByte());
          }
        } else {
          GameState.player.onStatChanged(i, packet.readByte());
        }
      }
    }
  }

  /**
   * Returns 0xFFFF00 by default, 0xFFFFFF for kind 1, 0xFF0000 for kind 4, 0xFF8000 for kind 128
   * and 0x00FF00 for kind 16.
   */
  public static int colorForKind(short kind) {
    int color = 16776960;
    if (kind == 1) {
      color = 16777215;
    } else if (kind == 4) {
      color = 16711680;
    } else if (kind == 128) {
      color = 16744448;
    } else if (kind == 16) {
      color = 65280;
    }
    return color;
  }

  /** Creates a pet following the avatar with the given serial */
  public static void spawnPet(String name, int ownerId, int targetId, long serial, long leaderSerial, int position) {
    // Needs a kind 32 leader with leaderSerial, and frees any old follower first. Leader and
    // follower point at each other's serials through parentSerial, and bit 256 marks the leader.
    if (objects == null) {
      return;
    }
    GameUnit owner;
    if ((owner = findBySerial(leaderSerial, 32)) != null) {
      GameUnit oldPet;
      if (owner.hasBits(256) && (oldPet = findBySerial(owner.parentSerial, 64)) != null) {
        freeSlot(oldPet);
        owner.clearBits(256);
      }
      GameUnit pet;
      (pet = allocate(61120, false)).type = 4;
      pet.kind = 64;
      pet.ownerId = ownerId;
      pet.serial = serial;
      pet.name = name;
      owner.addBits(256);
      owner.parentSerial = serial;
      pet.linkLeader(owner);
      pet.parentSerial = leaderSerial;
      // The player's follower is kept in Player.petUnit. Other followers stay hidden while Player
      // flag bit 2 is clear, keeping the target and position for later.
      if (owner == GameState.player) {
        Player.petUnit = pet;
      } else if (!Player.hasFlagBit(2)) {
        pet.visibility = 1;
        pet.recordShadow = new byte[5];
        GameUtils.writeInt(pet.recordShadow, 0, targetId);
        GameUtils.writeByte(pet.recordShadow, 4, position);
      }
      Player.relinkIfMember(pet.parentSerial);
      if (pet.visibility == 0) {
        Packet packet;
        (packet = EventDispatcher.newPacket(true, targetId)).writeByte(6);
        packet.writeShort(ownerId);
        packet.writeInt(pet.uid);
        packet.writeInt(targetId);
        packet.writeByte(position);
        packet.writeInt(0);
        EventDispatcher.enqueue(1, targetId, position, packet.toBytes());
      }
    }
  }

  /** Jumps avatars straight to their last queued position */
  public static void syncPositions() {
    // Covers kind 32 units with a queue, except those whose extra equals the party id while in a
    // party. A unit moving with an empty queue jumps to its target tile; otherwise it jumps to the
    // last queued position and the queue is emptied. A follower is then relinked at the new
    // position.
    for (int i = 1; i < objects.length; i++) {
      GameUnit habitant = objects[i];
      if (habitant.kind == 32 && habitant.slot != -1 && habitant.pendingMoves != null
          && (!Player.inParty() || habitant.readExtra() != Player.partyId)) {
        if (habitant.moving && habitant.pendingMoves.size() <= 0) {
          habitant.setPosition(habitant.gridX << 4, habitant.gridY << 3);
          habitant.abortMove();
        } else if (habitant.pendingMoves.size() > 0) {
          short[] movePosition = (short[]) habitant.pendingMoves
              .elementAt(habitant.pendingMoves.size() - 1);
          habitant.setPosition(movePosition[0], movePosition[1]);
          habitant.pendingMoves.removeAllElements();
        }
        GameUnit pet;
        if (habitant.hasBits(256) && (pet = habitant.chainPrev) != null && pet.kind == 64) {
          pet.linkLeader(habitant);
        }
      }
    }
  }

  /** Returns the first unit whose box contains the point */
  public static GameUnit pickAt(int px, int py, GameUnit[] units, boolean select, int phase) {
    // In phases 1 and 3 with select, bits 18 and 19 are first cleared on all units. A hit then
    // sets bit 18 in phase 1 or 3, and in phase 2 turns bit 18 into bit 19, so bit 19 marks a unit
    // hit in both phases. Without select, only kinds 1, 4, 8 and 16 are tested.
    if (units == null) {
      return null;
    }
    if (select && (phase == 1 || phase == 3)) {
      for (int i = 0; i < units.length; i++) {
        GameUnit unit;
        if ((unit = units[i]) != null) {
          unit.clearBits(786432);
        }
      }
    }
    for (int i = 0; i < units.length; i++) {
      GameUnit unit;
      if ((unit = units[i]) != null && unit.slot != -1 && (select || unit.hasFlag(29)) && unit.sprite != null) {
        int left = unit.sprite.getHeaderValue(0);
        int top = unit.sprite.getHeaderValue(2);
        int width = unit.sprite.getHeaderValue(4);
        int height = unit.sprite.getHeaderValue(6);
        if (GameUtils.isPointInRect(px, py, unit.x + left, unit.y + top, width, height)) {
          if (select) {
            if (phase == 2) {
              if (unit.hasBits(262144)) {
                unit.clearBits(262144);
                unit.addBits(524288);
              }
            } else if (phase == 1 || phase == 3) {
              unit.addBits(262144);
            }
          }
          // The first hit in array order wins.
          return unit;
        }
      }
    }
    return null;
  }
}
