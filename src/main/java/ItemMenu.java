/*
 * Draws the item and unit panels of menu screens, choosing by the screen's type code which
 * MenuBuilder painter or unit preview goes on top of the base Screen content. While the screen is
 * focused, some types first let MenuBuilder handle cursor movement or refresh the menu. A static
 * list of preview units and a selected slot index back the three-slot picker, the pick-list
 * preview, getSelectedItem and describeSelected, and disposeItems resets and drops that list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu
    extends Screen {
  /**
   * Index into previewUnits; getSelectedItem and the picker both tolerate it pointing past the end
   * of the list.
   */
  static int selectedIndex = 0;
  /**
   * Null when no preview is loaded; null entries are skipped.
   */
  static Vector previewUnits;

  /**
   * Cursor handling and the menu refresh run before super.paintContent, so the base content
   * reflects them. The type overlay is drawn afterwards, on top.
   */
  protected final void paintContent (Graphics graphics, int x, int y) {
    if (focused) {
      switch (type) {
        case 4096:
        case 4800:
        case 4928:
        case 5120:
        case 5632:
        case 7488:
        case 32766:
        case 32767:
          handled = MenuBuilder.handleCursorMove(this);
          break;
        case 4992:
          MenuBuilder.refreshMenu();
          break;
      }
    }

    super.paintContent(graphics, x, y);

    switch (type) {
      case 4096:
        MenuBuilder.paintFooter(graphics);
        break;

      case 4288:
        // Shows the unit under key 10 of the selected entry, or the player when nothing is
        // selected; only the selected entry's preview passes true.
        if (MenuBuilder.getSelectedItem() != null) {
          MenuBuilder.paintUnit(graphics, 3, (GameUnit)MenuBuilder.getSelectedItem().getValue(10), 751, true);
        }
        else {
          MenuBuilder.paintUnit(graphics, 3, GameState.player, 751, false);
        }
        break;

      case 4800:
        MenuBuilder.paintList(graphics);
        break;

      case 4928:
        MenuBuilder.paintHeader(graphics);
        break;

      case 5120:
        MenuBuilder.paintDataList(graphics);
        break;

      case 5504:
        if (previewUnits != null) {
          Screen window = MenuBuilder.findScreen(MenuBuilder.PICK_LIST);
          GameUnit item;
          // The window's selected option indexes previewUnits directly and must be below its size, or
          // elementAt throws.
          if ( (item = (GameUnit)previewUnits.elementAt(window.getSelectedOption())) != null) {
            MenuBuilder.paintUnit(graphics, MenuBuilder.PICK_PAGE, item, 0x89, true);
          }
        }
        break;

      case 5632:
        MenuBuilder.paintEntryPanel(graphics);
        break;

      case 6144:

        if (MenuBuilder.getSelectedPet() != null) {
          MenuBuilder.paintUnit(graphics, MenuBuilder.PETS_WINDOW, (GameUnit)MenuBuilder.getSelectedPet().getValue(2), 0x80, true);
        }

        break;

      case 6208:
        Record record;
        boolean isFlagged;
        // Command 0x2f switches the source from the screen's script record to the selected pet,
        // and the final flag is true only for the script record.
        if ( (record = ((isFlagged = MenuBuilder.hasCommand(0x2f)) ? MenuBuilder.getSelectedPet() : (Record)getScript()))
            != null) {
          MenuBuilder.paintUnit(graphics, MenuBuilder.PET_WINDOW, (GameUnit)record.getValue(2), 0x7d, !isFlagged);
        }
        break;

      case 6400:
        if (previewUnits != null) {
          short baseX = getShort(0x77);
          short baseY = getShort(0x79);
          // Cell coordinates are read at offsetX + 6 and offsetX + 8. The first slot reads 0x73
          // and 0x75, and each later slot is shifted by ColorPalette.entrySizes[12].
          int offsetX = 0x6d;

          for (int slot = 0; slot < 3; slot++) {
            short cellX = getShort(offsetX + 0x6);
            short cellY = getShort(offsetX + 0x8);

            GameUnit item;
            // Slots past the end of previewUnits draw no item, but the selector still marks the selected
            // slot.
            if ( (item = (slot < previewUnits.size() ? (GameUnit)previewUnits.elementAt(slot) : null)) != null) {
              // The unit is offset right by half of baseX and drawn 0x1e above cellY + baseY, with
              // the arrow one pixel lower; for example, cellX 10 and baseX 40 give x 30.
              GameState.arrowAnim.draw(graphics, cellX + (baseX >> 1), (cellY + baseY) - 0x1d, 0x17, null, 0);
              item.drawAt(graphics, cellX + (baseX >> 1), (cellY + baseY) - 0x1e, false, false,
                          selectedIndex == slot);
            }

            if (selectedIndex == slot) {
              GameState.selectorAnim.draw(graphics, cellX, cellY, 0x10, null, 0);
            }
            offsetX += ColorPalette.entrySizes[12];
          }
        }
        break;

      case 7424:
        GameUnit item;
        // Draws the unit found for the current entry id, if there is one.
        if ( (item = GameUnit.findByOwner(GameState.currentEntryId, 0)) != null) {
          MenuBuilder.paintUnit(graphics, 0x4d, item, 0x55, false);
        }

        break;

      case 7488:
        MenuBuilder.paintGrid(graphics, this, 0x38, false);
        break;

      case 7936:
        if (MenuBuilder.activeUnit != null) {
          MenuBuilder.paintUnit(graphics, 0x61, MenuBuilder.activeUnit, 0x38, true);
        }

        break;

      case 8064:
        MenuBuilder.paintPreview(graphics);
        break;

      case 32766:
        MenuBuilder.paintRecordDetail(graphics);
        break;

      case 32767:
        MenuBuilder.paintOverview(graphics);
        break;
    }
  }

  public static void disposeItems() {
    // Each non-null unit is reset before the list is dropped; selectedIndex keeps its value.
    if (previewUnits != null) {
      for (int i1 = 0; i1 < previewUnits.size(); i1++) {
        GameUnit item;
        if ( (item = (GameUnit)previewUnits.elementAt(i1)) != null) {
          item.reset();
        }
      }
      previewUnits = null;
    }
  }

  public static GameUnit getSelectedItem() {
    if (previewUnits == null) {
      return null;
    }
    // With three units and selectedIndex 3, this returns null instead of throwing.
    return selectedIndex < previewUnits.size() ? (GameUnit)previewUnits.elementAt(selectedIndex) : null;
  }

  /**
   * Without a selection the result is only text 167. Otherwise it joins the name, record byte
   * 0x0f, text 147 or 145 depending on whether byte 0 equals 1, and the attribute name for byte
   * 0x10 minus one (byte 1 gives index 0). A line with subLabel is added when state is 2.
   */
  public static String describeSelected() {
    GameUnit item = getSelectedItem();
    StringBuffer buffer = new StringBuffer();

    if (item == null) {
      buffer.append(ResourceStore.getText(167));
    }
    else {
      buffer.append(ResourceStore.getText(166));
      buffer.append(item.name);
      buffer.append(ResourceStore.getText(205));
      buffer.append(GameUtils.readByte(item.record, 0xf));
      buffer.append(ResourceStore.getText(154));
      buffer.append(GameUtils.readByte(item.record, 0) == 1 ? ResourceStore.getText(147) :
                    ResourceStore.getText(145));
      buffer.append(ResourceStore.getText(150));
      buffer.append(MenuBuilder.getAttributeName(GameUtils.readByte(item.record, 0x10) - 1));
      if (item.state == 2) {
        buffer.append("\n" + item.subLabel + ResourceStore.getText(316));
      }
    }

    return buffer.toString();
  }
}
