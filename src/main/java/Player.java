/*
 * Keeps the local player's client-side state in static fields, so every Player instance shares one
 * copy: item slot tables, pets, party membership, invitation and asker lists, data items, a name
 * table and 43 stat values. Packet readers such as readSlots, readParty, readInvitations and
 * readPetUpdate fill this state from server data, and query helpers answer menu code from it. Each
 * frame, walkByKeys or processPendingMove moves the unit, lookAhead checks the map cell ahead, and
 * handleNode reacts to other units. Position reports are throttled by a countdown that ends in
 * sendPendingMove. clearState returns everything to its empty state, after which readSlots must
 * run before any helper that reads slotTables.
 */
import java.util.Vector;

public final class Player extends GameUnit {
   /**
    * Serial of the party leader; 0 means no leader and makes inParty false.
    */
   public static long currentId = 0L;
   /**
    * -1 means the player is in no party; canInvite and canAskToJoin test for values below 0.
    */
   public static int partyId = -1;
   /**
    * Holds at most 5 records because readParty stops adding at 5; moveLeaderToFront keeps the
    * leader at index 0.
    */
   public static Vector partyMembers = new Vector(5);
   public static Record[] invitations = null;
   public static int bonusX = 0;
   public static Record[] parties = null;
   public static int bonusY = 0;
   public static Vector askers = null;
   /**
    * Set by markAskersChanged and cleared whenever the asker list is reread, the leader changes or
    * the party is left.
    */
   public static boolean listDirty = false;
   /**
    * Unit to interact with when the current path ends; processPendingMove passes it to handleNode
    * and then clears it.
    */
   public static GameUnit pendingNode;
   /**
    * X of the last startMove target, used only to pick a left or right facing on arrival.
    */
   private static int targetX;
   public static String[] nameTable;
   public static Record[] dataItems;
   public static byte[] packedNames;
   /**
    * Last position sent to the server; -1 after clearState guarantees a difference, so the next
    * processPendingMove arms a send.
    */
   private static int savedX = -1;
   private static int savedY = -1;
   private static int savedId = -1;
   public static long pendingKey = -1L;
   public static String title = null;
   public static String subtitle = null;
   public static String footer = null;
   public static String message = null;
   public static GameUnit petUnit = null;
   public static int flagMask;
   /**
    * Sized 43 by clearState. Index 0 drives level-up handling, 22 to 26 refresh menus, 27 gates
    * battles, and 37 and 38 feed computeFlags.
    */
   public static int[] statValues;
   public static boolean locked = false;
   /**
    * Three tables. Table 0 is filtered by itemsByCategory, table 1 starts with 16 slots and feeds
    * findEquipped, countSlots and hasWornItem, and table 2 is returned for category 3.
    */
   public static Record[][] slotTables;
   /**
    * Pet records keyed by getStatsTime, each holding its GameUnit in value slot 2; it must be
    * assigned before any pet method runs.
    */
   public static Vector pets;
   public static Record selectedEntry = null;
   public static byte mode;
   public static boolean tablesReady = false;
   public static boolean hasWornItem = false;

   /**
    * Depends on pets having been assigned, since size() is called on it directly.
    */
   public static int petCount() {
      return pets.size();
   }

   /**
    * Removes only the first record whose id matches. Returning right after the removal keeps the
    * loop from running on the shifted Vector. The selection is dropped so it never points at a
    * removed pet.
    */
   public static void removePet(long id) {
      for(int i = 0; i < pets.size(); ++i) {
         Record entry;
         if ((entry = (Record)pets.elementAt(i)).getStatsTime() == id) {
            pets.removeElement(entry);
            if (entry == selectedEntry) {
               selectedEntry = null;
            }

            return;
         }
      }

   }

   /**
    * Drops the selection before sending command 1803, so a later readPetUpdate sets it again.
    */
   public static void sendSummon(long id, int summon) {
      selectedEntry = null;
      Packet.sendCommand1803(id, summon);
   }

   /**
    * Field order on the wire is int owner, long pet serial, string name, one byte that is skipped,
    * long leader serial, int and byte. The last two are read inline, so Java's left-to-right
    * argument evaluation keeps them in stream order.
    */
   public static void readPet(Packet packet) {
      int ownerId = packet.readInt();
      long petSerial = packet.readLong();
      String name = packet.readString();
      packet.readByte();
      long leaderSerial = packet.readLong();
      spawnPet(name, ownerId, packet.readInt(), petSerial, leaderSerial, packet.readByte());
   }

   /**
    * Bit numbers count from 0, so bit 3 tests mask 8.
    */
   public static boolean hasFlagBit(int bit) {
      return (flagMask & 1 << bit) != 0;
   }

   public Player() {
      this.kind = 128;
   }

   /**
    * Resets every pet's unit. With clear false the records and their unit links stay in place, and
    * with clear true both are dropped.
    */
   public static void releasePets(boolean clear) {
      for(int i = 0; i < pets.size(); ++i) {
         Record entry = (Record)pets.elementAt(i);
         GameUnit unit;
         if ((unit = (GameUnit)entry.getValue(2)) != null) {
            unit.reset();
         }

         if (clear) {
            entry.setValue(2, null);
         }
      }

      if (clear) {
         pets.removeAllElements();
      }

   }

   /**
    * Pets are released before the selection and petUnit are cleared, and data items are released
    * one by one before the array is dropped. leaveParty runs before the menus are rebuilt, so the
    * party name text is already empty when the UI refreshes.
    */
   public final void clearState() {
      releasePets(true);
      selectedEntry = null;
      petUnit = null;
      packedNames = null;
      nameTable = null;
      if (dataItems != null) {
         for(int i = 0; i < dataItems.length; ++i) {
            dataItems[i].releaseAll();
         }

         dataItems = null;
      }

      // All three tables are null after this. Only readSlots recreates table 1, so findEquipped,
      // countSlots and itemsByCategory need a slot packet first.
      slotTables = new Record[3][];
      GameState.queue.removeAllElements();
      savedX = -1;
      savedY = -1;
      savedId = -1;
      pendingKey = -1L;
      title = null;
      subtitle = null;
      footer = null;
      message = null;
      // Zeroed stats make onStatChanged's previous > 0 test false for the first level value
      // received, so initial loading is not taken as a level-up.
      statValues = new int[43];
      mode = 0;
      pendingNode = null;
      targetX = 0;
      locked = false;
      GameState.paused = false;
      GameState.resetView();
      hasWornItem = false;
      GameState.ready = false;
      GameState.waiting.removeAllElements();
      leaveParty();
      GameState.dialogText = null;
      Screen screen;
      // The chat window stores an offset at short 47; two bytes past that offset in indexData is
      // the index of the text that is emptied.
      short offset = (screen = MenuBuilder.findScreen(MenuBuilder.CHAT_WINDOW)).getShort(47);
      short textIndex = GameUtils.readShort(screen.indexData, offset + 2);
      ResourceStore.texts[textIndex] = "";
      MenuBuilder.currentMode = 1;
      MenuBuilder.savedName = null;
      MenuBuilder.initWidgets();
      GameState.refreshUi();
      MenuBuilder.findScreen(MenuBuilder.QUEST_LOG).setOption(0);
      MenuBuilder.findScreen(59).setOption(0);
   }

   /**
    * Reads a table count byte. Each table carries a 1-based table byte, a size byte and an entry
    * count byte, and each entry an int of flags, a key byte, a presence byte and, when present,
    * the item fields. Entries for unknown tables or keys are still parsed, which keeps the stream
    * aligned. Tables only ever grow, and their old entries are copied across.
    */
   public static void readSlots(Packet packet) {
      int table;
      // Table 1 is created with 16 slots on the first call, so the loops over it below and in
      // other helpers never meet null.
      if (slotTables[1] == null) {
         slotTables[1] = new Record[16];
         tablesReady = true;
      }

      byte tableCount = packet.readByte();

      for(int i = 0; i < tableCount; ++i) {
         // Table byte 1 maps to index 0; a byte of 0 gives -1, which knownTable rejects.
         table = packet.readByte() - 1;
         byte size = packet.readByte();
         boolean knownTable = table >= 0 && table < slotTables.length;
         if (knownTable && (slotTables[table] == null || slotTables[table].length < size)) {
            // A size byte above 127 reads as negative; max keeps the array length from going below
            // 0.
            Record[] grown = new Record[Math.max(size, 0)];
            if (slotTables[table] != null) {
               for(int j = 0; j < slotTables[table].length; ++j) {
                  grown[j] = slotTables[table][j];
               }
            }

            slotTables[table] = grown;
         }

         byte petCount = packet.readByte();

         for(int j = 0; j < petCount; ++j) {
            Record slot;
            int flags = packet.readInt();
            byte key = packet.readByte();
            // Checked against the table after any growth, so keys up to the new size are accepted.
            boolean knownKey = knownTable && key >= 0 && key < slotTables[table].length;
            if (packet.readByte() == 1) {
               (slot = Record.createItem()).setId(key);
               Record.readItemFields(packet, slot, flags);
               if (knownKey) {
                  GameState.refreshItemPage(slot);
                  slotTables[table][key] = slot;
               }
            } else if (knownKey) {
               slotTables[table][key] = null;
            }
         }

         if (knownTable) {
            Record.updateAvailability(slotTables[table]);
            // An update to table 2 opens the data list unless the profile window is already shown.
            if (!MenuBuilder.hasScreen(MenuBuilder.PROFILE_WINDOW) && table == 2) {
               MenuBuilder.showDataList();
            }
         }
      }

      // an item is ready once its start has dropped to 20% of its offset
      for(table = 0; table < slotTables[1].length; ++table) {
         // Each non-matching slot resets the flag, and the first match sets it and stops, so the
         // flag ends true exactly when some slot matches. For example, sell 500 and buy 100 give
         // 500*20/100 = 100 >= 100, a match. Integer division truncates, so sell 499 gives 99,
         // which fails.
         if (slotTables[1][table] != null && slotTables[1][table].getSellPrice() * 20 / 100 >= slotTables[1][table].getBuyPrice()) {
            hasWornItem = true;
            break;
         }

         hasWornItem = false;
      }

      // Queued network entries of kind 601 are dropped once the slots have arrived.
      NetworkClient.removeByKind(601);
      MenuBuilder.refreshDisplay();
   }

   /**
    * Returns the first slot in table 1 with the given id, or null.
    */
   public static Record findEquipped(int id) {
      for(int i = 0; i < slotTables[1].length; ++i) {
         if (slotTables[1][i] != null && slotTables[1][i].getId() == id) {
            return slotTables[1][i];
         }
      }

      return null;
   }

   public static int countSlots() {
      int count = 0;

      for(int i = 0; i < slotTables[1].length; ++i) {
         if (slotTables[1][i] != null) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Categories 1, 11 and 5 return table 0 itself, 2 and 10 return table 1, and 3 returns table 2.
    * Those live arrays share state, so writes to them change it. Every other category builds a new
    * array filtered from table 0, and an unmatched category gives an empty one.
    */
   public static Record[] itemsByCategory(int category, boolean skipFull) {
      if (category != 1 && category != 11 && category != 5) {
         if (category != 2 && category != 10) {
            if (category == 3) {
               return slotTables[2];
            } else {
               Vector found = new Vector();
               if (category == 12) {
                  for(int i = 0; i < slotTables[1].length; ++i) {
                     Record slot;
                     if ((slot = slotTables[1][i]) != null) {
                        found.addElement(slot);
                     }
                  }
               }

               // Every branch tests the category first, so each call applies at most one filter to
               // each item.
               for(int i = 0; i < slotTables[0].length; ++i) {
                  Record item = slotTables[0][i];
                  if (category == 19 && item != null) {
                     if (item.hasFlags(64)) {
                        found.addElement(item);
                     }
                  } else if (category == 17 && item != null) {
                     if (item.hasFlags(8)) {
                        found.addElement(item);
                     }
                  } else if (category == 18 && item != null) {
                     if (item.hasFlags(16)) {
                        found.addElement(item);
                     }
                  } else if (item != null && category == 12) {
                     found.addElement(item);
                  } else if (item != null && category == 4 && (item.getKind() == 2 || item.getKind() == 4)) {
                     found.addElement(item);
                  } else if (item != null && category == 6 && item.isTradable()) {
                     // Only category 6 adds copies rather than the stored records.
                     found.addElement(Record.copy(item));
                  } else if (item != null && category == 7 && (item.getKind2() == 2 || item.getKind2() == 0)) {
                     found.addElement(item);
                  } else {
                     int code;
                     if (item != null && category == 9 && item.hasBits(4)) {
                        // With skipFull, items whose buy price equals their sell price are left
                        // out.
                        if (!skipFull || item.getBuyPrice() != item.getSellPrice()) {
                           found.addElement(item);
                        }
                     } else if (item != null && category == 13 && (item.getKind2() == 3 || item.getKind2() == 0)) {
                        found.addElement(item);
                     } else if (item != null && category == 14 && (code = item.getQuantity()) >= 4407000 && code <= 4407999) {
                        found.addElement(item);
                     }
                  }
               }

               Record[] result = new Record[found.size()];
               found.copyInto(result);
               return result;
            }
         } else if (skipFull) {
            Vector found = new Vector();

            for(int i = 0; i < slotTables[1].length; ++i) {
               Record slot;
               // Full slots become null holes rather than being removed, so each index still
               // matches its slot in table 1.
               if ((slot = slotTables[1][i]) != null && slot.getBuyPrice() == slot.getSellPrice()) {
                  slot = null;
               }

               found.addElement(slot);
            }

            Record[] result = new Record[found.size()];
            found.copyInto(result);
            return result;
         } else {
            return slotTables[1];
         }
      } else {
         return slotTables[0];
      }
   }

   /**
    * With a positive price and sharedFlag 1 the rate is (stat 22 + stat 23) / price; stats 300 and
    * 200 with price 7 give 71. Every result is capped at 9999, including the MAX_VALUE default.
    */
   public static int computeRate(Record item) {
      int rate = Integer.MAX_VALUE;
      if (item.getPrice() > 0) {
         if (Record.sharedFlag == 1) {
            rate = (statValues[22] + statValues[23]) / item.getPrice();
         }
      }

      return Math.min(rate, 9999);
   }

   public final void onStatChanged(int index, int value) {
      int previous = statValues[index];
      statValues[index] = value;
      if (index == 0) {
         // Only a rise from an earlier positive value counts. That triggers the effect, updates
         // this player's own party record, tells the server and shows the level text.
         if (previous > 0 && value > previous) {
            this.showEffect();
            tablesReady = true;
            setMemberLevel(this.serial, value);
            NetworkClient.sendLevelUp();
            MenuBuilder.showBytes((new ScrollPanel()).compileText(ResourceStore.getText(20) + value + ResourceStore.getText(128), -1), -1, false);
         }
      } else if (22 <= index && index <= 26) {
         MenuBuilder.refreshAll();
      } else if (42 == index && MenuBuilder.hasScreen(70)) {
         // When screen 70 is open on option 0, a change to stat 42 clears that screen's flag 0.
         if (MenuBuilder.findScreen(70).getSelectedOption() == 0) {
            MenuBuilder.setScreenFlag(70, 0, false);
         }
      }

   }

   /**
    * The index is 1-based into the block that starts at stat 22, so index 1 checks statValues[22].
    */
   public static boolean isMaxed(int index) {
      return statValues[index + 22 - 1] >= 99999999;
   }

   public final void walkByKeys() {
      // A non-leader member with no leader link does not walk.
      if (inParty() && !isLeader() && this.leader == null) {
         return;
      }

      if (!this.moving) {
         if (this.leader != null) {
            return;
         }

         boolean keyHeld;
         // 61780 tests for any walk key; the tests below run in order, so with several keys held
         // the first match sets the direction.
         if (!GameState.hasKey(61780)) {
            keyHeld = false;
         } else {
            if (GameState.hasKey(4112)) {
               this.moveDir = 1;
            } else if (GameState.hasKey(8256)) {
               this.moveDir = 4;
            } else if (GameState.hasKey(16388)) {
               this.moveDir = 8;
            } else {
               this.moveDir = 2;
            }

            this.resumeIdle();
            keyHeld = true;
         }

         if (keyHeld) {
            // The raw direction is set first so lookAhead reads the right neighbour. Its result
            // then replaces it with a turn around an obstacle or with 32.
            this.setDirection(moveDir);
            this.setDirection((byte)this.lookAhead(moveDir, false));
            this.setPosition(x + offsetX, y + offsetY);
            if (!GameState.movePending) {
               // The view scrolls with the step unless a move is already pending in GameState.
               GameState.scrollTo(offsetX, offsetY);
            }
         } else {
            this.stopMoving();
         }
      } else if (GameState.isWalkKeyHit()) {
         // A walk key pressed while on a path cancels it.
         this.abortMove();
      }

   }

   public final void reset() {
      super.reset();
      if (GameUnit.objects != null) {
         // Slot 0 of the shared objects array is cleared along with the unit.
         GameUnit.objects[0] = null;
      }

   }

   public final void processPendingMove() {
      if (!this.moving) {
         int fromX = x;
         int fromY = y;
         this.followLeader();
         // The view keeps the player in sight while it follows a leader.
         if (!GameState.movePending) {
            GameState.scrollTo(x - fromX, y - fromY);
         }
      } else {
         // A result of -2 is treated as arrival. The unit faces direction 1 when targetX lies to
         // its left, otherwise 4. A pending node is then handled with force true, so talk starts
         // without a key press.
         if (this.stepPath() == -2) {
            this.moveDir = (byte)(targetX < x ? 1 : 4);
            this.syncMoveFlag();
            this.setDirectionFrame(0);
            if (pendingNode != null) {
               handleNode(pendingNode, true);
               pendingNode = null;
            } else {
               this.lookAhead(this.moveDir, true);
            }
         }

         if (!GameState.movePending) {
            GameState.scrollTo(offsetX, offsetY);
         }
      }

      // A change of position arms a 100-call countdown only when none is running. Moves made
      // during the count therefore do not restart it, and the send happens on the 100th call after
      // the first change.
      if (savedX != GameState.player.x || savedY != GameState.player.y) {
         if (GameUnit.moveSendCountdown <= 0) {
            GameUnit.moveSendCountdown = 100;
         }
      }

      if (GameUnit.moveSendCountdown > 0) {
         --GameUnit.moveSendCountdown;
         if (GameUnit.moveSendCountdown == 0) {
            sendPendingMove();
            return;
         }
      }

   }

   public static void sendPendingMove() {
      // Sends position and direction followed by a zero short, then records what was sent.
      Packet packet = Packet.createUnitAction(GameState.player.x, GameState.player.y, GameState.player.moveDir);
      packet.writeShort(0);
      GameState.network.send(packet, false);
      refreshState();
   }

   public static void refreshState() {
      // The countdown goes to -1 so that only a new difference from these saved values arms it
      // again.
      savedX = GameState.player.x;
      savedY = GameState.player.y;
      GameUnit.moveSendCountdown = -1;
   }

   // looks at the cell ahead in the given direction and returns the direction to take
   private int lookAhead(byte direction, boolean force) {
      // Bits 1 and 4 (mask 5) are horizontal and bits 2 and 8 (mask 10) vertical; 1 looks at x-1
      // and 8 at y-1.
      int cell = 0;
      if ((direction & 5) != 0) {
         cell = GameUnit.readMap(tileX + (direction == 1 ? -1 : 1), tileY);
      } else if ((direction & 10) != 0) {
         cell = GameUnit.readMap(tileX, tileY + (direction == 8 ? -1 : 1));
      }

      int result = 0;
      // Bit 128 marks a cell held by an object. cell >> 8 gives a slot, which getSlotOwner and
      // slotMap resolve to the unit. That unit is handled and the move is blocked with 32.
      if ((cell & 128) != 0) {
         int owner = getSlotOwner(cell >> 8);
         handleNode(GameUnit.objects[GameUnit.slotMap[owner]], force);
         result = 32;
      } else if (cell > 0) {
         switch(cell) {
         case 3:
         case 6:
         case 9:
         case 12:
            // When the move shares no bit with the cell, slopeTurn picks a turn. For example, cell
            // 3 while moving 4 gives 4 & 3 = 0, so slopeTurn(4, 3) runs. A shared bit blocks the
            // move.
            if ((this.moveDir & cell) == 0) {
               result = slopeTurn(this.moveDir, cell);
            } else {
               result = 32;
            }
            break;
         case 16:
         case 32:
         case 64: {
            int turn = 32;
            int diagonal = -1;
            // For each direction, one side is checked before the other, and both the side cell and
            // the diagonal cell must read 0. Moving 1 with free cells above and above-left gives
            // 9.
            switch(this.moveDir) {
            case 1:
               if (GameUnit.readMap(this.tileX, this.tileY - 1) == 0 && GameUnit.readMap(this.tileX - 1, this.tileY - 1) == 0) {
                  diagonal = 9;
               } else if (GameUnit.readMap(this.tileX, this.tileY + 1) == 0 && GameUnit.readMap(this.tileX - 1, this.tileY + 1) == 0) {
                  diagonal = 3;
               }
               break;
            case 2:
               if (GameUnit.readMap(this.tileX - 1, this.tileY) == 0 && GameUnit.readMap(this.tileX - 1, this.tileY + 1) == 0) {
                  diagonal = 3;
               } else if (GameUnit.readMap(this.tileX + 1, this.tileY) == 0 && GameUnit.readMap(this.tileX + 1, this.tileY + 1) == 0) {
                  diagonal = 6;
               }
               break;
            case 4:
               if (GameUnit.readMap(this.tileX, this.tileY - 1) == 0 && GameUnit.readMap(this.tileX + 1, this.tileY - 1) == 0) {
                  diagonal = 12;
               } else if (GameUnit.readMap(this.tileX, this.tileY + 1) == 0 && GameUnit.readMap(this.tileX + 1, this.tileY + 1) == 0) {
                  diagonal = 6;
               }
               break;
            case 8:
               if (GameUnit.readMap(this.tileX - 1, this.tileY) == 0 && GameUnit.readMap(this.tileX - 1, this.tileY - 1) == 0) {
                  diagonal = 9;
               } else if (GameUnit.readMap(this.tileX + 1, this.tileY) == 0 && GameUnit.readMap(this.tileX + 1, this.tileY - 1) == 0) {
                  diagonal = 12;
               }
               break;
            default:
               break;
            }

            if (diagonal != -1) {
               this.setDirection((byte)diagonal);
               // After the diagonal is set, the target cell is taken from pixel position, with
               // cells 16 wide (>> 4) and 8 high (>> 3). If it is free the move goes diagonally.
               // Otherwise a target in the same row keeps the vertical part of the diagonal, one
               // in the same column keeps the horizontal part, and anything else stays blocked at
               // 32.
               int cellX = this.x + this.offsetX >> 4;
               int cellY = this.y + this.offsetY >> 3;
               if (GameUnit.readMap(cellX, cellY) == 0) {
                  turn = diagonal;
               } else if (this.tileY == cellY) {
                  turn = (diagonal & 2) != 0 ? 2 : 8;
               } else if (this.tileX == cellX) {
                  turn = (diagonal & 1) != 0 ? 1 : 4;
               }
            }

            result = turn;
            break;
         }
         default:
            break;
         }
      }

      return result;
   }

   /**
    * Tries one turn step and keeps it if it shares a bit with mask; otherwise it returns the
    * one-step turn back.
    */
   public static int slopeTurn(int direction, int mask) {
      int value;
      if (((value = GameState.turn(direction, 1)) & mask) != 0) {
         return value;
      } else {
         return GameState.turnBack(direction, 1);
      }
   }

   /**
    * A null list counts as 0 so menus can ask before any packet arrives.
    */
   public static int invitationCount() {
      return invitations == null ? 0 : invitations.length;
   }

   public static int partyCount() {
      return parties == null ? 0 : parties.length;
   }

   public static int askerCount() {
      return askers == null ? 0 : askers.size();
   }

   /**
    * Each entry is a long, a string and three bytes. The two bonus bytes are read only if the
    * packet has data left.
    */
   public static void readInvitations(Packet packet) {
      invitations = null;
      byte count = packet.readByte();
      invitations = new Record[count];

      for(int i = 0; i < count; ++i) {
         invitations[i] = Record.createMember(packet.readLong(), packet.readString(), packet.readByte(), packet.readByte(), packet.readByte(), 0);
      }

      if (packet.remaining() > 0) {
         bonusX = packet.readByte();
         bonusY = packet.readByte();
      }

   }

   /**
    * The member count is masked to the range 0 to 255. The byte read third is passed as the fourth
    * argument and the second byte as the fifth, so the read order and argument order differ.
    */
   public static void readParties(Packet packet) {
      byte count = packet.readByte();
      parties = new Record[count];

      for(int i = 0; i < count; ++i) {
         int id = packet.readInt();
         String name = packet.readString();
         int memberCount = packet.readByte() & 255;
         byte second = packet.readByte();
         byte leaderLevel = packet.readByte();
         parties[i] = Record.createMember(id, name, 0, leaderLevel, second, memberCount);
      }

   }

   /**
    * Replacing the list also clears listDirty, since the new list is current.
    */
   public static void readAskers(Packet packet) {
      askers = null;
      listDirty = false;
      byte count = packet.readByte();
      askers = new Vector(count);

      for(int i = 0; i < count; ++i) {
         askers.addElement(Record.createMember(packet.readLong(), packet.readString(), packet.readByte(), packet.readByte(), packet.readByte(), 0));
      }

   }

   public static void markAskersChanged(Packet packet) {
      // Marks the packet invalid and flags the asker list for a refresh instead of reading it.
      packet.markInvalid();
      listDirty = true;
   }

   /**
    * Removes only the first match and then closes just the party screen.
    */
   public static void removeAsker(long id) {
      if (askers != null) {
         for(int i = 0; i < askers.size(); ++i) {
            Record item;
            if ((item = (Record)askers.elementAt(i)).getMemberId() == id) {
               askers.removeElement(item);
               updateMenuState(false);
               return;
            }
         }

      }
   }

   /**
    * Does nothing unless the party screen is shown; closeAll hides every menu instead of only that
    * screen.
    */
   public static void updateMenuState(boolean closeAll) {
      if (MenuBuilder.hasScreen(MenuBuilder.PARTY)) {
         if (closeAll) {
            MenuBuilder.hide();
         } else {
            MenuBuilder.closeScreen(MenuBuilder.PARTY);
         }

      }
   }

   /**
    * Updates every record with a matching id, since the loop does not stop at the first.
    */
   public static void setMemberLevel(long id, int level) {
      for(int i = 0; i < partyMembers.size(); ++i) {
         Record item;
         if ((item = (Record)partyMembers.elementAt(i)).getMemberId() == id) {
            item.setMemberStatus(level);
         }
      }

   }

   public static Record getMember(int index) {
      return index >= 0 && index < partyMembers.size() ? (Record)partyMembers.elementAt(index) : null;
   }

   public static boolean isLeader() {
      // With no party, currentId is 0, so this is false unless the player's own serial is 0.
      return currentId == GameState.player.serial;
   }

   public static boolean inParty() {
      return partyMembers.size() > 0 && partyId != -1 && currentId != 0L;
   }

   /**
    * The follow chain is rebuilt only when the id belongs to the party.
    */
   public static boolean relinkIfMember(long id) {
      boolean found = false;

      for(int i = 0; i < partyMembers.size(); ++i) {
         if (((Record)partyMembers.elementAt(i)).getMemberId() == id) {
            found = true;
            break;
         }
      }

      if (found) {
         relinkRecent();
         return true;
      } else {
         return false;
      }
   }

   private static void moveLeaderToFront() {
      Record current = null;

      for(int i = 0; i < partyMembers.size(); ++i) {
         Record item;
         if ((item = (Record)partyMembers.elementAt(i)).getMemberId() == currentId) {
            current = item;
            break;
         }
      }

      if (current != null) {
         partyMembers.removeElement(current);
         partyMembers.insertElementAt(current, 0);
      }

   }

   /**
    * The chain is rebuilt before the alert. The leader is moved to index 0 after the loop, and the
    * asker list is dropped.
    */
   public static void setLeader(long id) {
      currentId = id;
      relinkRecent();

      for(int i = 0; i < partyMembers.size(); ++i) {
         Record item;
         if ((item = (Record)partyMembers.elementAt(i)).getMemberId() == currentId) {
            MenuBuilder.showAlert(item.getMemberName() + ResourceStore.getText(21), 16711680);
            // The party bears the name of its new leader.
            MenuBuilder.setText(74, 157, item.getMemberName());
            break;
         }
      }

      moveLeaderToFront();
      askers = null;
      listDirty = false;
   }

   public static void leaveParty() {
      // Every member's unit is unlinked and cleared before the list is emptied, so no unit keeps
      // following a record that no longer exists.
      for(int i = 0; i < partyMembers.size(); ++i) {
         GameUnit unit;
         if ((unit = GameUnit.findBySerial(((Record)partyMembers.elementAt(i)).getMemberId(), 32)) != null) {
            unit.unlinkLeader();
            unit.clearPending();
         }
      }

      partyId = -1;
      currentId = 0L;
      partyMembers.removeAllElements();
      MenuBuilder.setText(74, 157, "");
      askers = null;
      listDirty = false;
   }

   /**
    * All links are cleared first, so a member removed from the list keeps no stale link.
    */
   public static void relinkRecent() {
      for(int i = 0; i < partyMembers.size(); ++i) {
         GameUnit unit;
         if ((unit = GameUnit.findBySerial(((Record)partyMembers.elementAt(i)).getMemberId(), 32)) != null) {
            unit.unlinkLeader();
         }
      }

      GameUnit leader;
      if ((leader = GameUnit.findBySerial(currentId, 32)) != null) {
         leader.clearPending();
         GameUnit follower;
         // A leader with bit 256 is followed first by the unit found through its parentSerial with
         // 64, and that unit becomes the tail.
         if (leader.hasBits(256) && (follower = GameUnit.findBySerial(leader.parentSerial, 64)) != null) {
            follower.linkLeader(leader);
            leader = follower;
         }

         // chain every other unit behind the previous one
         for(int i = 0; i < partyMembers.size(); ++i) {
            Record item;
            if ((item = (Record)partyMembers.elementAt(i)).getMemberId() != currentId) {
               if ((follower = GameUnit.findBySerial(item.getMemberId(), 32)) != null) {
                  follower.linkLeader(leader);
                  if (follower.hasBits(256)) {
                     // A member with bit 256 passes the tail to its parentSerial unit, so the next
                     // member follows that unit instead.
                     leader = GameUnit.findBySerial(follower.parentSerial, 64);
                  } else {
                     leader = follower;
                  }
               } else {
                  leader = null;
               }

               // The chain stops at the first member that has no unit, and later members stay
               // unlinked.
               if (leader == null) {
                  return;
               }
            }
         }
      }

   }

   public static void removeMember(long id) {
      if (partyMembers.size() <= 0) {
         return;
      } else {
         Record removed = null;

         for(int i = 0; i < partyMembers.size(); ++i) {
            Record item;
            if ((item = (Record)partyMembers.elementAt(i)).getMemberId() == id) {
               removed = item;
               GameUnit unit;
               if ((unit = GameUnit.findBySerial(item.getMemberId(), 32)) != null) {
                  unit.unlinkLeader();
                  unit.clearPending();
               }
               break;
            }
         }

         boolean cleared = false;
         // Removing the player itself leaves the whole party, stops walking and closes every menu.
         // Any other removal drops the record, rebuilds the chain and closes only the party
         // screen.
         if (id == GameState.player.serial) {
            leaveParty();
            GameState.player.stopMoving();
            cleared = true;
         } else {
            if (removed != null) {
               partyMembers.removeElement(removed);
            }

            relinkRecent();
         }

         updateMenuState(cleared);
      }
   }

   /**
    * Layout is int party id, string name, long leader, a count byte, and then per member a long, a
    * string and two bytes. Leader and membership are captured before currentId changes, so the
    * menu closes when either one flips.
    */
   public static void readParty(Packet packet) {
      partyId = packet.readInt();
      MenuBuilder.setText(74, 157, packet.readString().trim());
      boolean wasSelected = isLeader();
      boolean hadRecent = inParty();
      currentId = packet.readLong();
      byte count;
      if ((count = packet.readByte()) > 0) {
         for(int i = 0; i < count; ++i) {
            long id = packet.readLong();
            String name = packet.readString();
            byte level = packet.readByte();
            byte classType = packet.readByte();
            // With 5 records already held, an entry is read but ignored, even when it updates an
            // existing member.
            if (partyMembers.size() < 5) {
               for(int j = 0; j < partyMembers.size(); ++j) {
                  Record item;
                  if ((item = (Record)partyMembers.elementAt(j)).getMemberId() == id) {
                     // An existing record with the same id is replaced by the new one at the end,
                     // and moveLeaderToFront then restores the leader to the front.
                     partyMembers.removeElement(item);
                     break;
                  }
               }

               partyMembers.addElement(Record.createMember(id, name, 0, level, classType, 0));
               moveLeaderToFront();
               removeAsker(id);
            }
         }

         relinkRecent();
         boolean isSelected = isLeader();
         boolean hasAny = inParty();
         updateMenuState(wasSelected != isSelected || hadRecent != hasAny);
      }

   }

   /**
    * Only a unit in no party (id below 0) can be invited, and only when this player has no party
    * or one with fewer than 5 members.
    */
   public static boolean canInvite(int otherPartyId) {
      if (otherPartyId < 0) {
         if (partyId < 0) {
            return true;
         }

         if (partyId >= 0 && partyMembers.size() < 5) {
            return true;
         }
      }

      return false;
   }

   public static boolean canAskToJoin(int otherPartyId) {
      return partyId < 0 && otherPartyId >= 0;
   }

   public static void handleNode(GameUnit node, boolean force) {
      // While locked, nothing reacts. A flag 4 node starts a battle only in state 8 with bit 0 of
      // stat 27 clear. A flag 25 node needs a walk key or force to start talk, and a kind 32 node
      // opens the player actions.
      if (node == null || locked) {
         return;
      } else {
         if (node.hasFlag(4)) {
            if (GameState.state == 8 && (statValues[27] & 1) == 0) {
               GameState.sendBattle(node.ownerId, 0L, 0);
            }
         } else if (node.hasFlag(25) && (GameState.hasKey(61780) || force)) {
            savedId = node.ownerId;
            GameState.sendTalk(node.ownerId, node.kind);
            GameState.stopForTalk();
         } else if (node.kind == 32) {
            MenuBuilder.showPlayerActions(node.serial, node.name);
         }

         if (node.hasFlag(5)) {
            // A flag 5 node turns to face the player: 4 when the player is to its right, 1
            // otherwise.
            node.moveDir = (byte)(GameState.player.x > node.x ? 4 : 1);
            node.syncMoveFlag();
         }

      }
   }

   public static void onNodeClick(GameUnit node) {
      if (node != null) {
         startMove(node.x, node.y, node);
      }

   }

   public static void startMove(int cellX, int cellY, GameUnit node) {
      // Paths are refused while following a leader, and alert text 361 is shown instead.
      if (GameState.player.leader == null) {
         targetX = cellX;
         GameState.player.moveToCell(cellX, cellY);
         pendingNode = node;
      } else {
         MenuBuilder.showAlert(ResourceStore.getText(361), 255);
      }

   }

   public static void readNames(Packet packet) {
      byte count = packet.readByte();
      byte[] key = new byte[8];
      // Room for a 2-byte count plus 8 bytes per key; 3 names give 26 bytes, with key i at offset
      // 2 + 8i.
      byte[] packed = new byte[(count << 3) + 2];
      // A count of 0 clears both tables rather than storing an empty one.
      if (count == 0) {
         packedNames = null;
         nameTable = null;
      } else {
         String[] names = new String[count];
         GameUtils.writeShort(packed, 0, count);

         for(int i = 0; i < count; ++i) {
            packet.readInto(key);
            names[i] = packet.readString();
            System.arraycopy(key, 0, packed, (i << 3) + 2, 8);
         }

         packedNames = packed;
         nameTable = names;
      }
   }

   public static Record findPet(long id) {
      for(int i = 0; i < pets.size(); ++i) {
         Record entry;
         if ((entry = (Record)pets.elementAt(i)).getStatsTime() == id) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Requires dataItems to be non-null; returns the first index whose quest id matches, or -1.
    */
   private static int indexOfItem(int id) {
      for(int i = 0; i < dataItems.length; ++i) {
         if (dataItems[i].getQuestId() == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * An id already present is ignored. Otherwise the array grows by one copy and the new record
    * goes at the end.
    */
   public static void addItem(int id, String headline) {
      if (dataItems == null) {
         (dataItems = new Record[1])[0] = new Record(2, 2);
         dataItems[0].setQuestId(id);
         dataItems[0].setHeadline(headline);
      } else if (indexOfItem(id) < 0) {
         Record item = new Record(2, 2);
         item.setQuestId(id);
         item.setHeadline(headline);
         Record[] grown = new Record[dataItems.length + 1];

         for(int i = 0; i < dataItems.length; ++i) {
            grown[i] = dataItems[i];
         }

         grown[dataItems.length] = item;
         dataItems = grown;
      }

   }

   public static void removeItem(int id) {
      if (dataItems == null) {
         return;
      }

      int position;
      // Entries after the removed one shift down. For example, length 4 with position 1 keeps
      // items 0, 2 and 3. Removing the last item sets the array to null, and screen 61 is closed
      // either way.
      if ((position = indexOfItem(id)) >= 0) {
         dataItems[position].releaseAll();
         if (dataItems.length > 1) {
            Record[] shrunk = new Record[dataItems.length - 1];

            for(int i = 0; i < shrunk.length; ++i) {
               if (i >= position) {
                  shrunk[i] = dataItems[i + 1];
               } else {
                  shrunk[i] = dataItems[i];
               }
            }

            dataItems = shrunk;
         } else {
            dataItems = null;
         }

         MenuBuilder.closeScreen(61);
      }

   }

   /**
    * Requires dataItems to be non-null. Screen 23 reloads item 187 only when it is active and its
    * value 155 selects this position.
    */
   public static void updateItemData(int id, byte[] data) {
      int position;
      if ((position = indexOfItem(id)) >= 0) {
         dataItems[position].setBlob(data);
         Screen screen = MenuBuilder.findScreen(23);
         if (MenuBuilder.findScreen(23).active && screen.getValueIndex(155, true) == position) {
            screen.getItem(187).load(data);
            screen.resetItem(187);
         }
      }

   }

   public static void readPetUpdate(Packet packet) {
      long id = packet.readLong();
      Record entry;
      if ((entry = findPet(id)) == null) {
         // A new pet record stores its id as a long at data offset 144, so findPet finds it
         // through getStatsTime.
         GameUtils.writeLong((entry = new Record(154, 3)).data, 144, id);
         pets.addElement(entry);
      }

      entry.readStats(packet, true);
      // A record with mask 0 becomes the selection unless the state is 9. A selected record whose
      // table entry 19 drops to 0 or below shows the message and loses both the selection and
      // petUnit.
      if (entry.getBitMask(0) == 0) {
         if (GameState.state != 9) {
            selectedEntry = entry;
            return;
         }
      } else if (entry.getTableEntry(19) <= 0 && entry == selectedEntry) {
         MenuBuilder.showTimedText(ResourceStore.getText(375) + selectedEntry.getVersion() + ResourceStore.getText(19), -1, true);
         selectedEntry = null;
         petUnit = null;
      }

   }

   /**
    * The first argument is ignored; returns the id of the first table 0 item with the given
    * quantity code, or -1.
    */
   public static int findSlotId(int unused, int code) {
      if (slotTables[0] == null) {
         return -1;
      } else {
         Record[] items = slotTables[0];

         for(int i = 0; i < items.length; ++i) {
            if (items[i] != null && items[i].getQuantity() == code) {
               return items[i].getId();
            }
         }

         return -1;
      }
   }

   /**
    * Stat 37 above 0 sets bit 2 plus the stat shifted left 4, and stat 38 above 0 sets bit 1.
    * Stats 37 = 3 and 38 = 1 give 2 + 48 = 50, then 51.
    */
   public static int computeFlags(int[] stats) {
      int flags = 0;
      if (stats[37] > 0) {
         flags = 2 + (stats[37] << 4);
      }

      if (stats[38] > 0) {
         flags |= 1;
      }

      return flags;
   }

   public static boolean hasFlags(int mask) {
      return (computeFlags(statValues) & mask) != 0;
   }

   public static String describeFlags() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(hasFlags(1) ? ScrollPanel.iconTag(1) : "");
      buffer.append(hasFlags(2) ? ScrollPanel.iconTag(0) : "");
      return buffer.toString();
   }

   /**
    * sharedIndex counts tenths: 37 gives "3", text 35 and "7", while 40 gives just "4". Values of
    * 100 or more give "10".
    */
   private static String formatLevel() {
      StringBuffer buffer = new StringBuffer();
      if (Record.sharedIndex < 100) {
         buffer.append(Record.sharedIndex / 10);
         if (Record.sharedIndex % 10 != 0) {
            buffer.append(ResourceStore.getText(35));
            buffer.append(Record.sharedIndex % 10);
         }
      } else {
         buffer.append("10");
      }

      return buffer.toString();
   }

   public static String describeStatus() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("{01}");
      // Mask 3 is true when either flag bit is set.
      if (hasFlags(3)) {
         buffer.append(ResourceStore.getText(512));
         buffer.append(describeFlags());
         String prefix = ResourceStore.getText(47);
         if (Record.sharedIndex > 0 && Record.sharedIndex < 100) {
            buffer.append(prefix);
            buffer.append(formatLevel());
            buffer.append(ResourceStore.getText(27));
         } else {
            // Outside 1 to 99 no level is shown, and the prefix is appended without its last
            // character.
            buffer.append(prefix.substring(0, prefix.length() - 1));
         }
      } else {
         String prefix = ResourceStore.getText(526);
         if (Record.sharedIndex > 0 && Record.sharedIndex < 100) {
            buffer.append(prefix);
            buffer.append("{00}");
            buffer.append(formatLevel());
            buffer.append("{01}");
            buffer.append(ResourceStore.getText(27));
         } else {
            buffer.append(prefix.substring(0, prefix.length() - 1));
         }

         // Only the branch without flags adds the {03} tag and the registered key "11:0".
         buffer.append("{03}");
         buffer.append(ScrollPanel.registerKey(ResourceStore.getText(53), "11:0", 1));
      }

      return buffer.toString();
   }

}
