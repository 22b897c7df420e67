import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Talking to the trader opens its goods; buying, a refused purchase, selling, a question. */
public class ShopTest {

    @BeforeClass
    public static void enterTheMap() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("shopper", "Shopper");
    }

    @AfterClass
    public static void stopServer() {
        GameHarness.server.stop();
    }

    /** Taps a row of the current window, which runs its command. */
    private static void pick(int row, int command) throws InterruptedException {
        assertEquals(command, MenuBuilder.currentScreen.getShort(row + 20));
        GameHarness.tapEntry(row);
    }

    private static void trade(String count) {
        GameHarness.type(MenuBuilder.TRADE, MenuBuilder.TRADE_COUNT, count);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_TRADE);
    }

    private static Record inBag(String name) {
        for (int i = 0; i < Player.slotTables[0].length; i++) {
            Record item = Player.slotTables[0][i];
            if (item != null && item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void theTradersGoodsAreBoughtAndTheBagSoldFromTheShop() throws Exception {
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.statValues[22] == 100; } });
        Player.handleNode(GameUnit.findByOwner(4, 0), true);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.SHOP); } });
        Screen shop = MenuBuilder.findScreen(MenuBuilder.SHOP);
        assertEquals("Trader's wares", ResourceStore.texts[shop.getShort(MenuBuilder.SHOP_TITLE + 22)]);
        assertEquals("Arrows 15 (6)", ResourceStore.texts[shop.getShort(MenuBuilder.SHOP_ROWS + 32 + 22)]);
        // The discount line comes first, on its link: the first fire opens the mall menu the
        // link names (the trader's line under the window takes no key).
        GameHarness.press(-5);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.MALL); } });
        MenuBuilder.closeScreen(MenuBuilder.MALL);

        // Four bundles of arrows: 60 of the 100 gold, 80 arrows in the bag; the rows follow the gold.
        pick(MenuBuilder.SHOP_ROWS + 32, MenuBuilder.COMMAND_GOODS);
        trade("4");
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return inBag("Arrows") != null; } });
        assertEquals(80, inBag("Arrows").getVolume());
        assertEquals(40, Player.statValues[22]);
        assertTrue(MenuBuilder.hasScreen(MenuBuilder.PAGE_WINDOW));
        assertEquals("Arrows 15 (2)", ResourceStore.texts[shop.getShort(MenuBuilder.SHOP_ROWS + 32 + 22)]);
        MenuBuilder.closeScreen(MenuBuilder.PAGE_WINDOW);

        // The shield costs more than the gold left: refused with the stand-in's reason in an alert.
        pick(MenuBuilder.SHOP_ROWS + 64, MenuBuilder.COMMAND_GOODS);
        trade("1");
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.ALERT_WINDOW); } });
        assertEquals(40, Player.statValues[22]);
        MenuBuilder.closeScreen(MenuBuilder.ALERT_WINDOW);

        // Two of the five potions of the bag sold for half their price; the question is answered.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_SELL_LIST);
        pick(MenuBuilder.SELL_ROWS, MenuBuilder.COMMAND_BAG_ITEM);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_ASK);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.TEXT_WINDOW); } });
        MenuBuilder.closeScreen(MenuBuilder.TEXT_WINDOW);
        trade("2");
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.statValues[22] == 50; } });
        assertEquals(3, inBag("Potion").getVolume());
        // The sell list, still open, follows the bag.
        final Screen list = MenuBuilder.findScreen(MenuBuilder.SELL_LIST);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return "Potion x3".equals(ResourceStore.texts[list.getShort(MenuBuilder.SELL_ROWS + 22)]); } });
    }

    @Test
    public void theAffordableCountIsTheGoldOverThePriceInGoldShopsOnly() {
        Record goods = Record.createItem();
        GameUtils.writeInt(goods.data, 29, 30);
        int[] saved = Player.statValues;
        byte currency = Record.sharedFlag;
        Player.statValues = new int[43];
        Player.statValues[22] = 70;
        Player.statValues[23] = 25;
        Record.sharedFlag = 1;
        assertEquals(3, Player.computeRate(goods));
        Record.sharedFlag = 2;
        assertEquals(9999, Player.computeRate(goods));
        Player.statValues = saved;
        Record.sharedFlag = currency;
    }
}
